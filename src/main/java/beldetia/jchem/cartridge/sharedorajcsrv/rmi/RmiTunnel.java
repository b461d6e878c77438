package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * General-purpose entry: credentials (<code>UserInfo</code>) and JChem structure-table operations
 * (<code>JcTableInfo</code>), and purging a user's connection pool.
 */
public interface RmiTunnel extends Remote {

    Object process(Object param) throws RemoteException;

    void purgeConnectionCache(String userName) throws RemoteException;
}
