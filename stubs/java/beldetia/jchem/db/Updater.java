/*
 * Stand-in for the vendor's Updater (JChem library, not served by any registry): upgrades of JChem tables made by
 * older versions.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Table upgrades.
 */
public class Updater {

    private Updater() {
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
