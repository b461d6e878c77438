package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseProcessingException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of NodeAdmin interface.
 *
 * @see beldetia.jchem.db.distributed.rmi.NodeAdmin
 */
public class NodeAdminImpl implements NodeAdmin {
    
    /**
     * Each method below logs its call at FINEST through this logger, so remote calls arriving at
     * the node can be traced.
     */
    private static final Logger logger = 
            Logger.getLogger(NodeAdminImpl.class.getName());  
    

    /**
     * Sets the license of JChem for Oracle.
     * 
     * @param license    the license to be set
     * @throws RemoteException    on communication error
     */
    public void setLicense(
            String license
            ) throws RemoteException {
        // The guard keeps the message from being built unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "set license called with parameter: " +
                       license);
        }
        try {
            LicenseHandler.getInstance().setLicense(license);
        } catch (LicenseProcessingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error setting license: " + license, e);
            }
            // Only the message of the license exception reaches the remote caller. The exception
            // itself, with its stack trace, is logged just above.
            throw new RemoteException(e.getMessage());
        }
    } 
    

    /**
     * Purges cached caches.
     * 
     * @param all    whether all caches of the user are purged
     */
    public void purgeCache(
            String userName, boolean all
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(
                    Level.FINEST, 
                    "purge cache called with parameter: userName=" + userName + 
                    ", all=" + all);
        }
        try {
            // Any exception from the purge goes to RmiExceptionHandler, which decides what the
            // remote caller sees.
            JccConnectionManager.getInstance().purgeCache(userName, all);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    
    /**
     * Sets the ORACLE database user password.
     * 
     * @throws RemoteException    on communication error
     */
    public void setUserPassword(
            String login, String password
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            // The password is logged as *** so its value never reaches the log.
            logger.log(
                    Level.FINEST, 
                    "set user password called with parameter: login=" + login + 
                    ", password=***");
        }
        try {
            // The two properties are set one after the other. If setting the password throws, the
            // new login has already been stored.
            JccConfig.getInstance().setProperty("oracle.server.login", login);
            JccConfig.getInstance().setProperty("oracle.server.password", 
                                                password);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * Removes the ORACLE database user password from where it was saved.
     * 
     * @throws RemoteException    on communication error
     */
    public void removeUserPassword(
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "remove user password called");
        }
        try {
            // The two removals are likewise independent. If the second throws, the login is
            // already gone.
            JccConfig.getInstance().remove("oracle.server.login");
            JccConfig.getInstance().remove("oracle.server.password");
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * Returns the global memory info of the environment.
     *
     * @return    memory info object
     */
    public GlobalMemoryInfo getGlobalMemoryInfo() {
        // No exception handling here, so anything thrown reaches the caller unwrapped.
        return Environment.getInstance().getGlobalMemoryInfo();
    }
    
    /**
     * Returns the number of indexing threads per call.
     * 
     * @return    the number of indexing threads per call, 1 on error
     */
    public int getIndexingThreadsPerCall(
            ) throws RemoteException {
        try {
            return JccConfig.getInstance().getIndexingThreadsPerCall();
        } catch (IOException e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        // The fallback of 1 is reached only when handleError returns without throwing.
        return 1;
    }
    
    /**
     * Sets distributed parameters.
     *
     * @param loadCacheUsesConnectionOnNodes <I>true</I> indicates that 
     * loading cache uses a connection on the nodes
     * @param searchUseConnection <I>true</I> indicates that search methods
     * use a connection.
     */
    public void setDistributedParameters(
            boolean loadCacheUsesConnectionOnNodes,
            boolean searchUseConnection
            ) {
        // Both flags go to the process-wide DistributedParameters instance. NodeCacheImpl reads
        // the search flag when it builds a cache, so the change affects every later cache creation
        // on this node.
        DistributedParameters.INSTANCE.
                setLoadCacheUsesConnectionOnNodes(
                    loadCacheUsesConnectionOnNodes);
        DistributedParameters.INSTANCE.
                setSearchUseConnection(searchUseConnection);
    }
    
    /**
     * Returns the string output of a thread dump.
     */
    public String threadDump(
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "threadDump called");
        }
        try {
            // The node builds its thread dump with a fresh AdminImpl on each call.
            return new AdminImpl(). threadDump();
        } catch (java.io.IOException e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        // Null is reached only when handleError returns without throwing.
        return null;
    }
    
}
