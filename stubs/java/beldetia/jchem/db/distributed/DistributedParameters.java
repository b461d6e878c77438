/*
 * Stand-in for the vendor's DistributedParameters (JChem library, not served by any registry): how the distributed
 * node engine works.
 */
package beldetia.jchem.db.distributed;

/**
 * Switches of the distributed node engine, set when the server starts distributed (all off otherwise).
 */
public enum DistributedParameters {

    INSTANCE;

    private volatile boolean loadCacheUsesConnectionOnNodes;

    private volatile boolean searchUseConnection;

    private volatile boolean indexingOnNodes;

    private volatile boolean indexingUseConnection;

    /**
     * Sets whether caches, searches and indexing go to the nodes. Stand-in: no effect (the stand-ins do not depend
     * on it).
     */
    public void setDistributed(boolean distributed) {
    }

    /**
     * @return whether the nodes load their caches over connections of their own
     */
    public boolean isLoadCacheUsesConnectionOnNodes() {
        return loadCacheUsesConnectionOnNodes;
    }

    public void setLoadCacheUsesConnectionOnNodes(boolean loadCacheUsesConnectionOnNodes) {
        this.loadCacheUsesConnectionOnNodes = loadCacheUsesConnectionOnNodes;
    }

    /**
     * @return whether the node caches get the means to connect (the stand-in's node searches read the caches only)
     */
    public boolean isSearchUseConnection() {
        return searchUseConnection;
    }

    public void setSearchUseConnection(boolean searchUseConnection) {
        this.searchUseConnection = searchUseConnection;
    }

    /**
     * @return whether the nodes compute the index rows
     */
    public boolean isIndexingOnNodes() {
        return indexingOnNodes;
    }

    public void setIndexingOnNodes(boolean indexingOnNodes) {
        this.indexingOnNodes = indexingOnNodes;
    }

    /**
     * @return whether the nodes insert the index rows over their own connections
     */
    public boolean isIndexingUseConnection() {
        return indexingUseConnection;
    }

    public void setIndexingUseConnection(boolean indexingUseConnection) {
        this.indexingUseConnection = indexingUseConnection;
    }
}
