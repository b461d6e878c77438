/*
 * Stand-in for Oracle's built-in functions and packages that the cartridge's SQL calls, in the H2 stand-in
 * for Oracle: the Java behind the H2 aliases that oraclestub/oracle.sql creates.
 */
package oraclestub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code USERENV} and the procedures of {@code DBMS_APPLICATION_INFO}. The module, action and client info of a
 * session are kept in its session variables {@code @MODULE}, {@code @ACTION} and {@code @CLIENT_INFO}.
 */
public class OracleFunctions {

    private static final Logger logger = Logger.getLogger(OracleFunctions.class.getName());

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
