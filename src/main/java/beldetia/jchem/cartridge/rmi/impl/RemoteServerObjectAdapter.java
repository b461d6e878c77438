/*
 * Static helpers around UnicastRemoteObject: export looks up the configured RMI port each time it
 * is called, exports the object on it and returns the stub. unexport forces the object out of the
 * RMI runtime, and an object that is not exported is only logged, not reported as an error.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.util.JChemServerProperties;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports the server's remote objects to the RMI runtime, on the port set by <code>jchem.server.rmi.port</code>
 * (0 or unset: any free port), and unexports them.
 */
public class RemoteServerObjectAdapter {

    private static final Logger logger = Logger.getLogger(RemoteServerObjectAdapter.class.getName());

    private RemoteServerObjectAdapter() {
    }

    public static Remote export(Remote obj) throws IOException {
        // With the default of 0, the RMI runtime picks any free port.
        int port = JccConfig.getInstance().getInt(JChemServerProperties.JCHEM_SERVER_RMI_PORT, 0);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Exporting " + obj.getClass().getName() + " on port " + port);
        }
        return UnicastRemoteObject.exportObject(obj, port);
    }

    public static void unexport(Remote obj) throws IOException {
        try {
            // true unexports even while remote calls on the object are still running.
            UnicastRemoteObject.unexportObject(obj, true);
        } catch (NoSuchObjectException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(obj.getClass().getName() + " was not exported");
            }
        }
    }
}
