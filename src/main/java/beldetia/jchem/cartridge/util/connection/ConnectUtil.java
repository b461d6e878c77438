package beldetia.jchem.cartridge.util.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens Oracle thin-driver connections with auto-commit off.
 */
public class ConnectUtil {

    /**
     * Oracle thin driver class
     */
    public static final String DRIVER_NAME = "oracle.jdbc.OracleDriver";

    private static final Logger logger = Logger.getLogger(ConnectUtil.class.getName());

    /**
     * Returns an SQL Connection using the character string parameters.
     * The connection type and the port are parsed from their string forms.
     */
    public static Connection getConnection(String host, String port, String instance, String login, String password, String connectionType) throws SQLException {
        // A null or blank type means SID. The port string is parsed only for SID and SERVICE_NAME,
        // and a non-numeric port throws NumberFormatException.
        ConnectionType cType = ConnectionString.getConnectionType(connectionType);

        return ConnectUtil.getConnection(host, ConnectionString.getPort(port, cType), instance, login, password, cType);
    }

    /**
     * Returns an SQL Connection for the JDBC url built from the given host, port,
     * instance and connection type.
     */
    public static Connection getConnection(String host, int port, String instance, String login, String password, ConnectionType connectionType) throws SQLException {
        return getConnection(ConnectionString.getConnectionUrl(host, port, instance, connectionType), login, password);
    }

    /**
     * Returns an SQL Connection for the given JDBC url.
     * The Oracle driver class is loaded at this point.
     * The returned connection has auto-commit turned off.
     */
    public static Connection getConnection(String url, String login, String password) throws SQLException {

        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Loading driver class " + DRIVER_NAME);
            }
            // Loads the driver class explicitly before DriverManager looks it up. A missing class
            // ends up wrapped in RuntimeException below.
            Class.forName(DRIVER_NAME);

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Connecting with url: " + url + " as " + login);
            }

            Connection conn = DriverManager.getConnection(url, login, password);

            // Auto-commit is turned off; callers commit explicitly.
            conn.setAutoCommit(false);

            return conn;

        } catch (SQLException sqleException) {
            // SQLException passes through unchanged so callers keep the Oracle error code. Every
            // other throwable is wrapped unchecked.
            throw sqleException;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }


}
