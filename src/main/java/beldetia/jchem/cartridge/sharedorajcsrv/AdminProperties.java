package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The distributed-search switches of the configuration: search nodes over RMI (<code>search.node.list.file</code>)
 * or nodes simulated in the same JVM (<code>distributed.in.same.jvm</code>).
 */
public class AdminProperties {

    private static final Logger logger = Logger.getLogger(AdminProperties.class.getName());

    private AdminProperties() {
    }

    /**
     * @return whether searches, caches and indexing are distributed to nodes, over RMI or in the same JVM
     */
    public static boolean isDistributedEnabled() {
        return isDistributedWithRmi() || isDistributedInSameJvm();
    }

    /**
     * @return whether a node list file is configured, i.e. the nodes are other JChem Servers reached over RMI
     */
    public static boolean isDistributedWithRmi() {
        try {
            return JccConfig.getInstance().getProperty("search.node.list.file") != null;
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error at getting distributed with rmi flag: " + ioe.getMessage());
            }
            return false;
        }
    }

    private static boolean isDistributedInSameJvm() {
        try {
            return JccConfig.getInstance().getBoolean("distributed.in.same.jvm", false);
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error at getting distributed flag: " + ioe.getMessage());
            }
            return false;
        }
    }
}
