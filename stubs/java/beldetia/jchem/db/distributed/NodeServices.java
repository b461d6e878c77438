/*
 * Stand-in for the vendor's NodeServices (JChem library, not served by any registry): runs searches on a node's
 * share of a table and packages their results for the master.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.util.List;

/**
 * The node side of distributed searches.
 */
public enum NodeServices {

    INSTANCE;

    private static final String NOT_YET = "The distributed node engine is not part of this build";

    public JChemSearch startSearchOnNodes(CurrentTargetCollection targetCollection,
                                          DistributedSearchParameters parameters) throws Exception {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * @return the hits found since the last call, null for an unknown search
     */
    public AvailableHitsOnNode getAvailableNewHits(JChemSearch search) throws Exception {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void dispose(JChemSearch search) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public boolean isRunning(JChemSearch search) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public ResultOnNode getResults(JChemSearch search) throws Exception {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public void stopSearch(JChemSearch search) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public HitDisplayResultOnNode getHitsAsMolecules(JChemSearch search, int[] ids,
                                                     HitColoringAndAlignmentOptions options,
                                                     List<String> dataFieldNames) throws Exception {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
