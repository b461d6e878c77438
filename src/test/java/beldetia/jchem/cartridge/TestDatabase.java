package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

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
            File dir = Files.createTempDirectory("jcc-db").toFile();
            url = "jdbc:h2:" + dir.getAbsolutePath() + "/jchem;MODE=Oracle;AUTO_SERVER=TRUE;"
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
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(configFile)) {
            props.store(out, null);
        }
        System.setProperty(JccConfig.CONFIG_FILE_KEY, configFile.getPath());
        JccConfig.getInstance().setPropsFileName(configFile.getPath());
    }

    /**
     * Creates a database user (an H2 admin user) with a schema of its name, as the host does.
     */
    public static void createUser(String login, String password) throws SQLException, IOException {
        try (Connection conn = DriverManager.getConnection(url(), "SA", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE USER IF NOT EXISTS " + login + " PASSWORD '" + password + "' ADMIN");
            stmt.execute("CREATE SCHEMA IF NOT EXISTS " + login + " AUTHORIZATION " + login);
        }
    }

    public static Connection connect(String login, String password) throws SQLException, IOException {
        return DriverManager.getConnection(url(), login, password);
    }
}
