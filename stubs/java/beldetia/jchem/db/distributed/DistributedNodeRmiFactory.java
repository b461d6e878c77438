/*
 * Stand-in for the vendor's DistributedNodeRmiFactory (JChem library, not served by any registry): the nodes are
 * other JChem Servers, reached over RMI.
 */
package beldetia.jchem.db.distributed;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Nodes given by a node list loader (the search nodes of the node list file), asked for each time.
 */
public class DistributedNodeRmiFactory implements DistributedNodeFactory {

    private final Callable<List<? extends SearchNode>> nodeListLoader;

    public DistributedNodeRmiFactory(Callable<List<? extends SearchNode>> nodeListLoader) {
        this.nodeListLoader = nodeListLoader;
    }

    @Override
    public List<Node> getNodes() throws Exception {
        return toNodes(nodeListLoader.call());
    }

    /**
     * @throws SearchDistributionException if a node's services cannot be looked up
     */
    static List<Node> toNodes(List<? extends SearchNode> searchNodes) {
        List<Node> nodes = new ArrayList<>();
        for (SearchNode searchNode : searchNodes) {
            try {
                nodes.add(new Node(searchNode.getHostPort(), searchNode.getNodeCache(), searchNode.getNodeSearch()));
            } catch (RemoteException e) {
                throw new SearchDistributionException("Node " + searchNode.getHostPort() + " not reached", e);
            }
        }
        return nodes;
    }
}
