/*
 * Stand-in for the vendor's DistributedNodeSameJvmFactory (JChem library, not served by any registry): the nodes
 * are simulated inside the server's own JVM.
 */
package beldetia.jchem.db.distributed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fixed number of nodes in this JVM (SameJvmNode), made once.
 */
public class DistributedNodeSameJvmFactory implements DistributedNodeFactory {

    private final List<Node> nodes = new ArrayList<>();

    public DistributedNodeSameJvmFactory(int nodeCount) {
        for (int i = 0; i < nodeCount; i++) {
            SameJvmNode node = new SameJvmNode();
            nodes.add(new Node("same-JVM node " + (i + 1), node, node));
        }
    }

    @Override
    public List<Node> getNodes() {
        return Collections.unmodifiableList(nodes);
    }
}
