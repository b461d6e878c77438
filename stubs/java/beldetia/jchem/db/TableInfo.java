/*
 * Stand-in for the vendor's TableInfo (JChem library, not served by any registry): the JChem cache
 * registration table of a JChem property table, in plain JDBC that Oracle and the H2 stand-in both accept.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JChem's system tables. The cache registration table of a property table P is {@code P_CR}
 * {@code (cache_id VARCHAR2(200) PRIMARY KEY, registration_time TIMESTAMP, is_protected NUMBER(1))}: the
 * structure caches (JChem Servers) that keep the tables of P in memory; its name is the property
 * {@code cache.registration.table} of P.
 */
public class TableInfo {

    /** Name of the property of the property table naming its cache registration table. */
    private static final String CACHE_REGISTRATION_TABLE_KEY = "cache.registration.table";

    private TableInfo() {
    }

    static String getCacheRegistrationTableName(ConnectionHandler conh) {
        return conh.getPropertyTable() + "_CR";
    }

    /**
     * Creates the cache registration table of the connection handler's property table unless it exists, and
     * records its name in the property table.
     */
    public static void createCacheRegistrationTableWithProperty(ConnectionHandler conh) throws SQLException {
        String table = getCacheRegistrationTableName(conh);
        // the existence check of a property table serves for any table
        ConnectionHandler cr = new ConnectionHandler();
        cr.setConnection(conh.getConnection());
        cr.setPropertyTable(table);
        if (!DatabaseProperties.propertyTableExists(cr)) {
            try (Statement stmt = conh.getConnection().createStatement()) {
                stmt.executeUpdate("CREATE TABLE " + table + " (cache_id VARCHAR2(200) PRIMARY KEY,"
                        + " registration_time TIMESTAMP, is_protected NUMBER(1))");
            }
        }
        try (PreparedStatement pstmt = conh.getConnection().prepareStatement("SELECT COUNT(*) FROM "
                + conh.getPropertyTable() + " WHERE prop_name = ?")) {
            pstmt.setString(1, CACHE_REGISTRATION_TABLE_KEY);
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return;
                }
            }
        }
        try (PreparedStatement pstmt = conh.getConnection().prepareStatement("INSERT INTO "
                + conh.getPropertyTable() + " (prop_name, prop_value) VALUES (?, ?)")) {
            pstmt.setString(1, CACHE_REGISTRATION_TABLE_KEY);
            pstmt.setString(2, table);
            pstmt.executeUpdate();
        }
    }
}
