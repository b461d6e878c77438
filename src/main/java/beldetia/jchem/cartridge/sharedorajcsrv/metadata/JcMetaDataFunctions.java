package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cartridge's metadata, read and written over a session's connection:
 * <ul>
 * <li>master properties: rows <code>(prop_name, prop_value)</code> of the cartridge owner's table <code>JC_IDX_PROPERTY</code>,
 * reached by its unqualified name (through the public synonym the installer makes): <code>rmi.server.1</code> and
 * <code>structure.cache.id</code>, and the <code>&lt;SCHEMA.INDEX>.idxTable</code> and <code>&lt;SCHEMA.INDEX>.JChemProperties</code> of
 * each index;</li>
 * <li>properties of a table in a JChem property table
 * <code>(prop_name, prop_value VARCHAR2(200), prop_value_ext BLOB)</code>, named <code>&lt;TABLE>.&lt;key></code>
 * (see {@link #getTablePropertyName(String, String)});</li>
 * <li>DDL, and where the database runs.</li>
 * </ul>
 */
public class JcMetaDataFunctions {

    private static final Logger logger = Logger.getLogger(JcMetaDataFunctions.class.getName());

    /** Name of the master property table. */
    private static final String MASTER_PROPERTY_TABLE = "JC_IDX_PROPERTY";

    /** Width of prop_value of the JChem property table; longer values go to prop_value_ext. */
    private static final int PROP_VALUE_LENGTH = 200;

    private final DbSession dbSession;

    public JcMetaDataFunctions(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Sets a master property.
     *
     * @param owner the schema the property is about (an index's schema, or the cartridge owner); the property
     *     table is the cartridge owner's whatever the schema
     */
    public void setMasterProperty(String owner, String key, String value) throws SQLException {
        // An existing property is overwritten in place; a new row is inserted only when the update
        // matched no row, so each prop_name keeps one row.
        int updated;
        try (PreparedStatement pstmt = dbSession.prepareStatement(
                "UPDATE " + MASTER_PROPERTY_TABLE + " SET prop_value = ? WHERE prop_name = ?")) {
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            updated = pstmt.executeUpdate();
        }
        if (updated == 0) {
            try (PreparedStatement pstmt = dbSession.prepareStatement(
                    "INSERT INTO " + MASTER_PROPERTY_TABLE + " (prop_name, prop_value) VALUES (?, ?)")) {
                pstmt.setString(1, key);
                pstmt.setString(2, value);
                pstmt.executeUpdate();
            }
        }
        // The guard keeps the message from being built unless FINE logging is on.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(MASTER_PROPERTY_TABLE + ": " + key + "=" + value);
        }
    }

    /**
     * @param owner the schema the property is about (see {@link #setMasterProperty})
     * @return the value of a master property, or null if it is not set
     */
    public String getMasterProperty(String owner, String key) throws SQLException {
        try (PreparedStatement pstmt = dbSession.prepareStatement(
                "SELECT prop_value FROM " + MASTER_PROPERTY_TABLE + " WHERE prop_name = ?")) {
            pstmt.setString(1, key);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Executes a DDL statement (or any statement that returns nothing).
     */
    public void execDDLStatement(String sql) throws SQLException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sql);
        }
        try (PreparedStatement pstmt = dbSession.prepareStatementNoCache(sql)) {
            pstmt.execute();
        }
    }

    /**
     * Sets a property of an index table (or JChem table) in a JChem property table.
     *
     * @param propTable the JChem property table
     * @param tableQName the qualified name of the table the property belongs to
     * @param isJChemTable whether the table is a JChem structure table (the property is named the same way)
     */
    public void setJChemPropertyForIndex(String propTable, String tableQName, boolean isJChemTable, String key,
                                         String value) throws SQLException {
        String propName = getTablePropertyName(tableQName, key);
        // The length is counted in UTF-8 bytes, not characters. For example, 100 two-byte
        // characters make 200 bytes and stay in prop_value, while 101 make 202 bytes and go to
        // prop_value_ext. A null value leaves both columns null.
        byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
        boolean ext = bytes != null && bytes.length > PROP_VALUE_LENGTH;
        int updated;
        try (PreparedStatement pstmt = dbSession.prepareStatement(
                "UPDATE " + propTable + " SET prop_value = ?, prop_value_ext = ? WHERE prop_name = ?")) {
            // Both statements take the value at parameters 1 and 2 and the name at 3, which is why
            // the insert lists its columns in that order: one setter serves both.
            setPropValue(pstmt, 1, value, bytes, ext);
            pstmt.setString(3, propName);
            updated = pstmt.executeUpdate();
        }
        if (updated == 0) {
            try (PreparedStatement pstmt = dbSession.prepareStatement(
                    "INSERT INTO " + propTable + " (prop_value, prop_value_ext, prop_name) VALUES (?, ?, ?)")) {
                setPropValue(pstmt, 1, value, bytes, ext);
                pstmt.setString(3, propName);
                pstmt.executeUpdate();
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(propTable + ": " + propName + "=" + value);
        }
    }

    /**
     * Exactly one of the two columns gets the value and the other is set to null. A value that
     * moves from one column to the other therefore leaves no old copy behind.
     */
    private static void setPropValue(PreparedStatement pstmt, int index, String value, byte[] bytes, boolean ext)
            throws SQLException {
        if (ext) {
            pstmt.setNull(index, Types.VARCHAR);
            pstmt.setBytes(index + 1, bytes);
        } else {
            pstmt.setString(index, value);
            pstmt.setNull(index + 1, Types.BLOB);
        }
    }

    /**
     * @return the name under which a JChem property table keeps a property of a table:
     *     <code>&lt;TABLEQNAME>.&lt;key></code>, with the table name in upper case
     */
    static String getTablePropertyName(String tableQName, String key) {
        // Only the table name is upper-cased and the key keeps its case, so ("jchem.tbl", "Ver")
        // gives "JCHEM.TBL.Ver".
        return tableQName.toUpperCase() + "." + key;
    }

    /**
     * Reads the properties of a table, and the given general properties, from a JChem property table.
     *
     * @return the values by property name ({@link #getTablePropertyName(String, String)} for the table's)
     */
    Map<String, String> getJChemProperties(String propTable, String tableQName, String... generalKeys)
            throws SQLException {
        // One LIKE matches the table's properties, plus one equality per general key. With no
        // general keys, only the prefix match remains.
        StringBuilder sql = new StringBuilder("SELECT prop_name, prop_value, prop_value_ext FROM ")
                .append(propTable).append(" WHERE prop_name LIKE ? ESCAPE '\\'");
        for (int i = 0; i < generalKeys.length; i++) {
            sql.append(" OR prop_name = ?");
        }
        // An empty key gives the prefix "TABLEQNAME." with its trailing dot, so table T's prefix
        // does not match the properties of table T2.
        String prefix = getTablePropertyName(tableQName, "");
        Map<String, String> props = new HashMap<String, String>();
        try (PreparedStatement pstmt = dbSession.prepareStatement(sql.toString())) {
            // The escape character is doubled first, then the wildcards are escaped, so % and _ in
            // a name match only themselves. For example, "S.MY_T." becomes "S.MY\_T.%".
            pstmt.setString(1, prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            for (int i = 0; i < generalKeys.length; i++) {
                pstmt.setString(i + 2, generalKeys[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // A non-null prop_value_ext takes precedence, mirroring setPropValue, which
                    // writes only one of the two.
                    byte[] ext = rs.getBytes(3);
                    props.put(rs.getString(1), ext == null ? rs.getString(2) : new String(ext, StandardCharsets.UTF_8));
                }
            }
        }
        return props;
    }

    /**
     * @param tableName a table name, qualified with its schema or not (then the session user's)
     * @return whether the table exists
     */
    public boolean tableExists(String tableName) throws SQLException {
        // Everything before the last dot is taken as the owner, and both parts are upper-cased
        // before being compared with the dictionary.
        int dot = tableName.lastIndexOf('.');
        String sql = dot < 0
                ? "SELECT COUNT(*) FROM all_tables WHERE owner = USER AND table_name = ?"
                : "SELECT COUNT(*) FROM all_tables WHERE owner = ? AND table_name = ?";
        try (PreparedStatement pstmt = dbSession.prepareStatement(sql)) {
            if (dot < 0) {
                pstmt.setString(1, tableName.toUpperCase());
            } else {
                pstmt.setString(1, tableName.substring(0, dot).toUpperCase());
                pstmt.setString(2, tableName.substring(dot + 1).toUpperCase());
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next() needs no check.
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    /**
     * @param partition the index partition, or null
     * @return the qualified name of an index (partition) as its master properties are named:
     *     <code>SCHEMA.INDEX</code> or <code>SCHEMA.INDEX.PARTITION</code>, in upper case
     */
    public String getIdxQName(String schema, String index, String partition) {
        String qName = schema + "." + index;
        if (partition != null) {
            qName = qName + "." + partition;
        }
        // The whole name is upper-cased, partition included.
        return qName.toUpperCase();
    }

    /**
     * @return {host, instance name} of the database the session is connected to
     */
    public String[] getHostAndInstanceName() throws SQLException {
        try (PreparedStatement pstmt = dbSession.prepareStatement(
                "SELECT SYS_CONTEXT('USERENV', 'SERVER_HOST'), SYS_CONTEXT('USERENV', 'INSTANCE_NAME') FROM DUAL");
             ResultSet rs = pstmt.executeQuery()) {
            // Returns null when the query yields no row.
            return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
        }
    }
}
