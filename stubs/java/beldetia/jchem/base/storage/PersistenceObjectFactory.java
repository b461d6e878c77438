/*
 * Stand-in for the vendor's PersistenceObjectFactory (JChem library, not served by any registry): opens structure
 * tables and index tables.
 */
package beldetia.jchem.base.storage;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Map;

/**
 * Makes the metadata of a table from its JChem property table; the collections that the distributed node engine
 * ships to its nodes are not available here.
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
        try {
            props = new DatabaseProperties(ch, isCartridgeTable).getTableProperties(table);
        } catch (SQLException e) {
            throw new PersistenceException("Settings of " + table + " not read: " + e.getMessage(), e);
        }
        if (props.get("tableType") == null) {
            throw new PersistenceException("Not a structure table or index table: " + table);
        }
        return new StructureCollectionMetaData(props);
    }

    public static StructureCollection createStructureCollection(ConnectionHandler ch, String table) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }

    public static StructureCollection createStructureCollection(ConnectionHandler ch, String idxTable,
                                                                String baseTableQName, String column) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }
}
