/*
 * Stand-in for the vendor's UpdateHandlerMetaData (JChem library, not served by any registry): what a node needs
 * to know of a structure table to compute its rows, and the table's standardizer.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.standardizer.Standardizer;

import java.io.Serializable;

/**
 * Metadata of a structure table, sent to the nodes that compute its rows.
 */
public class UpdateHandlerMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StructureCollectionMetaData metaData;

    private final boolean cartridgeTable;

    /**
     * @param cartridgeTable whether the table is an index table
     * @param allDescriptorNames the table's molecular descriptors (their values are not computed by the stand-in's
     *     nodes, nor are the names, types and settings that follow used)
     */
    public UpdateHandlerMetaData(StructureCollectionMetaData metaData, boolean cartridgeTable,
                                 String[] allDescriptorNames, String[] descriptorNames, String[] descriptorTypes,
                                 String[] descriptorSettings) {
        this.metaData = metaData;
        this.cartridgeTable = cartridgeTable;
    }

    StructureCollectionMetaData getMetaData() {
        return metaData;
    }

    boolean isCartridgeTable() {
        return cartridgeTable;
    }

    /**
     * @return the standardizer of the configuration, or null for none
     */
    public static Standardizer createStandardizer(String configuration) {
        return configuration == null ? null : new Standardizer(configuration);
    }
}
