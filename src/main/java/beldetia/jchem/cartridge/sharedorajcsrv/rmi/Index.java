/*
 * Declares remote index maintenance calls. Truncation and deleteAllMolDesc return nothing, and
 * fetchIndexStats returns its statistics as a String. Create, rebuild and alter return an
 * IndexingTask. The long-operation calls that read progress, wait for a refresh and dispose are
 * all keyed by a long task id.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Index maintenance: create, rebuild, alter and truncate indexes, and follow long indexing operations.
 */
public interface Index extends Remote {

    void truncateIndex(IndexingInfo indexingInfo) throws RemoteException;

    void truncateUpdateLogTable(IndexingInfo indexingInfo) throws RemoteException;

    /**
     * These three calls return an IndexingTask rather than a finished result, unlike the truncate
     * calls above.
     */
    IndexingTask createIndex(IndexCreateInfo indexCreateInfo) throws RemoteException;

    IndexingTask rebuildIndex(IndexRebuildInfo indexRebuildInfo) throws RemoteException;

    IndexingTask alterIndex(AlterIndexInfo alterIndexInfo) throws RemoteException;

    String fetchIndexStats(FetchIndexStats fetchIndexStats) throws RemoteException;

    void deleteAllMolDesc(TableOpInfo indexingInfo) throws RemoteException;

    /**
     * The task id here is a primitive long, whereas Admin.killTask takes a boxed Long.
     */
    int getLongopStatusSofar(long taskId) throws RemoteException;

    boolean waitForProgressRefresh(long taskId) throws RemoteException;

    void disposeLongop(long taskId) throws RemoteException;
}
