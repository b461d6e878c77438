/*
 * Starts and stops a JChem Server through the Bootstrapper singleton and picks the port it listens
 * on. The config file path comes from a system property, which is set to the default when absent.
 * startCheckPort searches for a free port only when the user kept the default port. In that case
 * it writes the chosen port to both the config file and the install parameters before starting the
 * server.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.server.Bootstrapper;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts and stops the JChem Server.
 */
public class ServerCtrl {
    private static final Logger logger = Logger.getLogger(ServerCtrl.class.getName());
    private final InstallParameters ip;

    public static final String DEFAULT_CONFIG_FILE_PATH = "conf/jcart.properties";

    public ServerCtrl(InstallParameters ip) {
        this.ip = ip;
        // Called for its side effect: it sets the config-file system property when it is unset.
        getConfigFilePath();
    }

    private void updatePortInConfigFile(int port) throws IOException{
        String propName = JccConfig.JCHEM_SERVER_PORT;
        String propValue = ""+ port;

        // The file is loaded in full and then rewritten by Properties.store, so existing comments
        // are replaced by the "header" line and a date line.
        Properties props = new Properties();
        String configFileName = getConfigFilePath();
        try (FileInputStream fin = new FileInputStream(configFileName)) {
            props.load(fin);
        }
        props.setProperty(propName, propValue);
        try (FileOutputStream fout = new FileOutputStream(configFileName)) {
            props.store(fout, "header");
        }
    }

    private void updateInstallParameter(int port){
        ip.jchemServerPort.setUserInput(""+port);
    }

    private int getFirstFreePort() throws IOException {

        int minPort = 1099, maxPort = 60000;

        boolean found = false;
        int port = minPort;

        // Scans 1099 to 60000 inclusive; a port counts as free when a ServerSocket can bind to it
        // on this host.
        for (int ix = 0; minPort + ix <= maxPort; ix++) {
            try {
                port = minPort + ix;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Trying port " + port + "...");
                }
                ServerSocket s = new ServerSocket(port);
                found = true;
                s.close();
                return port;  // port found to be available
            } catch (IOException e) {
                // found becomes true only after a successful bind, so this rethrow applies only to
                // a failure in close(); a failed bind just moves on to the next port.
                if (found) {
                    throw e;
                }
                // exception while opening the port.
                // try another one.
            }
        }
        // can not locate an unused port.
        throw new RuntimeException("No free port found between 1099 and 60000");
    }


    public int startCheckPort() throws IOException, InterruptedException {
        int port = Integer.parseInt(ip.jchemServerPort.getDefaultValue());
        int userSpecifiedPort = Integer.parseInt(ip.jchemServerPort.getUserInput());
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("port=" + port + ", userSpecifiedPort=" + userSpecifiedPort);
        }
        // Example: with default "1099", an input of "2000" is used as given with no probing, while
        // an input of "1099" leads to a search for the first bindable port.
        if (port != userSpecifiedPort) {
            port = userSpecifiedPort;
        } else {
            // the default port was given: use the first free one instead
            port = getFirstFreePort();
            updatePortInConfigFile(port);
            updateInstallParameter(port);
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Starting JChem Server at port " + port + "...");
        }
        start();
        return port;
    }

    /**
     * Starts JChem Server
     *
     * @return true if the JChem Server is local and has been started
     */
    public boolean start() throws IOException, InterruptedException {
        // A remote server is not started and false is returned; a local one blocks until
        // InstallUtil.waitForRmiServerToStart returns, with 60000L as its limit.
        if (ip.isJCServerLocal()) {
            Bootstrapper.getInstance().serverControl(ip.jchemHome, "start");
            InstallUtil.waitForRmiServerToStart(ip.getRmiLocator(), 60000L);
            return true;
        } else {
            return false;
        }
    }

    public void stop() throws IOException, InterruptedException {
        // Unlike start, this does not check whether the server is local.
        Bootstrapper.getInstance().destroy();
    }

    public static String getConfigFilePath(){
        String configFilePath = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        if (configFilePath == null){
            configFilePath = DEFAULT_CONFIG_FILE_PATH;
            // Stores the default back so that later readers of the property get the same path.
            System.setProperty(JccConfig.CONFIG_FILE_KEY,configFilePath);
        }
        return configFilePath;
    }
}
