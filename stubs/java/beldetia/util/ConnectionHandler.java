/*
 * Stand-in for the vendor's ConnectionHandler (JChem library, not served by any registry): a JDBC connection
 * with the URL, login and password it was made with, and the JChem property table the JChem database calls use.
 */
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database connection and what it was opened with.
 */
public class ConnectionHandler {

    private Connection connection;

    private String url;

    private String loginName;

    private String password;

    private String driverName;

    private String propertyTable;

    public ConnectionHandler() {
    }

    /**
     * A handler of an open connection and a property table.
     *
     * @param committable whether the handler may commit on the connection; the stand-in's database calls do not
     *     commit, so nothing depends on it
     */
    public ConnectionHandler(Connection connection, String propertyTable, boolean committable) {
        this.connection = connection;
        this.propertyTable = propertyTable;
    }

    /**
     * A copy: the same connection, URL, login, password, driver and property table.
     */
    public ConnectionHandler(ConnectionHandler other) {
        this(other.connection, other.propertyTable, true);
        this.url = other.url;
        this.loginName = other.loginName;
        this.password = other.password;
        this.driverName = other.driverName;
    }

    /**
     * Connects with the URL, login and password (loading the driver class, if one is set) unless an open
     * connection is already held; the new connection does not commit automatically.
     */
    public void connectToDatabase() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        if (driverName != null) {
            try {
                Class.forName(driverName);
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver not found: " + driverName, e);
            }
        }
        connection = DriverManager.getConnection(url, loginName, password);
        connection.setAutoCommit(false);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * The JDBC driver class, as {@link #setDriverName}.
     */
    public void setDriver(String driverName) {
        this.driverName = driverName;
    }

    /**
     * The JChem property table, qualified with its schema or not.
     */
    public String getPropertyTable() {
        return propertyTable;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Takes the driver, URL, login and password from JChem settings (connection.jdbcDriver,
     * connection.jdbcUrl, connection.login, connection.password); settings missing leave the values unchanged.
     */
    public void loadValuesFromProperties(Properties settings) {
        driverName = settings.getProperty("connection.jdbcDriver", driverName);
        url = settings.getProperty("connection.jdbcUrl", url);
        loginName = settings.getProperty("connection.login", loginName);
        password = settings.getProperty("connection.password", password);
    }

    /**
     * Closes the connection, if one is held.
     */
    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
