/*
 * Stand-in for the vendor's IdAcceptor (JChem library, not served by any registry): which rows of a table a node
 * of the search cloud holds.
 */
package beldetia.jchem.base.storage.acceptor;

import java.io.Serializable;

/**
 * Accepts the cd_ids that fall to one of a number of nodes (cd_id modulo the node count).
 */
public class IdAcceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int nodeIndex;

    private final int nodeCount;

    /**
     * @param nodeIndex the node, from 0
     */
    public IdAcceptor(int nodeIndex, int nodeCount) {
        this.nodeIndex = nodeIndex;
        this.nodeCount = nodeCount;
    }

    public boolean isAccepted(long id) {
        return Math.floorMod(id, (long) nodeCount) == nodeIndex;
    }

    @Override
    public String toString() {
        return "IdAcceptor[" + nodeIndex + " of " + nodeCount + "]";
    }
}
