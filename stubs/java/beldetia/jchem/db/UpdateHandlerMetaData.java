/*
 * Stand-in for the vendor's UpdateHandlerMetaData (JChem library, not served by any registry): what a node needs
 * to know of a structure table to compute its rows (declared only: the distributed node engine is not part of this
 * build), and the table's standardizer.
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

    /**
     * Declared for the distributed node engine, which is not part of this build.
     */
    public UpdateHandlerMetaData(StructureCollectionMetaData metaData, boolean cartridgeTable,
                                 String[] allDescriptorNames, String[] descriptorNames, String[] descriptorTypes,
                                 String[] descriptorSettings) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }

    /**
     * @return the standardizer of the configuration, or null for none
     */
    public static Standardizer createStandardizer(String configuration) {
        return configuration == null ? null : new Standardizer(configuration);
    }
}
