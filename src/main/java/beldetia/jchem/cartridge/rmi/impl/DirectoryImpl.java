/*
 * Runs the server's RMI lookup point: a singleton exported and bound as "jcc/Directory" in a
 * registry it creates on the configured port, mapping service names to implementation classes. get
 * creates each service on first request through its no-argument constructor, exports it and caches
 * it in the map so later requests share it, while getLocal builds a fresh unexported object each
 * time. createRegisterInstance and disposeInstance bracket the lifetime; disposal unexports
 * created services, closes the error cache, unbinds the directory, removes the registry and purges
 * connection caches.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.impl.distributed.NodeAdminImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeCacheImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeIndexDataImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeSearchImpl;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the Directory remote interface. 
 * It provides access to the other remote objects' implementations.
 */
public class DirectoryImpl implements Directory {
    
    private static final Logger logger = Logger.getLogger(DirectoryImpl.class.getName());
    
    private Registry registry;
    /**
     * The single exported directory, set by createRegisterInstance and cleared by disposeInstance;
     * it is accessed only inside synchronized static methods.
     */
    private static DirectoryImpl instance;
    /**
     * Service name to class plus its remote once created; a concurrent map because changeClass and
     * getLocal use it without holding the directory lock.
     */
    private final ConcurrentHashMap<String, ClassAndRemoteWrapper> map = new ConcurrentHashMap<>();
    
    /**
     * Only the error cache entry gets its remote object up front; every other entry starts empty
     * for get to fill.
     */
    protected DirectoryImpl() throws IOException{
        
        map.put("AdminServer", new ClassAndRemoteWrapper(AdminImpl.class));
        map.put("MetaData", new ClassAndRemoteWrapper(MetaDataImpl.class));
        map.put("IndexServer", new ClassAndRemoteWrapper(IndexImpl.class));
        map.put("DmlServer", new ClassAndRemoteWrapper(DmlImpl.class));
        map.put("MolSearchServer", new ClassAndRemoteWrapper(MolSearchImpl.class));
        map.put("EvaluatorServer", new ClassAndRemoteWrapper(EvaluatorImpl.class));
        map.put("MiscellaniousServer", new ClassAndRemoteWrapper(MiscellaniousImpl.class));
        map.put("JchemSearchServer", new ClassAndRemoteWrapper(JChemSearchImpl.class));
        map.put("EvalTableScanner", new ClassAndRemoteWrapper(EvalTableScannerImpl.class));
        map.put("Reactor", new ClassAndRemoteWrapper(JcReactImpl.class));
        map.put("Tunnel", new ClassAndRemoteWrapper(RmiTunnelImpl.class));
        map.put("FormulaSearch", new ClassAndRemoteWrapper(FormulaSearchImpl.class));
        map.put("Profiler", new ClassAndRemoteWrapper(JCartProfilerImpl.class));
    
        map.put("UserDefFuncServer", new ClassAndRemoteWrapper(UserDefFuncImpl.class));
        map.put("ErrorCache", new ClassAndRemoteWrapper(ErrorCacheImpl.class, ErrorCacheImpl.instance()));
        
        // The error cache is exported eagerly, unlike the other entries
        RemoteServerObjectAdapter.export(ErrorCacheImpl.instance()); 
        ErrorCacheImpl.instance().open();
        
        // The four node service entries exist only while the config flag
        // disable.node.admin.service is false or absent, so get fails for those names otherwise.
        if(!JccConfig.getInstance().getBoolean("disable.node.admin.service", false)){
            map.put("SlaveNodeAdministration", new ClassAndRemoteWrapper(NodeAdminImpl.class));
            map.put("SlaveNodeCache", new ClassAndRemoteWrapper(NodeCacheImpl.class));
            map.put("SlaveNodeIndexData", new ClassAndRemoteWrapper(NodeIndexDataImpl.class));
            map.put("SlaveNodeSearch", new ClassAndRemoteWrapper(NodeSearchImpl.class));
        }
    }
    
