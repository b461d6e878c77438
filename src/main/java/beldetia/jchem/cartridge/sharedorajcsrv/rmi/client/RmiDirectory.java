package beldetia.jchem.cartridge.sharedorajcsrv.rmi.client;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.version.JChemVersionInfo;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client side of a JChem Server's {@link Directory}: looks up <code>jcc/Directory</code> in the server's RMI
 * registry, checks that the server runs the caller's JChem version, and hands out the server's services.
 * <p>
 * With caching on, the directory found is kept and reused until a call through it fails; without it, every
 * call looks the directory up again.
 */
public class RmiDirectory {

    private static final Logger logger = Logger.getLogger(RmiDirectory.class.getName());

    private static final String DIRECTORY_NAME = "jcc/Directory";

    /**
     * The classes a directory's stub is read from (besides its proxy class): the <code>Directory</code> interface
     * and RMI's invocation handler; any other class is refused.
     */
    private static final ObjectInputFilter DIRECTORY_STUB_CLASSES = ObjectInputFilter.Config.createFilter(
            Directory.class.getName() + ";java.lang.reflect.Proxy;java.rmi.server.RemoteObjectInvocationHandler;"
            + "java.rmi.server.RemoteObject;!*");

    private final RmiServerDesc rmiServerDesc;

    private final boolean useCache;

    /**
     * The field is volatile so that a directory stored by one thread, or cleared after a failed
     * call, is seen by others without locking. Two threads that both find it empty may each look
     * it up, and the last one stored is kept.
     */
    private volatile Directory cachedDirectory;

    public RmiDirectory(RmiServerDesc rmiServerDesc) {
        this(rmiServerDesc, false);
    }

    /**
     * @param useCache whether the directory found is kept for later calls
     */
    public RmiDirectory(RmiServerDesc rmiServerDesc, boolean useCache) {
        this.rmiServerDesc = rmiServerDesc;
        this.useCache = useCache;
    }

    public RmiServerDesc getRmiServerDesc() {
        return rmiServerDesc;
    }

    /**
     * @return the server's directory, the cached one if caching is on and there is one
     * @throws VersionMismatchException if the server runs another JChem version
     */
    public Directory locate() throws RemoteException, NotBoundException {
        if (!useCache) {
            return locateBypassCache();
        }
        // The field is read once so that a concurrent clear between the check and the return
        // cannot produce null.
        Directory directory = cachedDirectory;
        if (directory == null) {
            directory = locateBypassCache();
            cachedDirectory = directory;
        }
        return directory;
    }

    /**
     * Looks the server's directory up in its RMI registry, whether or not one is cached.
     *
     * @throws VersionMismatchException if the server runs another JChem version
     */
    public Directory locateBypassCache() throws RemoteException, NotBoundException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Looking up " + DIRECTORY_NAME + " at " + rmiServerDesc);
        }
        Registry registry = LocateRegistry.getRegistry(rmiServerDesc.getHost(), rmiServerDesc.getPort());
        Directory directory = (Directory) registry.lookup(DIRECTORY_NAME);
        // The version is checked before the directory is returned, so a directory running another
        // version is never cached.
        checkVersion(directory);
        return directory;
    }

    /**
     * Reads the directory the way servers from before the RMI registry published it: as a serialized object
     * written to whoever connects to the port.
     *
     * @throws VersionMismatchException if the server runs another JChem version
     */
    public static Directory locateViaSocket(RmiServerDesc rmiServerDesc, int timeoutMillis)
            throws IOException, ClassNotFoundException {
        try (Socket socket = new Socket()) {
            // The timeout bounds the connect and, through SO_TIMEOUT, each blocking read of the
            // stub.
            socket.connect(new InetSocketAddress(rmiServerDesc.getHost(), rmiServerDesc.getPort()), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            // Proxy classes have generated names that no pattern can list, so any proxy class is
            // let through. Every other class goes to the pattern filter, whose final !* refuses
            // anything not named in it.
            in.setObjectInputFilter(info -> info.serialClass() != null && Proxy.isProxyClass(info.serialClass())
                    ? ObjectInputFilter.Status.ALLOWED : DIRECTORY_STUB_CLASSES.checkInput(info));
            Directory directory = (Directory) in.readObject();
            checkVersion(directory);
            return directory;
        }
    }

    /**
     * @return the service registered under <code>name</code> in the server's directory
     */
    public Remote getServer(String name) throws RemoteException {
        Directory directory;
        try {
            directory = locate();
        } catch (NotBoundException nbe) {
            // NotBoundException is turned into RemoteException so callers of getServer deal with
            // one exception type.
            throw new RemoteException(DIRECTORY_NAME + " is not bound at " + rmiServerDesc, nbe);
        }
        try {
            return directory.get(name);
        } catch (RemoteException re) {
            // Clearing the cache makes the next call look the directory up again; this caller
            // still gets the failure.
            cachedDirectory = null;
            throw re;
        }
    }

    /**
     * The server throws VersionMismatchException; RMI delivers it wrapped in a ServerException.
     */
    private static void checkVersion(Directory directory) throws RemoteException {
        try {
            directory.checkVersion(JChemVersionInfo.getVersion());
        } catch (ServerException se) {
            // Unwrapping lets callers catch VersionMismatchException directly, while any other
            // server exception is rethrown still wrapped.
            if (se.getCause() instanceof VersionMismatchException) {
                throw (VersionMismatchException) se.getCause();
            }
            throw se;
        }
    }
}
