/*
 * Stand-in for the vendor's DistributedNodeCache (JChem library, not served by any registry): the tables cached on
 * the nodes of the search cloud.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The node caches of tables. Each request for a table's nodes has every node make its cache of the table unless it
 * holds a valid one (of the table's current validity timestamp): the nodes read their rows themselves
 * (DistributedParameters.isLoadCacheUsesConnectionOnNodes), or get empty caches and the rows this master reads.
 * Node failures are thrown as SearchDistributionException, naming the node.
 */
public enum DistributedNodeCache {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(DistributedNodeCache.class.getName());

    private volatile DistributedNodeFactory distributedNodeFactory;

    private volatile ConnectionHandlerFactory connectionHandlerFactory;

    /** The JChem property table of each table cached on the nodes. */
    private final Map<DistributedTableInfo, String> cachedTables = new ConcurrentHashMap<>();

    /**
     * Sets where the nodes come from.
     */
    public void setDistributedNodeFactory(DistributedNodeFactory distributedNodeFactory) {
        this.distributedNodeFactory = distributedNodeFactory;
    }

    /**
     * Sets how the nodes open database connections.
     */
    public void setConnectionHandlerFactory(ConnectionHandlerFactory connectionHandlerFactory) {
        this.connectionHandlerFactory = connectionHandlerFactory;
    }

    /**
     * @return the nodes caching the table, loading it on them if needed
     */
    public DistributedNodes getDistributedNodes(DistributedTableInfo table, UserInfo userInfo, String propertyTable) {
        List<DistributedNodeFactory.Node> nodes = nodes();
        load(table, nodes, userInfo, propertyTable);
        cachedTables.put(table, propertyTable);
        return new DistributedNodes(table, nodes);
    }

    /**
     * Drops the table's caches on the nodes.
     */
    public void deleteDistributedNodes(DistributedTableInfo table) {
        cachedTables.remove(table);
        for (DistributedNodeFactory.Node node : nodes()) {
            try {
                node.getCache().deleteCacheOnNode(table);
            } catch (Exception e) {
                throw new SearchDistributionException("Cache of " + table.getTableName() + " not deleted on node "
                        + node.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Loads the tables cached on the nodes onto the given nodes that do not hold them (nodes put into the list).
     */
    public void restartChangedNodes(UserInfo userInfo, List<? extends SearchNode> searchNodes) {
        List<DistributedNodeFactory.Node> nodes = DistributedNodeRmiFactory.toNodes(searchNodes);
        for (Map.Entry<DistributedTableInfo, String> table : cachedTables.entrySet()) {
            load(table.getKey(), nodes, userInfo, table.getValue());
        }
    }

    private List<DistributedNodeFactory.Node> nodes() {
        try {
            return distributedNodeFactory.getNodes();
        } catch (SearchDistributionException e) {
            throw e;
        } catch (Exception e) {
            throw new SearchDistributionException("Search nodes not listed: " + e.getMessage(), e);
        }
    }

    private void load(DistributedTableInfo table, List<DistributedNodeFactory.Node> nodes, UserInfo userInfo,
                      String propertyTable) {
        boolean nodesRead = DistributedParameters.INSTANCE.isLoadCacheUsesConnectionOnNodes();
        ConnectionHandler ch = null;
        DistributedNodeFactory.Node node = null;
        try {
            StructureCollectionMetaData scmd = null;
            List<StructureRecord> rows = null;
            if (!nodesRead) {
                ch = connectionHandlerFactory.createConnectionHandler(userInfo, propertyTable,
                        DistributedNodeCache.class, "loadCacheOnNodes-" + table.getTableName());
                scmd = PersistenceObjectFactory.createStructureCollectionMetaData(ch, table.isCartridgeMode(),
                        table.getTableName());
            }
            for (int i = 0; i < nodes.size(); i++) {
                node = nodes.get(i);
                NodeCache cache = node.getCache();
                IdAcceptor acceptor = new IdAcceptor(i, nodes.size());
                if (nodesRead) {
                    cache.createAndLoadCacheOnNode(acceptor, table, connectionHandlerFactory, userInfo, propertyTable);
                    continue;
                }
                CachedTargetCollectionMetaData md = new CachedTargetCollectionMetaData(scmd);
                boolean created = DistributedParameters.INSTANCE.isSearchUseConnection()
                        ? cache.createEmptyConnectedCacheOnNode(acceptor, table, md, connectionHandlerFactory,
                                userInfo, propertyTable)
                        : cache.createEmptyUnconnectedCacheOnNode(acceptor, table, md);
                if (created) {
                    if (rows == null) {
                        rows = CacheManager.INSTANCE.readStructureRecords(ch, table.getTableName(),
                                table.isCartridgeMode());
                    }
                    cache.refreshCacheOnNode(table, DistributedNodes.share(rows, acceptor),
                            new ArrayList<StructureRecord>(), new int[0]);
                }
            }
        } catch (Exception e) {
            throw new SearchDistributionException("Cache of " + table.getTableName() + " not loaded"
                    + (node == null ? "" : " on node " + node.getName()) + ": " + e.getMessage(), e);
        } finally {
            if (ch != null) {
                try {
                    connectionHandlerFactory.closeConnectionHandler(ch);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Connection not closed: " + e.getMessage());
                    }
                }
            }
        }
    }
}
