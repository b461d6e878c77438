/*
 * Stand-in for the vendor's DistributedNodeCache (JChem library, not served by any registry): the tables cached on
 * the nodes of the search cloud. Declared only: the distributed node engine is not part of this build.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.util.List;

/**
 * The node caches of tables.
 */
public enum DistributedNodeCache {

    INSTANCE;

    private volatile DistributedNodeFactory distributedNodeFactory;

    private volatile ConnectionHandlerFactory connectionHandlerFactory;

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
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }

    /**
     * Drops the table's caches on the nodes.
     */
    public void deleteDistributedNodes(DistributedTableInfo table) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }

    /**
     * Puts the caches of the tables cached on replaced nodes onto the nodes now in the list.
     */
    public void restartChangedNodes(UserInfo userInfo, List<? extends SearchNode> nodes) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
    }
}
