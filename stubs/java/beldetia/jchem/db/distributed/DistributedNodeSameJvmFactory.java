/*
 * Stand-in for the vendor's DistributedNodeSameJvmFactory (JChem library, not served by any registry): the nodes
 * are simulated inside the server's own JVM.
 */
package beldetia.jchem.db.distributed;

/**
 * A fixed number of nodes in this JVM.
 */
public class DistributedNodeSameJvmFactory implements DistributedNodeFactory {

    private final int nodeCount;

    public DistributedNodeSameJvmFactory(int nodeCount) {
        this.nodeCount = nodeCount;
    }
}
