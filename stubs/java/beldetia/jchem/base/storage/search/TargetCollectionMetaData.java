/*
 * Stand-in for the vendor's TargetCollectionMetaData (JChem library, not served by any registry): what a searched
 * collection of structures is.
 */
package beldetia.jchem.base.storage.search;

/**
 * The table of a searched collection, its repository (JChem property table) and when it was last made valid.
 */
public interface TargetCollectionMetaData {

    /**
     * @return the table's validity timestamp (changes when the table is rebuilt)
     */
    String getValidityTimestamp();

    /**
     * @return the identifier of the table's JChem property table
     */
    String getRepositoryMetaDataUUID();

    String getQualifiedCollectionName();
}
