/*
 * Stand-in for the vendor's DatabaseProperties (JChem library, not served by any registry): the JChem property
 * table, in plain JDBC that Oracle and the H2 stand-in both accept.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The JChem property table of a connection handler:
 * {@code (prop_name VARCHAR2(200) PRIMARY KEY, prop_value VARCHAR2(200), prop_value_ext BLOB)}. A property of a
 * table is named {@code <TABLE>.<key>}, the table name in upper case; values longer than 200 bytes are kept in
 * prop_value_ext (UTF-8), prop_value then being NULL. The structure tables registered are those with a
 * {@code <TABLE>.tableType} property; a Chemical Terms column {@code C} of a table has its expression in
 * {@code <TABLE>.chemTerm.C}.
 */
public class DatabaseProperties {

    private static final int PROP_VALUE_LENGTH = 200;

    private static final String TABLE_TYPE_KEY = "tableType";

    /** Stand-in: the key prefix of a Chemical Terms column's expression, followed by the column name in upper case. */
    public static final String CHEM_TERM_PREFIX = "chemTerm.";

    private final ConnectionHandler conh;

    /**
     * @param cartridgeTables whether the tables are the cartridge's index tables (true) or JChem structure
     *     tables (false); the stand-in keeps the properties of both alike
     */
    public DatabaseProperties(ConnectionHandler conh, boolean cartridgeTables) {
        this.conh = conh;
    }

    /**
     * Whether the property table of the connection handler exists (ALL_TABLES; without a schema, the user's).
     */
    public static boolean propertyTableExists(ConnectionHandler conh) throws SQLException {
        return tableExists(conh.getConnection(), conh.getPropertyTable());
    }

    /**
     * Stand-in: whether a table exists (ALL_TABLES; without a schema, the user's).
     */
    static boolean tableExists(Connection conn, String table) throws SQLException {
        int dot = table.lastIndexOf('.');
        String sql = "SELECT COUNT(*) FROM all_tables WHERE owner = " + (dot < 0 ? "USER" : "?") + " AND table_name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            int i = 1;
            if (dot >= 0) {
                pstmt.setString(i++, table.substring(0, dot).toUpperCase());
            }
            pstmt.setString(i, table.substring(dot + 1).toUpperCase());
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Creates the property table of the connection handler.
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        try (Statement stmt = conh.getConnection().createStatement()) {
            stmt.executeUpdate("CREATE TABLE " + conh.getPropertyTable()
                    + " (prop_name VARCHAR2(200) PRIMARY KEY, prop_value VARCHAR2(200), prop_value_ext BLOB)");
        }
    }

