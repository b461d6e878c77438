/*
 * Runs a --jcserver-only upgrade from an older installation laid out in a temporary directory to a
 * new one configured through TestDatabase, with the answers fed through a scripted terminal. The
 * upgrade must end with an InstallationException of status COMPLETED_WITH_DEFERRED_TASKS and a
 * single deferred task to store the licence files. The server it started must be stopped again,
 * and the stored configuration must carry the old settings while taking its port from the
 * database's rmi.server.1 row.
 */
package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.Terminal;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeCmdLineTest {

    @TempDir
    Path dir;

    @Test
    void jcServerOnlyUpgradeTakesTheOldSettingsAndStartsTheServerTheDatabaseNames() throws Exception {
        // The port the database names for the server; the stored configuration must end up with
        // it, not with the 10999 configured for the new installation.
        int port = TestServer.freePort();
        // the older installation: its JChem home, its cartridge configuration and licences
        Path old = dir.resolve("old");
        Files.createDirectories(old.resolve("cartridge/conf"));
        Files.createDirectories(old.resolve("cartridge/licenses"));
        Files.createDirectories(old.resolve("lib"));
        Files.writeString(old.resolve("lib/jchem.jar"), "");
        // A licence file in the old licence directory; declining to move it produces the deferred
        // task checked below.
        Files.writeString(old.resolve("cartridge/licenses/jchem.license"), "licence");
        Properties oldConf = new Properties();
        oldConf.setProperty("oracle.server.connectiontype", "URL");
        oldConf.setProperty("url", TestDatabase.url());
        // Cache id and memory of the old installation, expected to survive into the new
        // configuration.
        oldConf.setProperty("structure.cache.id", "jcc-old");
        oldConf.setProperty("jcserver.maxmem", "256m");
        oldConf.setProperty("license.dir", "licenses");
        try (Writer w = new FileWriter(old.resolve("cartridge/conf/jcart.properties").toFile())) {
            oldConf.store(w, null);
        }
        // the new installation, whose server runs on the port the cartridge owner's rmi.server.1 names
        Files.createDirectories(dir.resolve("new/lib"));
        Files.writeString(dir.resolve("new/lib/jchem.jar"), ""); // the classes come from xclasspath
        TestDatabase.configure("jchem.server.port", "10999", "xclasspath", System.getProperty("java.class.path"),
                "logging.output.dir", dir.resolve("logs").toString(), "license.dir", dir.resolve("lic").toString());
        TestDatabase.createOwner();
        try (Connection conn = TestDatabase.connect("JCHEM", "jchem"); Statement stmt = conn.createStatement()) {
            // MERGE with KEY inserts or replaces the rmi.server.1 row in the owner's property
            // table.
            stmt.execute("MERGE INTO JCHEM.JC_IDX_PROPERTY KEY (PROP_NAME) VALUES ('rmi.server.1', 'localhost:"
                    + port + "')");
        }

        UpgradeCmdLine upgrade = new UpgradeCmdLine(new String[] {"--jcserver-only"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // old JChem home, its cartridge directory, licences not moved, the connection and owner as before with the
        // owner's password, the server's host, port and memory as proposed, the old cache id kept, go
        upgrade.userIO = new CmdLineUserIO(Terminal.typing(old.toString(), "cartridge", "n", "", "", "", "jchem",
                "", "", "", "y", "y"), new PrintStream(out, true), null);
        // Points the upgrade at the new installation; the property is cleared in finally so later
        // tests do not see it.
        System.setProperty("beldetia.jchem.home", dir.resolve("new").toString());
        try {
            // Completion with deferred tasks is reported by throwing, so the exception is the
            // expected outcome.
            InstallationException e = assertThrows(InstallationException.class, upgrade::upgrade, out::toString);
            assertEquals(InstallationStatus.COMPLETED_WITH_DEFERRED_TASKS, e.getStatus());
        } finally {
            System.clearProperty("beldetia.jchem.home");
        }
        assertTrue(out.toString().contains("Trying to start JChem Server..."), out.toString());
        assertTrue(InstallCmdLineTest.isFreed(port), "the upgrader stops the server it started");
        assertEquals(1, upgrade.postInstallTasks.size());
        // The expected path is the real one, since the temporary directory may be reached through
        // a symbolic link.
        assertTrue(upgrade.postInstallTasks.get(0).startsWith("Store license files currently in "
                + old.resolve("cartridge/licenses").toRealPath()), upgrade.postInstallTasks.get(0));

        Properties stored = new Properties();
        // The configuration file in use is the one the JVM-wide property names.
        try (Reader r = new FileReader(System.getProperty(JccConfig.CONFIG_FILE_KEY))) {
            stored.load(r);
        }
        assertEquals(String.valueOf(port), stored.getProperty("jchem.server.port"));
        assertEquals("jcc-old", stored.getProperty("structure.cache.id"));
        assertEquals("256m", stored.getProperty("jcserver.maxmem"));
        assertEquals("JCHEM", stored.getProperty("jcc.owner.login"));
    }
}
