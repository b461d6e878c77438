package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A server-side resource held for a caller (a scan, a reaction's products, an indexing operation): it can be
 * disposed of and tells its memory use and a description for the task lists.
 */
public interface Resource extends Remote {

    void dispose() throws RemoteException, Exception;

    Long getMemoryUsage() throws RemoteException, Exception;

    String getDescription() throws RemoteException, Exception;
}