    /**
     * The structure tables registered in the property table, by name.
     */
    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> names = new Vector<String>();
        String suffix = "." + TABLE_TYPE_KEY;
        try (PreparedStatement pstmt = conn().prepareStatement("SELECT prop_name FROM " + conh.getPropertyTable()
                + " WHERE prop_name LIKE ? ORDER BY prop_name")) {
            pstmt.setString(1, "%" + suffix);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String propName = rs.getString(1);
                    names.add(propName.substring(0, propName.length() - suffix.length()));
                }
            }
        }
        return names;
    }

    /**
     * Sets (or with a null value, clears) a property of a table.
     */
    public void setTableProperty(String table, String key, String value) throws SQLException {
        setPropertyValue(table.toUpperCase() + "." + key, value);
    }

    private void setPropertyValue(String propName, String value) throws SQLException {
        byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
        boolean ext = bytes != null && bytes.length > PROP_VALUE_LENGTH;
        String pt = conh.getPropertyTable();
        try (PreparedStatement update = conn().prepareStatement(
                "UPDATE " + pt + " SET prop_value = ?, prop_value_ext = ? WHERE prop_name = ?")) {
            setValue(update, ext ? null : value, ext ? bytes : null, propName);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = conn().prepareStatement(
                "INSERT INTO " + pt + " (prop_value, prop_value_ext, prop_name) VALUES (?, ?, ?)")) {
            setValue(insert, ext ? null : value, ext ? bytes : null, propName);
            insert.executeUpdate();
        }
    }

    private static void setValue(PreparedStatement pstmt, String value, byte[] ext, String propName)
            throws SQLException {
        pstmt.setString(1, value);
        if (ext == null) {
            pstmt.setNull(2, Types.BLOB);
        } else {
            pstmt.setBytes(2, ext);
        }
        pstmt.setString(3, propName);
    }

    /**
     * A general property (one of no table), or null.
     */
    public String getProperty(String key) throws SQLException {
        try (PreparedStatement pstmt = conn().prepareStatement("SELECT prop_value, prop_value_ext FROM "
                + conh.getPropertyTable() + " WHERE prop_name = ?")) {
            pstmt.setString(1, key);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                byte[] ext = rs.getBytes(2);
                return ext == null ? rs.getString(1) : new String(ext, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Stand-in: the identifier of the property table's repository, the general property
     * {@code propertytable.identifier}, else the property table's name in upper case.
     */
    public String getRepositoryId() throws SQLException {
        String repository = getProperty("propertytable.identifier");
        return repository == null ? conh.getPropertyTable().toUpperCase() : repository;
    }

    /**
     * Sets (or with a null value, clears) a general property.
     */
    public void setProperty(String key, String value) throws SQLException {
        setPropertyValue(key, value);
    }

    /**
     * Removes a property of a table.
     */
    public void deleteTableProperty(String table, String key) throws SQLException {
        try (PreparedStatement pstmt = conn().prepareStatement(
                "DELETE FROM " + conh.getPropertyTable() + " WHERE prop_name = ?")) {
            pstmt.setString(1, table.toUpperCase() + "." + key);
            pstmt.executeUpdate();
        }
    }

    /**
     * Removes the Chemical Terms expression of a column of a table.
     */
    public void deleteChemTermForColumn(String table, String column) throws SQLException {
        deleteTableProperty(table, CHEM_TERM_PREFIX + column.toUpperCase());
    }

    /**
     * The Chemical Terms columns of a table (properties {@code chemTerm.<COLUMN>}), by name.
     */
    public String[] getChemTermColumns(String table) throws SQLException {
        List<String> columns = new ArrayList<String>();
        for (String key : getTableProperties(table).keySet()) {
            if (key.startsWith(CHEM_TERM_PREFIX)) {
                columns.add(key.substring(CHEM_TERM_PREFIX.length()));
            }
        }
        Collections.sort(columns);
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * The Chemical Terms expression of a column of a table, or null.
     */
    public String getChemTermForColumn(String table, String column) throws SQLException {
        return getTableProperties(table).get(CHEM_TERM_PREFIX + column.toUpperCase());
    }

    /**
     * Stand-in: the properties of a table, by key.
     */
    public Map<String, String> getTableProperties(String table) throws SQLException {
        String prefix = table.toUpperCase() + ".";
        Map<String, String> props = new HashMap<String, String>();
        try (PreparedStatement pstmt = conn().prepareStatement("SELECT prop_name, prop_value, prop_value_ext FROM "
                + conh.getPropertyTable() + " WHERE prop_name LIKE ? ESCAPE '\\'")) {
            pstmt.setString(1, escapeLike(prefix) + "%");
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    byte[] ext = rs.getBytes(3);
                    props.put(rs.getString(1).substring(prefix.length()),
                            ext == null ? rs.getString(2) : new String(ext, StandardCharsets.UTF_8));
                }
            }
        }
        return props;
    }

    /**
     * Stand-in: removes every property of a table.
     */
    void deleteTableProperties(String table) throws SQLException {
        try (PreparedStatement pstmt = conn().prepareStatement(
                "DELETE FROM " + conh.getPropertyTable() + " WHERE prop_name LIKE ? ESCAPE '\\'")) {
            pstmt.setString(1, escapeLike(table.toUpperCase() + ".") + "%");
            pstmt.executeUpdate();
        }
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private Connection conn() {
        return conh.getConnection();
    }
}
