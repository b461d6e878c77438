/*
 * Turns connection settings given as strings into a ConnectionType, a port number and an Oracle
 * thin JDBC URL.
 */
package beldetia.jchem.cartridge.util.connection;

public abstract class ConnectionString {

    public static ConnectionType getConnectionType(String connectionTypeAsString) {
        // A null or blank type defaults to SID; other text is upper-cased first, so "service_name"
        // gives SERVICE_NAME.
        if (connectionTypeAsString == null || connectionTypeAsString.trim().equals(""))
            return ConnectionType.SID;
        // Throws IllegalArgumentException if connectionTypeAsString is not recognized
        return ConnectionType.valueOf(connectionTypeAsString.toUpperCase());
    }

    public static int getPort(String portAsString, ConnectionType cType) {
        // For URL the port string is ignored and 0 is returned; for the other types
        // Integer.parseInt throws NumberFormatException on text that is not a number.
        if (cType.askForPort())
            return Integer.parseInt(portAsString);
        return 0;
    }

    public static String getConnectionUrl(String host, String port, String instance, String connectionType) {
        ConnectionType cType = getConnectionType(connectionType);

        return getConnectionUrl(host, getPort(port, cType), instance, cType);
    }

    public static String getConnectionUrl(String host, int port, String instance, ConnectionType connectionType) {
        // With host h, port 1521 and instance db, SID yields jdbc:oracle:thin:@h:1521:db and
        // SERVICE_NAME yields jdbc:oracle:thin:@h:1521/db. For URL the instance already holds the
        // full URL.
        switch (connectionType) {
            case SID:
                return "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
            case SERVICE_NAME:
                return "jdbc:oracle:thin:@" + host + ":" + port + "/" + instance;
            case URL:
                return instance;
            default:
                throw new UnsupportedOperationException(connectionType + " connection type is not supported");
        }
    }
}
