/*
 * Stand-in for the vendor's PersistenceObjectFactory (JChem library, not served by any registry): opens structure
 * tables and index tables.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Map;

/**
 * Makes the metadata of a table from its JChem property table, and the collection of a table: its metadata and its
 * molecular descriptors as read when it is made.
 */
public class PersistenceObjectFactory {

    private PersistenceObjectFactory() {
    }

    /**
     * @param isCartridgeTable whether the table is an index table (its properties are kept alike)
     */
    public static StructureCollectionMetaData createStructureCollectionMetaData(ConnectionHandler ch,
            boolean isCartridgeTable, String table) throws PersistenceException {
        Map<String, String> props;
        String repository;
        try {
            DatabaseProperties dbProps = new DatabaseProperties(ch, isCartridgeTable);
            props = dbProps.getTableProperties(table);
            repository = dbProps.getRepositoryId();
        } catch (SQLException e) {
            throw new PersistenceException("Settings of " + table + " not read: " + e.getMessage(), e);
        }
        if (props.get("tableType") == null) {
            throw new PersistenceException("Not a structure table or index table: " + table);
        }
        return new StructureCollectionMetaData(props, table, repository);
    }

    public static StructureCollection createStructureCollection(ConnectionHandler ch, String table)
            throws PersistenceException {
        return open(ch, table, false);
    }

    /**
     * The collection of an index table (the indexed table and column are not read).
     */
    public static StructureCollection createStructureCollection(ConnectionHandler ch, String idxTable,
            String baseTableQName, String column) throws PersistenceException {
        return open(ch, idxTable, true);
    }

    private static StructureCollection open(ConnectionHandler ch, String table, boolean cartridgeTable)
            throws PersistenceException {
        StructureCollectionMetaData md = createStructureCollectionMetaData(ch, cartridgeTable, table);
        MDTableHandler mds = new MDTableHandler(ch, table, cartridgeTable);
        try {
            String[] names = mds.getMolecularDescriptors();
            String[] types = new String[names.length];
            String[] settings = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = mds.getMDType(names[i]);
                settings[i] = mds.getMDSettings(names[i]);
            }
            return new StructureCollection() {
                @Override
                public StructureCollectionMetaData getStructureCollectionMetaData() {
                    return md;
                }

                @Override
                public String[] getDescriptorNames(boolean all) {
                    return names;
                }

                @Override
                public String[] getDescriptorTypes() {
                    return types;
                }

                @Override
                public String[] getDescriptorSettings() {
                    return settings;
                }

                @Override
                public StructureRecord getEmptyStructureRecord() {
                    StructureRecord sr = new StructureRecordImpl();
                    sr.setFingerPrints(new int[Integer.parseInt(md.getProperties().get("fp.numberOfInts"))]);
                    return sr;
                }
            };
        } catch (SQLException e) {
            throw new PersistenceException("Descriptors of " + table + " not read: " + e.getMessage(), e);
        }
    }
}
