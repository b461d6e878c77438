package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oraclestub.HostSetup;

/**
 * The H2 stand-in for Oracle in a temporary directory, shared by the tests of one JVM, and a configuration
 * pointing at it. Each test class configures the server with {@link #configure(String...)}.
 */
public final class TestDatabase {

    private static String url;

    private static File configFile;

    private TestDatabase() {
    }

    public static synchronized String url() throws IOException {
        if (url == null) {
            // This runs once per JVM, so every test class of the JVM shares this database and
            // configuration file.
            File dir = Files.createTempDirectory("jcc-db").toFile();
            url = "jdbc:h2:" + dir.getAbsolutePath() + "/jchem;MODE=Oracle;AUTO_SERVER=TRUE;"
                    + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;"
                    + "INIT=RUNSCRIPT FROM 'classpath:oraclestub/oracle.sql'";
            configFile = new File(dir, "jcart.properties");
        }
        return url;
    }

    /**
     * Writes the configuration (the database settings, then the given key-value pairs) and loads it.
     */
    public static synchronized void configure(String... keysAndValues) throws IOException {
        Properties props = new Properties();
        props.setProperty("oracle.server.connectiontype", "URL");
        props.setProperty("url", url());
        props.setProperty("connection.cached.pool.impl", "oraclestub.H2DataSource");
        // The arguments are taken as key-value pairs. A later pair overrides an earlier one and
        // the database settings above, and an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(configFile)) {
            props.store(out, null);
        }
        // Both the system property and the loaded singleton are pointed at the file, so code that
        // reads either sees the new settings.
        System.setProperty(JccConfig.CONFIG_FILE_KEY, configFile.getPath());
        JccConfig.getInstance().setPropsFileName(configFile.getPath());
    }

    /**
     * Creates a database user (an H2 admin user) with a schema of its name, as the host does.
     */
    public static void createUser(String login, String password) throws SQLException, IOException {
        // SA with an empty password is H2's default administrator.
        try (Connection conn = DriverManager.getConnection(url(), "SA", "")) {
            HostSetup.createUser(conn, login, password);
        }
    }

    /**
     * Creates the cartridge owner JCHEM (the sample configuration's login) with its tables, as the host does: runs
     * the owner's table script as JCHEM and makes the public synonyms of the tables; once per database.
     */
    public static synchronized void createOwner() throws SQLException, IOException {
        // The check on JC_IDX_PROPERTY below is what limits table creation to once per database.
        createUser("JCHEM", "jchem");
        try (Connection conn = connect("JCHEM", "jchem"); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                     + " WHERE TABLE_SCHEMA = 'JCHEM' AND TABLE_NAME = 'JC_IDX_PROPERTY'")) {
            rs.next();
            if (rs.getInt(1) > 0) {
                return;
            }
            HostSetup.createOwnerTables(conn, "JCHEM");
        }
    }

    public static Connection connect(String login, String password) throws SQLException, IOException {
        return DriverManager.getConnection(url(), login, password);
    }

    /** The rows of a query run as the user, each as its values joined by spaces. */
    public static List<String> rows(String login, String password, String query) throws SQLException, IOException {
        try (Connection conn = connect(login, password); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                // Null column values appear as "null" in the joined row.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.add(b.toString());
            }
            return rows;
        }
    }
}
