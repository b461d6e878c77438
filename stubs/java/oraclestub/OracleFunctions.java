/*
 * Stand-in for Oracle's built-in functions and packages that the cartridge's SQL calls, in the H2 stand-in
 * for Oracle: the Java behind the H2 aliases that oraclestub/oracle.sql creates.
 */
package oraclestub;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * {@code USERENV}, the procedures of {@code DBMS_APPLICATION_INFO}, {@code DBMS_ASSERT.QUALIFIED_SQL_NAME} and the
 * cartridge's {@code JCHEM_CORE_PKG.GET_ERROR_TABLE_NAME}. The module, action and client info of a
 * session are kept in its session variables {@code @MODULE}, {@code @ACTION} and {@code @CLIENT_INFO}.
 * Also {@code EMPTY_BLOB} and {@code EMPTY_CLOB}.
 */
public class OracleFunctions {

    private static final Logger logger = Logger.getLogger(OracleFunctions.class.getName());

    private static final Pattern QUALIFIED_SQL_NAME = Pattern.compile(
            "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")(\\.([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\"))*");

    private OracleFunctions() {
    }

    /**
     * {@code USERENV(parameter)}; of Oracle's parameters only {@code SESSIONID} (the H2 session id).
     */
    public static String userenv(Connection conn, String parameter) throws SQLException {
        if (!"SESSIONID".equalsIgnoreCase(parameter)) {
            throw new SQLException("USERENV parameter not supported by the stand-in: " + parameter);
        }
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT SESSION_ID()");
             ResultSet rs = pstmt.executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * {@code EMPTY_BLOB()}: an empty BLOB (not NULL), to be written after the row is selected FOR UPDATE.
     */
    public static Blob emptyBlob(Connection conn) throws SQLException {
        return conn.createBlob();
    }

    /**
     * {@code EMPTY_CLOB()}: an empty CLOB (not NULL).
     */
    public static Clob emptyClob(Connection conn) throws SQLException {
        return conn.createClob();
    }

    /**
     * {@code DBMS_APPLICATION_INFO.SET_MODULE(module_name, action_name)}.
     */
    public static void setModule(Connection conn, String moduleName, String actionName) throws SQLException {
        setVariable(conn, "MODULE", moduleName);
        setVariable(conn, "ACTION", actionName);
    }

    /**
     * {@code DBMS_APPLICATION_INFO.SET_CLIENT_INFO(client_info)}.
     */
    public static void setClientInfo(Connection conn, String clientInfo) throws SQLException {
        setVariable(conn, "CLIENT_INFO", clientInfo);
    }

    /**
     * {@code DBMS_ASSERT.QUALIFIED_SQL_NAME(name)}: the name if it is a qualified SQL name (simple or quoted names
     * joined by dots), else ORA-44004.
     */
    public static String qualifiedSqlName(String name) throws SQLException {
        if (name == null || !QUALIFIED_SQL_NAME.matcher(name.trim()).matches()) {
            throw new SQLException("ORA-44004: invalid qualified SQL name", "44004", 44004);
        }
        return name.trim();
    }

    /**
     * The cartridge's {@code JCHEM_CORE_PKG.GET_ERROR_TABLE_NAME(schema, index, partition)}: the default error table
     * of an index, {@code SCHEMA.INDEX[_PARTITION]_JCE}.
     */
    public static String getErrorTableName(String schema, String index, String partition) {
        return (schema + "." + index + (partition == null ? "" : "_" + partition) + "_JCE").toUpperCase();
    }

    private static void setVariable(Connection conn, String name, String value) throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(name + "=" + value);
        }
        try (PreparedStatement pstmt = conn.prepareStatement("SET @" + name + " = ?")) {
            pstmt.setString(1, value);
            pstmt.execute();
        }
    }
}
