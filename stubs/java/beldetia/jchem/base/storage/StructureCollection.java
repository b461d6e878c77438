/*
 * Stand-in for the vendor's StructureCollection (JChem library, not served by any registry): an open structure
 * table, as the distributed node engine ships it to its nodes.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * A structure table with its metadata and molecular descriptors.
 */
public interface StructureCollection {

    StructureCollectionMetaData getStructureCollectionMetaData();

    String[] getDescriptorNames(boolean all);

    String[] getDescriptorTypes();

    String[] getDescriptorSettings();

    StructureRecord getEmptyStructureRecord();
}
