/*
 * Starts and stops a cartridge server inside the current JVM: start runs AdminImpl's embedded
 * server with the properties file named by JccConfig, and stop first shuts down the shared work
 * unit manager and then disposes the DirectoryImpl instance.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.rmi.impl.DirectoryImpl;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.license.LicenseProcessingException;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.sql.SQLException;

public class EmbeddedJccServer {

    public void start() throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException {
        AdminImpl.startEmbeddedServer(JccConfig.getPropsFileName());
    }

    public void stop() throws IOException {
        // The disposal is in finally, so the directory instance is released even when the shutdown
        // throws.
        try {
            WorkUnitManager.getInstance().shutdownNow();
        } finally {
            DirectoryImpl.disposeInstance();
        }
    }
}
