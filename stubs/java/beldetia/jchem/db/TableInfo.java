/*
 * Stand-in for the vendor's TableInfo (JChem library, not served by any registry): properties of structure tables
 * and index tables kept in the JChem property table.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Table properties: the validity timestamp ({@code validityTimestamp}, milliseconds; the Oracle side compares it with
 * what it last saw), the properties a table needs, its Chemical Terms columns; and the cache registration table
 * {@code <property table>_CR (cache_id, registration_time, permanent)}, named by the general property
 * {@code cache.registration.table}.
 */
public class TableInfo {

    static final String CACHE_REGISTRATION_TABLE_KEY = "cache.registration.table";

    private TableInfo() {
    }

    /**
     * Creates the cache registration table of the handler's property table if it is missing, and records its name.
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler ch) throws SQLException {
        String table = ch.getPropertyTable() + "_CR";
        if (!DatabaseProperties.tableExists(ch.getConnection(), table)) {
            try (Statement stmt = ch.getConnection().createStatement()) {
                stmt.executeUpdate("CREATE TABLE " + table
                        + " (cache_id VARCHAR2(200) PRIMARY KEY, registration_time DATE, permanent NUMBER(1))");
            }
        }
        new DatabaseProperties(ch, true).setProperty(CACHE_REGISTRATION_TABLE_KEY, table);
    }

    /**
     * Marks the table as changed: structure caches and DML row creators made before are stale.
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProps, String table) throws SQLException {
        dbProps.setTableProperty(table, "validityTimestamp", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Adds the fingerprint and stereo properties a table lacks, with the defaults of its table type (0 if unknown).
     */
    public static void ensureRequiredGeneralProperties(ConnectionHandler ch, boolean cartridgeTable, String table)
            throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, cartridgeTable);
        Map<String, String> props = dbProps.getTableProperties(table);
        String tableType = props.get("tableType");
        int type = tableType == null ? 0 : Integer.parseInt(tableType);
        setMissing(dbProps, props, table, "tableType", String.valueOf(type));
        setMissing(dbProps, props, table, "fp.numberOfInts",
                String.valueOf(UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[type]));
        setMissing(dbProps, props, table, "fp.numberOfOnes",
                String.valueOf(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[type]));
        setMissing(dbProps, props, table, "fp.numberOfEdges",
                String.valueOf(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[type]));
        setMissing(dbProps, props, table, "absoluteStereo", "n");
    }

    private static void setMissing(DatabaseProperties dbProps, Map<String, String> props, String table, String key,
                                   String value) throws SQLException {
        if (props.get(key) == null) {
            dbProps.setTableProperty(table, key, value);
        }
    }

    /**
     * Records the expressions of Chemical Terms columns (column name to expression).
     */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler ch, DatabaseProperties dbProps, String table,
                                                    Map<String, String> columnsAndExpressions) throws SQLException {
        for (Map.Entry<String, String> ct : columnsAndExpressions.entrySet()) {
            dbProps.setTableProperty(table, DatabaseProperties.CHEM_TERM_PREFIX + ct.getKey().toUpperCase(),
                    ct.getValue());
        }
    }
}