    private void dispose() throws IOException, NotBoundException {
        final Iterator<ClassAndRemoteWrapper> iter = map.values().iterator();
        while (iter.hasNext()) {
            ClassAndRemoteWrapper cwr = iter.next();
            // The concurrent map's iterator supports removal, so the directory ends with no
            // entries; entries never requested have no remote and need no unexport.
            iter.remove();
            Remote r = cwr.getRemoteObj();
            if (r == null) {
                continue;
            }
            RemoteServerObjectAdapter.unexport(r);            
        }
        try {
            ErrorCacheImpl.instance().close();
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it, then continues the shutdown.
            Thread.currentThread().interrupt();
        }
        final Registry rmiRegistry = getRmiRegistry();
        try {
            rmiRegistry.unbind("jcc/Directory");
        } finally {
            final boolean result = UnicastRemoteObject.unexportObject(registry, true);
            if (!result && logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "RMI Registry could not be removed: " + registry);
            }
            
            purgeCaches();
        }
    }
    
    private void purgeCaches() {
        try {
            JccConnectionManager.getInstance().purgeCaches();
        } catch (SQLException e) {
            // Rethrown unchecked because dispose declares only IOException and NotBoundException.
            throw new RuntimeException(e);
        } 
    }
    
    public String[] getLocale() {
        return new String[] { Locale.getDefault().getLanguage(), Locale.getDefault().getCountry() };
    }
    
    //Creates only once remote objects and gives back always the same
    @Override
    public synchronized Remote get(final String name) throws RemoteException{
        Remote remote = null;    
        try {            
            ClassAndRemoteWrapper cwr = map.get(name);
            if (cwr != null) {
                remote = cwr.getRemoteObj();
            }
            
            if (remote == null) {
                final Class<?> directoryEntry = cwr == null ? null : cwr.getClassObj();
                // Covers both an unknown name and an entry without a class; the exception goes to
                // the catch below.
                if (directoryEntry == null) {
                    throw new RemoteException("No entry found in directory: " + name);
                }
                // Needs a no-argument constructor; the object is exported before it is cached, so
                // a failed export leaves the entry empty for a later retry.
                remote = (Remote) directoryEntry.getDeclaredConstructor().newInstance();
                RemoteServerObjectAdapter.export(remote);
                cwr.setRemoteObj(remote);
            }
        } catch (Throwable tbl) {
            // Every failure, reflection errors included, goes to RmiExceptionHandler; if that
            // returns, the caller gets null.
            RmiExceptionHandler.handleError(logger, tbl);
            return null;
        } 
        
        return remote;
    }
    
    //Local Method
    public Object getLocal(final String name) {
        // Builds a new instance on each call without exporting or caching it, and wraps any
        // failure, an unknown name included, in a RuntimeException.
        try {
            Class clazz = null;
            ClassAndRemoteWrapper cwr = map.get(name);
            if (cwr != null) {
                clazz = cwr.getClassObj();
            }
            if (clazz == null) {
                throw new RemoteException("No server found: "+name);
            }
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable tbl) {
            throw new RuntimeException(tbl);
        } 
    }
    
    public void checkVersion(final String jchemVersionInOracle) throws RemoteException{
        final String currentJChemVersion = Environment.
                getInstance()
                .getJchemVersion();
        
        // Versions must match exactly as strings, and the argument must not be null.
        if(!jchemVersionInOracle.equals(currentJChemVersion)){
            throw new VersionMismatchException("JChem version mismatch: " + jchemVersionInOracle + " in Oracle, " + currentJChemVersion + " in RMI Server");                
        }
    }    
    
    public String getEnvironment(final UserInfo userInfo) throws RemoteException{
        try {
            return Environment.
                    getInstance().
                    getDescription(userInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
           return null;
        }  
        
    }
    
    private void register() throws IOException, AlreadyBoundException {
        // Binds under the same name dispose later unbinds; an existing binding throws
        // AlreadyBoundException.
        getRmiRegistry().bind("jcc/Directory", this);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Listening at " + getJccServerPort());
        }
    }
    
    private synchronized Registry getRmiRegistry() throws IOException {
        final int serverPort = getJccServerPort();
        // The registry is created once on the configured port and reused; the port is still read
        // from config on every call.
        if (registry == null) {
            registry = LocateRegistry.createRegistry(serverPort);
        }
        return registry;
    }
    
    private static int getJccServerPort() throws IOException {
        final String serverPortStr = 
                JccConfig.getInstance().
                getProperty("jchem.server.port");
        // A missing or non-numeric jchem.server.port makes parseInt throw NumberFormatException.
        return Integer.parseInt(serverPortStr);
    }

    public static synchronized void createRegisterInstance() throws IOException, AlreadyBoundException {
        // The directory is exported before it is bound; a second call without disposeInstance in
        // between throws IllegalStateException.
        if (instance == null) {
            instance = new DirectoryImpl();
            try {
                RemoteServerObjectAdapter.export(instance);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            instance.register();
        } else {
            throw new IllegalStateException("Instance already created");
        }
    }

    public static synchronized void disposeInstance() throws IOException {
        if (instance == null) {
            return;
        }
        try {
            // A missing binding is only logged, so the directory itself is still unexported and
            // the singleton cleared, letting createRegisterInstance run again.
            instance.dispose();
        } catch (NotBoundException nbe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Directory instance was expected to be bound", nbe);
            }
        }
        RemoteServerObjectAdapter.unexport(instance);
        instance = null;
    }
 
    public static synchronized DirectoryImpl getInstance() throws RemoteException {
        // Null before createRegisterInstance and after disposeInstance.
        return instance;
    }

    public ClassAndRemoteWrapper changeClass(String name, ClassAndRemoteWrapper cwr) throws RemoteException{
        
        // Adds or replaces an entry and returns the previous wrapper, or null for a new name; a
        // wrapper without a remote gets one on the next get.
        return map.put(name, cwr);
    }
    
}
