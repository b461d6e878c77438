/*
 * Stand-in for the vendor's NodeServices (JChem library, not served by any registry): runs searches on a node's
 * share of a table and packages their results for the master.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The node side of distributed searches: a search is a JChemSearch on the node's cache of the table (see
 * {@link JChemSearch#setNodeCache}), run in the background with its hits handed out as they are found. A null
 * search is one the node does not know.
 */
public enum NodeServices {

    INSTANCE;

    public JChemSearch startSearchOnNodes(CurrentTargetCollection targetCollection,
                                          DistributedSearchParameters parameters) throws Exception {
        JChemSearch search = parameters.getIndexTable() == null ? new JChemSearch()
                : new JChemSearch(parameters.getIndexTable(), parameters.getIndexColumn());
        search.setStructureTable(targetCollection.getMetaData().getQualifiedCollectionName());
        search.setNodeCache(((CacheTargetCollection) targetCollection).getCache());
        search.setSearchOptions(parameters.getSearchOptions());
        if (parameters.getQuery() != null) {
            search.setQueryStructure(Molecule.parse(parameters.getQuery(), null, parameters.isQueryMode()));
        } else {
            search.setQueryFingerprint(parameters.getQueryFingerprint());
        }
        search.setFilterIDList(parameters.getFilterIds());
        search.setNumberOfProcessingThreads(parameters.getThreadCount());
        search.setOrder(0);
        search.setRunMode(2);
        search.run();
        return search;
    }

    /**
     * Waits until the search returns a hit not handed out yet or ends.
     *
     * @return the hits found since the last call, null for an unknown search
     */
    public AvailableHitsOnNode getAvailableNewHits(JChemSearch search) throws InterruptedException {
        return search == null ? null : search.getAvailableNewHits();
    }

    /**
     * Stops the search.
     */
    public void dispose(JChemSearch search) {
        stopSearch(search);
    }

    public boolean isRunning(JChemSearch search) {
        return search != null && search.isRunning();
    }

    /**
     * Waits until the search ends.
     *
     * @return its hits (cd_ids) and the error that ended it
     */
    public ResultOnNode getResults(JChemSearch search) throws InterruptedException {
        known(search).waitUntilSearchComplete();
        List<Integer> ids = new ArrayList<>();
        for (int id : search.getResults()) {
            ids.add(id);
        }
        return new ResultOnNode(ids, search.getException());
    }

    public void stopSearch(JChemSearch search) {
        if (search != null) {
            search.setRunning(false);
        }
    }

    /**
     * @param dataFieldNames not fetched (see JChemSearch.getHitsAsMolecules)
     */
    public HitDisplayResultOnNode getHitsAsMolecules(JChemSearch search, int[] ids,
                                                     HitColoringAndAlignmentOptions options,
                                                     List<String> dataFieldNames) throws Exception {
        Molecule[] mols = known(search).getHitsAsMolecules(ids, options, dataFieldNames, null);
        String[] structures = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            structures[i] = mols[i] == null ? null : mols[i].toFormat("sdf");
        }
        return new HitDisplayResultOnNode(structures);
    }

    private static JChemSearch known(JChemSearch search) {
        if (search == null) {
            throw new NoSuchElementException("No such search on this node");
        }
        return search;
    }
}
