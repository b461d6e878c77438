/*
 * Stand-in for the vendor's DistributedParameters (JChem library, not served by any registry): how the distributed
 * node engine indexes; the switches are read here, the engine itself is not part of this build.
 */
package beldetia.jchem.db.distributed;

/**
 * Switches of distributed indexing, set when the server starts distributed (all off otherwise).
 */
public enum DistributedParameters {

    INSTANCE;

    private volatile boolean indexingOnNodes;

    private volatile boolean indexingUseConnection;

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
