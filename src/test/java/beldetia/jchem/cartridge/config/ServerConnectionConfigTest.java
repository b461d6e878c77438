package beldetia.jchem.cartridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.Terminal;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ServerConnectionConfigTest {

    /**
     * The new settings are stored and the owner's rmi.server.1 updated; the test of the connection starts the
     * embedded server, and stops where the cartridge's PL/SQL (jchem_core_pkg) is called: the H2 stand-in has none.
     */
    @Test
    void newServerPortIsStoredAndRegisteredThenTheConnectionTestStopsAtTheCartridgesPlSql() throws Exception {
        // This is the new port to be configured; 10999 stands for the old setting.
        int port = TestServer.freePort();
        // The configuration says 10999 and the owner's rmi.server.1 says localhost:10999, so the
        // two agree before the change.
        TestServer.configureServer(Files.createTempDirectory("jchem-scc").toFile(), 10999, "jcc-test");
        TestDatabase.createOwner();
        try (Connection conn = TestDatabase.connect("JCHEM", "jchem"); Statement stmt = conn.createStatement()) {
            // MERGE sets the old address whether or not an earlier test left the row in place.
            stmt.execute("MERGE INTO JCHEM.JC_IDX_PROPERTY KEY (PROP_NAME) VALUES ('rmi.server.1', 'localhost:10999')");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the connection as it is, the new port, the owner as proposed, no DBA grants, the owner's update with
        // its password, the password again for the test
        ServerConnectionConfig config = new ServerConnectionConfig(new CmdLineUserIO(Terminal.typing("", "", "", "",
                "", String.valueOf(port), "", "n", "y", "jchem", "jchem"), new PrintStream(out, true), null));

        // The message supplier shows the whole dialog if the assertion fails.
        SQLException e = assertThrows(SQLException.class, config::configure, out::toString);
        assertTrue(e.getMessage().contains("jchem_core_pkg.use_password"), e.getMessage());
        assertTrue(out.toString().contains("call dbms_java.grant_permission('JCHEM', 'java.net.SocketPermission', "
                + "'localhost:" + port + "',  'connect,resolve');"), out.toString());
        // Once the test has failed, nothing listens at the new port any more.
        assertThrows(RemoteException.class, () -> new RmiDirectory(new RmiServerDesc("localhost:" + port)).locate(),
                "the embedded server is stopped after the test");
        Properties stored = new Properties();
        try (Reader r = new FileReader(System.getProperty(JccConfig.CONFIG_FILE_KEY))) {
            stored.load(r);
        }
        // The new port is in the configuration file even though configure threw.
        assertEquals(String.valueOf(port), stored.getProperty("jchem.server.port"));
        try (Connection conn = TestDatabase.connect("JCHEM", "jchem"); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT PROP_VALUE FROM JCHEM.JC_IDX_PROPERTY"
                     + " WHERE PROP_NAME = 'rmi.server.1'")) {
            assertTrue(rs.next());
            assertEquals("localhost:" + port, rs.getString(1));
        }
        // the same again, with ! for the test's password (no test) and for the basic role (none to grant to)
        new ServerConnectionConfig(new CmdLineUserIO(Terminal.typing("", "", "", "", "", String.valueOf(port), "", "n",
                "y", "jchem", "!", "!"), new PrintStream(out, true), null)).configure();
        // The skip message shows that the "!" answer bypassed the connection test, so this run
        // ends without the SQLException.
        assertTrue(out.toString().contains("====> Skipping test"), out.toString());
    }
}
