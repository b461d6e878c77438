/*
 * Stand-in for the vendor's JChemSearch (JChem library, not served by any registry): structure search over a JChem
 * structure table or a cartridge index table, reading the rows in plain JDBC or from the structure cache, screening
 * them by their fingerprint words and matching them with the chemistry stand-in (MolSearch).
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearch;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;

/**
 * Searches the rows of a structure table (see UpdateHandler, RowDataCreator): those of its structure cache if the
 * table is cached (CacheManager), else those read over the connection handler's connection. The table's settings
 * are its properties in the handler's JChem property table (under its name, else under its name without schema).
 * The rowid of a hit is that of the row of a JChem table, or the {@code rid} column of an index table (a search
 * made with the indexed table and column).
 * <p>
 * Rows without a structure are never returned. The others are first screened by their fingerprint words where they
 * are stored: the query's fingerprint is made as the table's settings say (see StructureRecordMaker), and in
 * substructure and duplicate search every bit of it must be set in the row's, in superstructure search every bit of
 * the row's in it (SMARTS queries are not screened). The rows that pass are matched with MolSearch (their match count
 * is compared with the match count range, if one is set). In similarity search the dissimilarity (1 - Tanimoto of
 * the fingerprint words, or of the query fingerprint given) is compared with the threshold instead. A row is returned
 * if it is a hit (or, when non-hits are asked for, if it is not), is in the filter id list and in the result of the
 * filter query (cd_ids, its first column), and satisfies the Chemical Terms filter; the search stops after the
 * maximal number of results.
 * <p>
 * Orders: 0 as found, 1 by cd_id, 2 (the default) by cd_id or, in similarity search, by similarity. Run modes: 0
 * (the default) {@link #run()} returns when the search is complete; 1 the search runs in the background; 2 so too,
 * the hits being available as they are found ({@link #getAvailableExtraInformation}), in the order found.
 * {@code setRunning(false)} stops the search.
 * <p>
 * A search made with the nodes of the search cloud (DistributedNodes) runs on the nodes' caches, each holding a
 * share of the table's rows: the nodes' hits are gathered as they are found and ordered as above; the filter query
 * is run here and its cd_ids sent on. A node's search runs on its cache ({@link #setNodeCache}) and uses no
 * connection.
 */
public class JChemSearch {

    private static final Logger logger = Logger.getLogger(JChemSearch.class.getName());

    private static final int PROGRESSIVE = 2;

    /** A returned row and its dissimilarity to the query (similarity search). */
    private static final class Hit {

        private final StructureRecord row;

        private final float dissimilarity;

        Hit(StructureRecord row, float dissimilarity) {
            this.row = row;
            this.dissimilarity = dissimilarity;
        }
    }

    private static final AtomicInteger NEXT_NODE_SEARCH_ID = new AtomicInteger();

    /** The search of a local search (Search) or of a search on the nodes (DistributedSearch). */
    private interface Task extends Callable<Object> {

        @Override
        Object call();
    }

    private final boolean indexTable;

    private DistributedNodes distributedNodes;

    private JChemCache nodeCache;

    private final AtomicInteger nodesScreenedCountUnique = new AtomicInteger();

    private String structureTable;

