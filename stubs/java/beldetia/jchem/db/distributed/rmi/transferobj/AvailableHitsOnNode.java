/*
 * Stand-in for the vendor's AvailableHitsOnNode (JChem library, not served by any registry): the hits a node's
 * search found since they were last asked for.
 */
package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;

/**
 * New hits (cd_ids) and whether the search still runs.
 */
public class AvailableHitsOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] hits;

    private final boolean running;

    public AvailableHitsOnNode(int[] hits, boolean running) {
        this.hits = hits;
        this.running = running;
    }

    public int[] getHits() {
        return hits;
    }

    public boolean isRunning() {
        return running;
    }
}
