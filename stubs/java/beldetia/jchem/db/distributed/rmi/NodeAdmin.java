/*
 * Stand-in for the vendor's NodeAdmin (JChem library, not served by any registry): the remote administration
 * of a search cloud node.
 */
package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Administration of a node: licence, credentials, connection pools, memory and threads.
 */
public interface NodeAdmin extends Remote {

    void setLicense(String license) throws RemoteException;

    /**
     * Purges the connection pool of a user (null: of every user).
     */
    void purgeCache(String userName, boolean all) throws RemoteException;

    void setUserPassword(String login, String password) throws RemoteException;

    void removeUserPassword() throws RemoteException;

    GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException;

    String threadDump() throws RemoteException;

    /**
     * @return the number of indexing threads the node runs for one indexing call
     */
    int getIndexingThreadsPerCall() throws RemoteException;
}
