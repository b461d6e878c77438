package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The JChem Server's service directory, bound as <code>jcc/Directory</code> in its RMI registry.
 */
public interface Directory extends Remote {

    /**
     * @return the service registered under <code>name</code> (e.g. <code>AdminServer</code>, <code>Tunnel</code>)
     */
    Remote get(String name) throws RemoteException;

    /**
     * @return the server's default language and country
     */
    String[] getLocale() throws RemoteException;

    /**
     * @throws VersionMismatchException if <code>jchemVersionInOracle</code> is not the server's JChem version
     */
    void checkVersion(String jchemVersionInOracle) throws RemoteException;

    /**
     * @return a description of the server's environment (JVM, JChem, JDBC driver, database)
     */
    String getEnvironment(UserInfo userInfo) throws RemoteException;
}
