/*
 * Ways to address an Oracle database: only URL needs no host or port and has saveUrl true, since
 * it carries a full JDBC URL.
 */
package beldetia.jchem.cartridge.util.connection;

public enum ConnectionType {
    SID, 
    SERVICE_NAME, 
    URL;

    public boolean askForHost() {
        if (this == URL)
            return false;
        return true;
    }

    public boolean askForPort() {
        if (this == URL)
            return false;
        return true;
    }

    public boolean saveUrl() {
        if (this == URL)
            return true;
        return false;
    }
}