    private JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);

    private ConnectionHandler connectionHandler;

    private Molecule queryStructure;

    private int[] queryFingerprint;

    private int[] filterIds;

    private int threadCount = 1;

    private int order = 2;

    private int runMode;

    private boolean infoToStdError;

    private volatile boolean running;

    private boolean complete = true;

    private volatile Throwable exception;

    private final List<Hit> hits = new ArrayList<>();

    private int handedOut;

    private volatile List<StructureRecord> rows;

    private volatile Standardizer standardizer;

    private final AtomicInteger screenedCount = new AtomicInteger();

    private final AtomicLong screeningNanos = new AtomicLong();

    private long searchTime;

    private int screenedCountTotal;

    private final Set<Long> screenedIds = ConcurrentHashMap.newKeySet();

    /**
     * A search of a JChem structure table.
     */
    public JChemSearch() {
        this.indexTable = false;
    }

    /**
     * A search of the index table of a structure column (the indexed table and column are not read).
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        this.indexTable = true;
    }

    /**
     * A search of a JChem structure table on the nodes that cache it.
     */
    public JChemSearch(DistributedNodes distributedNodes) {
        this.indexTable = false;
        this.distributedNodes = distributedNodes;
    }

    /**
     * A search of an index table on the nodes that cache it (the indexed table and column are not read).
     */
    public JChemSearch(DistributedNodes distributedNodes, String indexedTable, String indexedColumn) {
        this.indexTable = true;
        this.distributedNodes = distributedNodes;
    }

    /**
     * Stand-in for the node engine: the search runs on the rows of a node's cache, with the table properties it
     * holds.
     */
    public void setNodeCache(JChemCache nodeCache) {
        this.nodeCache = nodeCache;
    }

    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    public void setSearchOptions(JChemSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void setQueryStructure(Molecule queryStructure) {
        this.queryStructure = queryStructure;
        this.queryFingerprint = null;
    }

    /**
     * @param queryStructure the query as text (SMILES, molfile, ...)
     */
    public void setQueryStructure(String queryStructure) throws MolFormatException {
        setQueryStructure(Molecule.parse(queryStructure, null, false));
    }

    /**
     * The query of a similarity search given as fingerprint words, compared with those of the rows.
     */
    public void setQueryFingerprint(int[] queryFingerprint) {
        this.queryStructure = null;
        this.queryFingerprint = queryFingerprint;
    }

    /**
     * Limits the search to the rows of these cd_ids; null: no limit.
     */
    public void setFilterIDList(int[] filterIds) {
        this.filterIds = filterIds == null ? null : Arrays.stream(filterIds).sorted().toArray();
    }

    public void setNumberOfProcessingThreads(int threadCount) {
        this.threadCount = Math.max(1, threadCount);
    }

    public int getNumberOfProcessingThreads() {
        return threadCount;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public int getRunMode() {
        return runMode;
    }

    /**
     * Whether a line on each search is written to standard error.
     */
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    /**
     * false stops the search.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Runs the search (see the run modes). Errors in reading the table and the settings are thrown; errors while
     * searching end the search and are kept ({@link #getException()}).
     */
    public void run() throws SQLException, DatabaseSearchException {
        synchronized (this) {
            hits.clear();
            handedOut = 0;
            exception = null;
            complete = false;
            running = true;
        }
        screenedCount.set(0);
        screeningNanos.set(0);
        Task search;
        try {
            search = distributedNodes != null ? new DistributedSearch() : new Search();
        } catch (SQLException | DatabaseSearchException | RuntimeException e) {
            finish(0);
            throw e;
        }
        if (runMode == 0) {
            search.call();
        } else {
            WorkUnitManager.getInstance().submit(search);
        }
    }

    /**
     * @return whether a search runs
     */
    public synchronized boolean isRunning() {
        return !complete;
    }

    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        while (!complete) {
            wait();
        }
    }

    /**
     * @return the error that ended the last search, or null
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * @return the duration of the last search (ms)
     */
    public synchronized long getSearchTime() {
        return searchTime;
    }

    /**
     * @return the time the last search spent in screening (ms)
     */
    public long getScreeningTime() {
        return screeningNanos.get() / 1000000;
    }

    /**
     * @return the number of rows of the last search that passed screening
     */
    public int getScreenedCount() {
        return screenedCount.get();
    }

    /**
     * @return the number of distinct rows that passed screening in the searches run so far (on nodes: the sum of
     *     the nodes' counts for each search)
     */
    public int getScreenedCountUnique() {
        return screenedIds.size() + nodesScreenedCountUnique.get();
    }

    /**
     * @return the number of rows that passed screening in the searches run so far, each search counted
     */
    public synchronized int getScreenedCountTotal() {
        return screenedCountTotal;
    }

    /**
     * @return the cd_ids of the returned rows
     */
    public synchronized int[] getResults() {
        return hits.stream().mapToInt(h -> (int) h.row.getId()).toArray();
    }

    public synchronized int getResultCount() {
        return hits.size();
    }

    /**
     * @return the rowids of all returned rows (UTF-8 bytes)
     */
    public synchronized List<byte[]> getExtraInformation() {
        List<byte[]> info = new ArrayList<>();
        for (Hit hit : hits) {
            info.add(ByteArrayConverterUtil.convertToByteArray(hit.row.getRowid()));
        }
        return info;
    }

    /**
     * Waits until a row not handed out yet is returned or the search is complete.
     */
    private synchronized void waitForHit() throws InterruptedException {
        while (handedOut == hits.size() && !complete) {
            wait();
        }
    }

    /**
     * Adds a returned row and wakes those waiting for one; once the maximal number of results is reached, stops the
     * search instead.
     *
     * @param limited whether the maximal number of results is checked here (else the hits are cut once ordered)
     */
    private synchronized void addHit(Hit hit, boolean limited) {
        int max = searchOptions.getMaxResultCount();
        if (limited && max > 0 && hits.size() >= max) {
            running = false;
            return;
        }
        hits.add(hit);
        notifyAll();
    }

    /**
     * Orders the hits by cd_id or, in a similarity search ordered by similarity (order 2), by dissimilarity, then
     * by cd_id.
     */
    private synchronized void sortHits(boolean similarity) {
        Comparator<Hit> byId = Comparator.comparingLong(h -> h.row.getId());
        hits.sort(order == 2 && similarity
                ? Comparator.<Hit>comparingDouble(h -> h.dissimilarity).thenComparing(byId) : byId);
    }

    /**
     * Waits until a row not handed out yet is returned or the search is complete.
     *
     * @return the rowids (UTF-8 bytes) of at most that many rows not handed out yet; none when the search is
     *     complete and all have been handed out
     */
    public synchronized List<byte[]> getAvailableExtraInformation(int max) throws InterruptedException {
        waitForHit();
        List<byte[]> info = new ArrayList<>();
        for (; handedOut < hits.size() && info.size() < max; handedOut++) {
            info.add(ByteArrayConverterUtil.convertToByteArray(hits.get(handedOut).row.getRowid()));
        }
        return info;
    }

    /**
     * Waits until a row not handed out yet is returned or the search is complete.
     *
     * @return whether a row not handed out yet is returned (see {@link #getNextHit()})
     */
    public synchronized boolean hasMoreHits() throws InterruptedException {
        waitForHit();
        return handedOut < hits.size();
    }

    /**
     * Stand-in for the node engine: waits as {@link #hasMoreHits()} does, then hands out every returned row not
     * handed out yet.
     *
     * @return their cd_ids, rowids and dissimilarities, and whether the search still runs
     */
    public synchronized AvailableHitsOnNode getAvailableNewHits() throws InterruptedException {
        waitForHit();
        int n = hits.size() - handedOut;
        int[] ids = new int[n];
        String[] rowids = new String[n];
        float[] dissimilarities = new float[n];
        for (int i = 0; i < n; i++, handedOut++) {
            Hit hit = hits.get(handedOut);
            ids[i] = (int) hit.row.getId();
            rowids[i] = hit.row.getRowid();
            dissimilarities[i] = hit.dissimilarity;
        }
        return new AvailableHitsOnNode(ids, rowids, dissimilarities, !complete);
    }

    /**
     * Hands out the next returned row (call {@link #hasMoreHits()} first).
     *
     * @return its cd_id
     */
    public synchronized int getNextHit() {
        return (int) hits.get(handedOut++).row.getId();
    }

    /**
     * The structures of rows of the table, as the last search read them (the rows are read if no search was run).
     * With hit colouring, the target atoms that the query matches in substructure or duplicate search are named in
     * the properties {@code hitAtoms} (atom numbers from 1) and {@code hitColor} ({@code #rrggbb}); the structures
     * are standardized as the table's rows are (or aromatized) and have 2D coordinates.
     *
     * @param dataFieldNames data fields to fetch with the structures; the stand-in fetches none (callers give null)
     * @param dataFieldValues receives the data field values; not filled
     * @return a structure for each cd_id, null for a cd_id without a structure
     */
    public Molecule[] getHitsAsMolecules(int[] cdIds, HitColoringAndAlignmentOptions options,
                                         List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws SQLException, DatabaseSearchException, MolFormatException {
        if (rows == null) {
            new Search();
        }
        Map<Long, StructureRecord> byId = new HashMap<>();
        for (StructureRecord row : rows) {
            byId.put(row.getId(), row);
        }
        int type = searchOptions.getSearchType();
        Molecule query = null;
        if (options.isColoringEnabled() && queryStructure != null && queryStructure.getAtomCount() > 0
                && (type == SearchConstants.SUBSTRUCTURE || type == SearchConstants.DUPLICATE)) {
            query = prepare(queryStructure.clone());
        }
        Molecule[] mols = new Molecule[cdIds.length];
        for (int i = 0; i < cdIds.length; i++) {
            StructureRecord row = byId.get((long) cdIds[i]);
            if (row == null || row.getStructure() == null || row.getStructure().isEmpty()) {
                continue;
            }
            Molecule mol = prepare(parseRow(row));
            int[] match = query == null ? null : query.getFirstMatch(mol, searchOptions.isStereoSearch());
            if (match != null) {
                StringBuilder atoms = new StringBuilder();
                for (int atom : match) {
                    atoms.append(atoms.length() > 0 ? "," : "").append(atom + 1);
                }
                mol.setProperty("hitAtoms", atoms.toString());
                mol.setProperty("hitColor", String.format("#%06x", options.getHitColor().getRGB() & 0xffffff));
            }
            mol.clean();
            mols[i] = mol;
        }
        return mols;
    }

    private Molecule prepare(Molecule mol) {
        if (standardizer != null) {
            standardizer.standardize(mol);
        } else {
            mol.aromatize();
        }
        return mol;
    }

    private void finish(long start) {
        synchronized (this) {
            searchTime = start == 0 ? 0 : System.currentTimeMillis() - start;
            screenedCountTotal += screenedCount.get();
            complete = true;
            notifyAll();
        }
        if (infoToStdError) {
            System.err.println("JChemSearch " + structureTable + ": " + getResultCount() + " hit(s), "
                    + getScreenedCount() + " row(s) screened in, " + searchTime + " ms"
                    + (exception == null ? "" : ", " + exception));
        }
    }

    private Set<Long> readFilterQuery() throws SQLException {
        String sql = searchOptions.getFilterQuery();
        if (sql == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        try (Statement stmt = connectionHandler.getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }
        return ids;
    }

    /**
     * A search on the nodes: started on each, their hits gathered as they come (a thread for each node), then
     * ordered and cut to the maximal number of results; the nodes' searches are disposed of at the end.
     */
    private final class DistributedSearch implements Task {

        private final boolean sorted = order != 0 && runMode != PROGRESSIVE;

        private final DistributedSearchParameters parameters;

        DistributedSearch() throws SQLException, DatabaseSearchException {
            int[] ids = filterIds;
            Set<Long> queried = readFilterQuery();
            if (queried != null) {
                ids = queried.stream().mapToInt(Long::intValue)
                        .filter(id -> filterIds == null || Arrays.binarySearch(filterIds, id) >= 0).toArray();
            }
            boolean queryMode = queryStructure != null && queryStructure.getContainer() instanceof IQueryAtomContainer;
            String query;
            try {
                query = queryStructure == null ? null : queryStructure.toFormat(queryMode ? "smarts"
                        : String.valueOf(queryStructure.getInputFormat()).matches("mol|sdf") ? "mol" : "smiles");
            } catch (IOException e) {
                throw new DatabaseSearchException(e);
            }
            parameters = new DistributedSearchParameters(distributedNodes.getTableInfo(), searchOptions, query,
                    queryMode, queryFingerprint, ids, threadCount);
        }

        @Override
        public Object call() {
            long start = System.currentTimeMillis();
            List<NodeSearch> nodes = new ArrayList<>();
            List<Integer> ids = new ArrayList<>();
            try {
                for (NodeSearch node : distributedNodes.getNodeSearches()) {
                    int id = NEXT_NODE_SEARCH_ID.incrementAndGet();
                    node.startSearchOnNode(id, parameters);
                    nodes.add(node);
                    ids.add(id);
                }
                List<Future<Object>> gatherers = new ArrayList<>();
                for (int i = 1; i < nodes.size(); i++) {
                    NodeSearch node = nodes.get(i);
                    int id = ids.get(i);
                    gatherers.add(WorkUnitManager.getInstance().submit(() -> gather(node, id)));
                }
                if (!nodes.isEmpty()) {
                    gather(nodes.get(0), ids.get(0));
                }
                for (Future<Object> gatherer : gatherers) {
                    gatherer.get();
                }
                if (sorted) {
                    int max = searchOptions.getMaxResultCount();
                    synchronized (JChemSearch.this) {
                        sortHits(searchOptions.getSearchType() == SearchConstants.SIMILARITY);
                        if (max > 0 && hits.size() > max) {
                            hits.subList(max, hits.size()).clear();
                        }
                    }
                }
            } catch (ExecutionException e) {
                exception = e.getCause();
            } catch (Exception | Error e) {
                exception = e;
            } finally {
                for (int i = 0; i < nodes.size(); i++) {
                    try {
                        nodes.get(i).dispose(ids.get(i));
                    } catch (RemoteException e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("Search " + ids.get(i) + " not disposed of on its node: " + e.getMessage());
                        }
                    }
                }
                finish(start);
            }
            return null;
        }

        /**
         * Takes the hits of a node's search until it ends (stopping it when this search is stopped), then its
         * error and counts.
         */
        private Object gather(NodeSearch node, int id) throws RemoteException {
            boolean stopped = false;
            AvailableHitsOnNode available;
            do {
                available = node.getAvailableNewHits(id);
                for (int i = 0; i < available.getHits().length; i++) {
                    add(available, i);
                }
                if (!running && !stopped) {
                    node.stopSearch(id);
                    stopped = true;
                }
            } while (available.isRunning());
            ResultOnNode result = node.getResults(id);
            if (result.getException() != null) {
                exception = result.getException();
            }
            screenedCount.addAndGet(node.getScreenedCount(id));
            nodesScreenedCountUnique.addAndGet(node.getScreenedCountUnique(id));
            screeningNanos.addAndGet(node.getScreeningTime(id) * 1000000);
            return null;
        }

        private void add(AvailableHitsOnNode available, int i) {
            StructureRecord row = new StructureRecordImpl();
            row.setId(available.getHits()[i]);
            row.setRowid(available.getRowids()[i]);
            addHit(new Hit(row, available.getDissimilarities()[i]), !sorted);
        }
    }

    /**
     * One search: the rows and settings read when it is made, then the rows tested by the threads.
     */
    private final class Search implements Task {

        private final int type = searchOptions.getSearchType();

        private final boolean similarity = type == SearchConstants.SIMILARITY;

        private final int[] queryFp;

        private final Set<Long> filterQueryIds;

        private final ChemJEP<MolContext> chemTermsFilter;

        private final String standardizerConfig;

        private final AtomicInteger next = new AtomicInteger();

        Search() throws SQLException, DatabaseSearchException {
            DatabaseProperties dbProps = new DatabaseProperties(connectionHandler, indexTable);
            Map<String, String> props = nodeCache != null ? nodeCache.getTableProperties()
                    : dbProps.getTableProperties(structureTable);
            if (props.get("tableType") == null && structureTable.indexOf('.') > 0) {
                props = dbProps.getTableProperties(structureTable.substring(structureTable.lastIndexOf('.') + 1));
            }
            if (props.get("tableType") == null) {
                throw new DatabaseSearchException(new SQLException("Not a structure table: " + structureTable));
            }
            standardizerConfig = props.get("standardizerConfig");
            standardizer = UpdateHandlerMetaData.createStandardizer(standardizerConfig);
            try {
                Molecule fpQuery = queryStructure == null ? null : asStructure(queryStructure);
                if (fpQuery == null) {
                    queryFp = similarity ? queryFingerprint : null;
                } else {
                    queryFp = new StructureRecordMaker(props, structureTable, !indexTable, true, false)
                            .make(fpQuery, null).getStructureRecord().getFingerPrints();
                }
                String ctFilter = searchOptions.getChemTermsFilter();
                chemTermsFilter = ctFilter == null ? null : new Evaluator().compile(ctFilter, MolContext.class);
            } catch (Exception e) {
                throw new DatabaseSearchException(e);
            }
            if (similarity && queryFp == null) {
                throw new DatabaseSearchException(new IllegalArgumentException(
                        "Similarity search needs a structure (not a SMARTS query) or a fingerprint"));
            }
            filterQueryIds = readFilterQuery();
            JChemCache cache = nodeCache != null ? nodeCache
                    : CacheManager.INSTANCE.findCache(connectionHandler, structureTable, indexTable);
            rows = cache != null ? cache.getStructureRecords()
                    : CacheManager.INSTANCE.readStructureRecords(connectionHandler, structureTable, indexTable);
        }

        @Override
        public Object call() {
            long start = System.currentTimeMillis();
            try {
                List<Future<Object>> workers = new ArrayList<>();
                for (int i = 1; i < threadCount; i++) {
                    workers.add(WorkUnitManager.getInstance().submit(this::work));
                }
                work();
                for (Future<Object> worker : workers) {
                    worker.get();
                }
                if (order != 0 && runMode != PROGRESSIVE) {
                    sortHits(similarity);
                }
            } catch (ExecutionException e) {
                exception = e.getCause();
            } catch (Exception | Error e) {
                exception = e;
            } finally {
                finish(start);
            }
            if (exception != null && logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Search of " + structureTable + " failed", exception);
            }
            return null;
        }

        /**
         * Tests rows until none is left or the search is stopped.
         */
        private Object work() throws Exception {
            MolSearch molSearch = new MolSearch();
            molSearch.setSearchOptions(searchOptions);
            molSearch.setStandardizer(UpdateHandlerMetaData.createStandardizer(standardizerConfig));
            molSearch.setQuery(queryStructure);
            try {
                for (int i = next.getAndIncrement(); running && i < rows.size(); i = next.getAndIncrement()) {
                    Hit hit = test(rows.get(i), molSearch);
                    if (hit != null) {
                        addHit(hit, true);
                    }
                }
            } catch (Exception e) {
                running = false;
                throw e;
            }
            return null;
        }

        /**
         * @return the row as returned, null if it is not returned
         */
        private Hit test(StructureRecord row, MolSearch molSearch) throws Exception {
            String smiles = row.getStructure();
            if (filterIds != null && Arrays.binarySearch(filterIds, (int) row.getId()) < 0
                    || filterQueryIds != null && !filterQueryIds.contains(row.getId())
                    || smiles == null || smiles.isEmpty()) {
                return null;
            }
            long screeningStart = System.nanoTime();
            int[] rowFp = row.getFingerPrints();
            float dissimilarity = similarity ? dissimilarity(queryFp, rowFp) : 0;
            boolean passed = similarity ? isWithinThreshold(dissimilarity)
                    : queryFp == null || rowFp == null || rowFp.length == 0
                    || (type == SearchConstants.SUPERSTRUCTURE ? BinaryDataUtil.containsAllBits(queryFp, rowFp)
                            : BinaryDataUtil.containsAllBits(rowFp, queryFp));
            screeningNanos.addAndGet(System.nanoTime() - screeningStart);
            if (passed) {
                screenedCount.incrementAndGet();
                screenedIds.add(row.getId());
            }
            Molecule target = null;
            boolean hit = passed;
            if (!similarity) {
                if (passed) {
                    target = parseRow(row);
                    molSearch.setTarget(target);
                }
                MatchCountOptions matchCount = searchOptions.getMatchCountOptions();
                hit = matchCount != null ? matchCount.isMatching(passed ? molSearch.getMatchCount() : 0)
                        : passed && molSearch.isMatching();
            }
            if (hit == searchOptions.isReturnsNonHits()) {
                return null;
            }
            if (chemTermsFilter != null) {
                Object value = chemTermsFilter.evaluate(new MolContext(
                        target != null ? target : parseRow(row)));
                if (!(value instanceof Boolean ? (Boolean) value : ((Number) value).doubleValue() != 0)) {
                    return null;
                }
            }
            return new Hit(row, dissimilarity);
        }

        /**
         * Whether a dissimilarity makes a hit: below the threshold, or at it when the rows at the threshold are
         * returned (the threshold is not excluded from the result, whether hits or non-hits are returned).
         */
        private boolean isWithinThreshold(float dissimilarity) {
            float threshold = searchOptions.getDissimilarityThreshold();
            return dissimilarity < threshold || dissimilarity == threshold
                    && searchOptions.isDissimilarityThresholdExcluded() == searchOptions.isReturnsNonHits();
        }
    }

    /**
     * The structure of a row: its cd_smiles, read as SMARTS if its flags say so.
     */
    private static Molecule parseRow(StructureRecord row) throws MolFormatException {
        return Molecule.parse(row.getStructure(), null, (row.getFlags() & UpdateHandler.RowData.FLAG_CXSMARTS) != 0);
    }

    /**
     * @return a copy of the query to make its fingerprint from; for a SMARTS query, its text read as SMILES if the
     *     query matches all of that structure (whose paths its hits then have), else null
     */
    private static Molecule asStructure(Molecule query) {
        if (!(query.getContainer() instanceof IQueryAtomContainer)) {
            return query.clone();
        }
        try {
            Molecule structure = Molecule.parse(query.toFormat("smarts"), "smiles", false);
            return structure.getAtomCount() == query.getAtomCount() && structure.getBondCount() == query.getBondCount()
                    && query.getMatchCount(structure, false, true) > 0 ? structure : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return 1 - Tanimoto coefficient of the fingerprints (1 if neither has a bit set)
     */
    private static float dissimilarity(int[] a, int[] b) {
        int[] counts = BinaryDataUtil.getTanimotoBitCounts(a, b == null ? new int[0] : b);
        return counts[1] == 0 ? 1f : 1f - (float) counts[0] / counts[1];
    }
}
