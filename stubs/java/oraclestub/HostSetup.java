/*
 * Stand-in for what the cartridge's installation does in Oracle before the JChem Server is used, in the H2 stand-in
 * for Oracle: database users, and the cartridge owner's tables with the public synonym the server reaches them by.
 * Used by HostExample's setup and by the tests.
 */
package oraclestub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database users and the cartridge owner's tables in the H2 stand-in.
 */
public final class HostSetup {

    private HostSetup() {
    }

    /**
     * Creates a database user, if missing: an H2 admin user with a schema of its name (as H2DataSource expects).
     *
     * @param sa a connection of the H2 administrator
     */
    public static void createUser(Connection sa, String login, String password) throws SQLException {
        try (Statement stmt = sa.createStatement()) {
            stmt.execute("CREATE USER IF NOT EXISTS " + login + " PASSWORD '" + password + "' ADMIN");
            stmt.execute("CREATE SCHEMA IF NOT EXISTS " + login + " AUTHORIZATION " + login);
        }
    }

    /**
     * Creates the cartridge owner's tables in the owner's schema (the statements of jcc-owner-tables.sql, its
     * comment lines left out) and the public synonym JC_IDX_PROPERTY of the owner's master property table.
     *
     * @param owner a connection of the cartridge owner
     */
    public static void createOwnerTables(Connection owner, String ownerName) throws SQLException, IOException {
        try (Statement stmt = owner.createStatement();
             InputStream in = HostSetup.class.getResourceAsStream("/beldetia/jchem/cartridge/jcc-owner-tables.sql")) {
            stmt.execute("SET SCHEMA " + ownerName);
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
            stmt.execute("CREATE SYNONYM PUBLIC.JC_IDX_PROPERTY FOR " + ownerName + ".JC_IDX_PROPERTY");
        }
    }
}
