/*
 * Stand-in for the vendor's NodeCache (JChem library, not served by any registry): the remote structure
 * caches of a search cloud node.
 */
package beldetia.jchem.db.distributed.rmi;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The structure caches held by a node: each holds the rows of a table that the node's id acceptor accepts.
 */
public interface NodeCache extends Remote {

    /**
     * Loads the node's rows of the table over a connection of its own.
     *
     * @return false if a valid cache of the table exists already, true otherwise
     */
    boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo distributedTableInfo,
                                     ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo,
                                     String propTableName) throws RemoteException;

    /**
     * Makes an empty cache, which the master fills ({@link #refreshCacheOnNode}); searches on it use no connection.
     *
     * @return false if a valid cache of the table exists already, true otherwise
     */
    boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo distributedTableInfo,
                                              CachedTargetCollectionMetaData md) throws RemoteException;

    /**
     * Makes an empty cache, which the master fills; searches on it open a connection.
     *
     * @return false if a valid cache of the table exists already, true otherwise
     */
    boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo distributedTableInfo,
                                            CachedTargetCollectionMetaData md,
                                            ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo,
                                            String propTableName) throws RemoteException;

    /**
     * Adds, replaces and removes (by cd_id) rows of the table's cache.
     */
    void refreshCacheOnNode(DistributedTableInfo distributedTableInfo, List<StructureRecord> insertRecords,
                            List<StructureRecord> updateRecords, int[] deleteRecords) throws RemoteException;

    void deleteCacheOnNode(DistributedTableInfo distributedTableInfo) throws RemoteException;
}
