/*
 * Tests two private ServerCtrl methods through reflection: the search for a free port and the
 * rewriting of the port in the configuration file. Constructing ServerCtrl sets the JVM-wide
 * configuration file property, so each test saves the property first and puts it back with
 * restore.
 */
package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.util.JccConfig;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCtrlTest {

    @Test
    void firstFreePortIsTheNextUnusedOneFrom1099() throws Exception {
        String configFile = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        ServerCtrl ctrl = new ServerCtrl(new InstallParameters());
        restore(configFile);
        Method firstFreePort = ServerCtrl.class.getDeclaredMethod("getFirstFreePort");
        firstFreePort.setAccessible(true);
        int first = (Integer) firstFreePort.invoke(ctrl);
        // With the found port and the next one taken, the search skips both: if the first free
        // port is 1100, binding 1100 and 1101 makes it answer 1102.
        try (ServerSocket taken = new ServerSocket(first); ServerSocket next = new ServerSocket(first + 1)) {
            assertEquals(first + 2, firstFreePort.invoke(ctrl));
        }
    }

    @Test
    void aPortChosenInsteadOfTheDefaultIsWrittenToTheConfigurationInUse(@TempDir Path dir) throws Exception {
        String configFile = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        Path conf = Files.writeString(dir.resolve("server.properties"), "jchem.server.port=1099\n");
        // Pointing the property at the temporary file makes ServerCtrl rewrite that file rather
        // than the configuration in use.
        System.setProperty(JccConfig.CONFIG_FILE_KEY, conf.toString());
        try {
            Method updatePort = ServerCtrl.class.getDeclaredMethod("updatePortInConfigFile", int.class);
            updatePort.setAccessible(true);
            updatePort.invoke(new ServerCtrl(new InstallParameters()), 1100);
        } finally {
            restore(configFile);
        }
        // The file is read after the property is restored, and 1100 must have replaced the 1099 it
        // held.
        assertTrue(Files.readString(conf).contains("jchem.server.port=1100"), Files.readString(conf));
    }

    /** ServerCtrl sets the configuration file for the whole JVM; the other tests set their own. */
    private static void restore(String configFile) {
        if (configFile == null) {
            System.clearProperty(JccConfig.CONFIG_FILE_KEY);
        } else {
            System.setProperty(JccConfig.CONFIG_FILE_KEY, configFile);
        }
    }
}
