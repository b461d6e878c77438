/*
 * Stand-in for the vendor's NodeSearch (JChem library, not served by any registry): the remote searches of a
 * search cloud node.
 */
package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The searches run on a node's caches, by the id the master gives them.
 */
public interface NodeSearch extends Remote {

    void startSearchOnNode(int id, DistributedSearchParameters searchParameters) throws RemoteException;

    AvailableHitsOnNode getAvailableNewHits(int id) throws RemoteException;

    void dispose(int id) throws RemoteException;

    boolean isRunning(int id) throws RemoteException;

    ResultOnNode getResults(int id) throws RemoteException;

    int getNumberOfProcessingThreads(int id) throws RemoteException;

    void setNumberOfProcessingThreads(int id, int threads) throws RemoteException;

    void stopSearch(int id) throws RemoteException;

    int getNextHit(int id) throws RemoteException;

    boolean hasMoreHits(int id) throws RemoteException;

    HitDisplayResultOnNode getHitsAsMolecules(int id, int[] idList, String options, List<String> dataFieldNames)
            throws RemoteException;

    int getScreenedCount(int id) throws RemoteException;

    int getScreenedCountUnique(int id) throws RemoteException;

    int getScreenedCountTotal(int id) throws RemoteException;

    long getScreeningTime(int id) throws RemoteException;

    long getSearchTime(int id) throws RemoteException;

    void waitUntilSearchComplete(int id) throws RemoteException;
}
