package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.util.JccConfig;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ServerCtrlTest {

    @Test
    void firstFreePortIsTheNextUnusedOneFrom1099() throws Exception {
        String configFile = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        ServerCtrl ctrl = new ServerCtrl(new InstallParameters());
        restore(configFile);
        Method firstFreePort = ServerCtrl.class.getDeclaredMethod("getFirstFreePort");
        firstFreePort.setAccessible(true);
        int first = (Integer) firstFreePort.invoke(ctrl);
        try (ServerSocket taken = new ServerSocket(first); ServerSocket next = new ServerSocket(first + 1)) {
            assertEquals(first + 2, firstFreePort.invoke(ctrl));
        }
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
