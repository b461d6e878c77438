/*
 * Stand-in for the vendor's node of a search cloud simulated in the server's own JVM (JChem library, not served by
 * any registry): the cache and search services of one node, called directly.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node in this JVM: a cache of its share of each table it is given, and searches on them (see NodeServices).
 * Its caches are not kept in the CachePool, which the nodes share with the server. Errors are thrown as
 * RemoteException, as a node's over RMI are.
 */
class SameJvmNode implements NodeCache, NodeSearch {

    private final Map<DistributedTableInfo, TargetCollectionAndCacheWrapper> caches = new ConcurrentHashMap<>();

    private final Map<Integer, JChemSearch> searches = new ConcurrentHashMap<>();

    @Override
    public boolean createAndLoadCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo table,
                                            ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo,
                                            String propTableName) throws RemoteException {
        try {
            ConnectionHandler ch = connectionHandlerFactory.createConnectionHandler(userInfo, propTableName,
                    SameJvmNode.class, "createCacheOnNode-" + table.getTableName());
            try {
                CachedTargetCollectionMetaData md = new CachedTargetCollectionMetaData(
                        PersistenceObjectFactory.createStructureCollectionMetaData(ch, table.isCartridgeMode(),
                                table.getTableName()));
                return create(idAcceptor, table, md, ch);
            } finally {
                connectionHandlerFactory.closeConnectionHandler(ch);
            }
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public boolean createEmptyUnconnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo table,
                                                     CachedTargetCollectionMetaData md) throws RemoteException {
        try {
            return create(idAcceptor, table, md, null);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public boolean createEmptyConnectedCacheOnNode(IdAcceptor idAcceptor, DistributedTableInfo table,
                                                   CachedTargetCollectionMetaData md,
                                                   ConnectionHandlerFactory connectionHandlerFactory,
                                                   UserInfo userInfo, String propTableName) throws RemoteException {
        return createEmptyUnconnectedCacheOnNode(idAcceptor, table, md);
    }

    /**
     * Makes the table's cache unless a valid one exists; loads it over the connection, if one is given.
     */
    private boolean create(IdAcceptor idAcceptor, DistributedTableInfo table, CachedTargetCollectionMetaData md,
                           ConnectionHandler ch) throws Exception {
        TargetCollectionAndCacheWrapper cached = caches.get(table);
        if (cached != null && PersistenceSupport.checkTimeStamp(
                cached.getTargetCollection().getMetaData().getValidityTimestamp(), md.getValidityTimestamp())) {
            return false;
        }
        md.setIdAcceptor(idAcceptor);
        JChemCache cache = new JChemCache(table.getTableName(), table.isCartridgeMode(), idAcceptor,
                md.getProperties(), false);
        if (ch != null) {
            cache.loadCache(ch);
        }
        cache.setReadOnly(true);
        caches.put(table, new TargetCollectionAndCacheWrapper(new CacheTargetCollection(ch, md, cache), cache));
        return true;
    }

    @Override
    public void refreshCacheOnNode(DistributedTableInfo table, List<StructureRecord> insertRecords,
                                   List<StructureRecord> updateRecords, int[] deleteRecords) throws RemoteException {
        TargetCollectionAndCacheWrapper cached = caches.get(table);
        if (cached == null) {
            throw new RemoteException("Cache was not loaded: " + table);
        }
        cached.getCache().editStructureRecords(insertRecords, updateRecords, deleteRecords);
    }

    @Override
    public void deleteCacheOnNode(DistributedTableInfo table) {
        caches.remove(table);
    }

    @Override
    public void startSearchOnNode(int id, DistributedSearchParameters parameters) throws RemoteException {
        DistributedTableInfo table = new DistributedTableInfo(parameters.getTableName(), parameters.getIndexTable(),
                parameters.getIndexColumn());
        TargetCollectionAndCacheWrapper cached = caches.get(table);
        if (cached == null) {
            throw new RemoteException("Cache was not loaded: " + table);
        }
        try {
            searches.put(id, NodeServices.INSTANCE.startSearchOnNodes(cached.getTargetCollection(), parameters));
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public AvailableHitsOnNode getAvailableNewHits(int id) throws RemoteException {
        try {
            return NodeServices.INSTANCE.getAvailableNewHits(search(id));
        } catch (InterruptedException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public void dispose(int id) {
        NodeServices.INSTANCE.dispose(searches.remove(id));
    }

    @Override
    public boolean isRunning(int id) {
        return NodeServices.INSTANCE.isRunning(searches.get(id));
    }

    @Override
    public ResultOnNode getResults(int id) throws RemoteException {
        try {
            return NodeServices.INSTANCE.getResults(search(id));
        } catch (InterruptedException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public int getNumberOfProcessingThreads(int id) throws RemoteException {
        return search(id).getNumberOfProcessingThreads();
    }

    @Override
    public void setNumberOfProcessingThreads(int id, int threads) throws RemoteException {
        search(id).setNumberOfProcessingThreads(threads);
    }

    @Override
    public void stopSearch(int id) {
        NodeServices.INSTANCE.stopSearch(searches.get(id));
    }

    @Override
    public int getNextHit(int id) throws RemoteException {
        return search(id).getNextHit();
    }

    @Override
    public boolean hasMoreHits(int id) throws RemoteException {
        try {
            return search(id).hasMoreHits();
        } catch (InterruptedException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public HitDisplayResultOnNode getHitsAsMolecules(int id, int[] idList, String options,
                                                     List<String> dataFieldNames) throws RemoteException {
        try {
            HitColoringAndAlignmentOptions hcao = new HitColoringAndAlignmentOptions();
            HitColoringAndAlignmentOptions.setOptions(hcao, options);
            return NodeServices.INSTANCE.getHitsAsMolecules(search(id), idList, hcao, dataFieldNames);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    @Override
    public int getScreenedCount(int id) throws RemoteException {
        return search(id).getScreenedCount();
    }

    @Override
    public int getScreenedCountUnique(int id) throws RemoteException {
        return search(id).getScreenedCountUnique();
    }

    @Override
    public int getScreenedCountTotal(int id) throws RemoteException {
        return search(id).getScreenedCountTotal();
    }

    @Override
    public long getScreeningTime(int id) throws RemoteException {
        return search(id).getScreeningTime();
    }

    @Override
    public long getSearchTime(int id) throws RemoteException {
        return search(id).getSearchTime();
    }

    @Override
    public void waitUntilSearchComplete(int id) throws RemoteException {
        try {
            search(id).waitUntilSearchComplete();
        } catch (InterruptedException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    private JChemSearch search(int id) throws RemoteException {
        JChemSearch search = searches.get(id);
        if (search == null) {
            throw new RemoteException("No search " + id + " on this node");
        }
        return search;
    }
}
