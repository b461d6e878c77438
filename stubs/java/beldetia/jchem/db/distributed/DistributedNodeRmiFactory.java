/*
 * Stand-in for the vendor's DistributedNodeRmiFactory (JChem library, not served by any registry): the nodes are
 * other JChem Servers, reached over RMI.
 */
package beldetia.jchem.db.distributed;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Nodes given by a node list loader (the search nodes of the node list file).
 */
public class DistributedNodeRmiFactory implements DistributedNodeFactory {

    private final Callable<List<? extends SearchNode>> nodeListLoader;

    public DistributedNodeRmiFactory(Callable<List<? extends SearchNode>> nodeListLoader) {
        this.nodeListLoader = nodeListLoader;
    }
}
