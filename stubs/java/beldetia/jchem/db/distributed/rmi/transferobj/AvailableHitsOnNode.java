/*
 * Stand-in for the vendor's AvailableHitsOnNode (JChem library, not served by any registry): the hits a node's
 * search found since they were last asked for.
 */
package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;

/**
 * New hits (cd_ids, with their rowids and dissimilarities to the query) and whether the search still runs.
 */
public class AvailableHitsOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] hits;

    private final String[] rowids;

    private final float[] dissimilarities;

    private final boolean running;

    public AvailableHitsOnNode(int[] hits, String[] rowids, float[] dissimilarities, boolean running) {
        this.hits = hits;
        this.rowids = rowids;
        this.dissimilarities = dissimilarities;
        this.running = running;
    }

    public int[] getHits() {
        return hits;
    }

    public String[] getRowids() {
        return rowids;
    }

    public float[] getDissimilarities() {
        return dissimilarities;
    }

    public boolean isRunning() {
        return running;
    }
}
