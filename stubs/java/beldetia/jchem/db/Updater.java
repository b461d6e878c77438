/*
 * Stand-in for the vendor's Updater (jcman, JChem library, not served by any registry): brings JChem structure
 * tables up to the current table version by recalculating their derived columns (see UpdateHandler), and
 * upgrades of their property tables.
 */
package beldetia.jchem.db;

import beldetia.jchem.version.JChemVersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds, among the given structure tables, those whose recorded version (the {@code version} property of the
 * JChem property table) is older than the library's, and updates them one by one.
 */
public class Updater {

    private static final Logger logger = Logger.getLogger(Updater.class.getName());

    /**
     * A pending update: a table to bring up to the current version.
     */
    public static class UpdateInfo {

        private final String table;

        private final String version;

        UpdateInfo(String table, String version) {
            this.table = table;
            this.version = version;
        }

        @Override
        public String toString() {
            return table + ": version " + version + " to " + JChemVersionInfo.getJChemTableVersion();
        }
    }

    private final ConnectionHandler conh;

    private final List<String> tables;

    private int next;

    private UpdateInfo current;

    public Updater(ConnectionHandler conh, List<String> tables) {
        this.conh = conh;
        this.tables = tables;
    }

    /**
     * @return the next table to update, null if there is none left
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        current = null;
        while (current == null && next < tables.size()) {
            String table = tables.get(next++);
            String version = props.getTableProperties(table).get("version");
            if (RegenerationChecker.isRegenerationNeeded(version) == 1) {
                current = new UpdateInfo(table, version);
            }
        }
        return current;
    }

    /**
     * Recalculates the table of the current update and records the current version; commits.
     */
    public void performCurrentUpdate() throws SQLException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Updating " + current);
        }
        UpdateHandler.recalculateTable(conh, current.table, false, null, null, null, null);
        DbJccSupport.updatePropertiesAfterRegen(new DatabaseProperties(conh, false), current.table);
        conh.getConnection().commit();
    }

    /**
     * Makes the long values column of the handler's property table a BLOB.
     */
    public static void modifyExtColumnInOraclePropertyTable(ConnectionHandler ch) throws SQLException {
        try (Statement stmt = ch.getConnection().createStatement()) {
            stmt.executeUpdate("ALTER TABLE " + ch.getPropertyTable() + " MODIFY (prop_value_ext BLOB)");
        }
    }
}
