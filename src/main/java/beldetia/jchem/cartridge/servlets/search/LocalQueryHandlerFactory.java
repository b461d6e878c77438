/*
 * Turns a SearchInfo request into a configured JChemSearch wrapped in a QueryHandler. create first
 * builds the JChemSearchOptions. createSearchOptions parses the raw option string into the
 * cxOptions field, then applies screen config, similarity thresholds or predicate flags, the
 * requireCommit check and Markush settings. create then checks the license and builds the searcher
 * over a JChem table or over the indexed column of another table, through distributed nodes when
 * enabled. Finally it sets threads and chunk size and hands the query text to setQueries.
 * cxOptions is filled by createSearchOptions and read later by getResultChunkSize, so
 * createSearchOptions must run first.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.common.util.CxOptions;
import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.adapters.JChemSearchOptionsAdapter;
import beldetia.jchem.cartridge.rmi.impl.scanresult.TableScanBaseImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overrides the parent's create, so the parent's delegation to this class ends here instead of
 * looping back.
 */
public class LocalQueryHandlerFactory extends QueryHandlerFactory {

    private static final Logger logger = Logger.getLogger(LocalQueryHandlerFactory.class.getName());
    /**
     * Parsed request options; null until createSearchOptions runs, then read by setScreenConfig,
     * setMarkushScreening, checkRequireCommit and getCustomResultChunkSize.
     */
    private CxOptions cxOptions;

    public LocalQueryHandlerFactory(SearchInfo searchInfo) {
        super(searchInfo);
    }

    public QueryHandler create() throws Exception {
        // Options are built before the license check, so a malformed option string surfaces as
        // IllegalOptionException before any license failure.
        JChemSearchOptions searchOptions = createSearchOptions();
        checkLicense(getSearchInfo());
        JChemSearch jcSearch = null;

        // For a JChem table the table itself is the structure table; for any other table the
        // searcher is built on the table and its indexed column, and the index table is set as the
        // structure table instead.
        if (getSearchInfo().isJchemTable()) {
            // With distributed mode enabled in the admin properties, the nodes come from the
            // shared cache using the distributed table info, session and property table name.
            if (AdminProperties.isDistributedEnabled()) {
                DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
                        getSearchInfo().getDistributedTableInfo(),
                        getSearchInfo().getSessionInfo(),
                        getSearchInfo().getJcpropTableName()
                );
                jcSearch = new JChemSearch(distributedNodes);
                jcSearch.setStructureTable(getSearchInfo().getTableQName());
            } else {
                jcSearch = new JChemSearch();
                jcSearch.setStructureTable(getSearchInfo().getTableQName());
            }
        } else {
            if (AdminProperties.isDistributedEnabled()) {
                DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
                        getSearchInfo().getDistributedTableInfo(),
                        getSearchInfo().getSessionInfo(),
                        getSearchInfo().getJcpropTableName()
                );
                jcSearch = new JChemSearch(
                        distributedNodes,
                        getSearchInfo().getTableQName(),
                        getSearchInfo().getIndexedColumn()
                );
            } else {
                jcSearch = new JChemSearch(getSearchInfo().getTableQName(), getSearchInfo().getIndexedColumn());
            }
            jcSearch.setStructureTable(getSearchInfo().getIndexTableQName());
        }

        // Thread count comes from the request together with the configured per-call thread limit.
        int threadCount = TableScanBaseImpl.getThreadCount(
                getSearchInfo(),
                JccConfig.getInstance().getJcSearchThreadsPerCall()
        );
        jcSearch.setNumberOfProcessingThreads(threadCount);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Searcher thread count set: " + threadCount);
        }

        // Relies on cxOptions being set already; an invalid earlyResults value throws
        // IllegalArgumentException here, outside createSearchOptions, so it is not rewrapped as
        // IllegalOptionException.
        int resultChunkSize = getResultChunkSize(searchOptions, jcSearch);
        jcSearch.setSearchOptions(searchOptions);
        // setQueries reads the options back from jcSearch, so they must be set on it before this
        // call.
        return setQueries(getSearchInfo(), resultChunkSize, jcSearch);
    }

    /**
     * Builds options in a fixed order: search type, then screen config, then similarity thresholds
     * or predicate flags, then the requireCommit check, and last Markush screening. Any
     * IllegalArgumentException raised along the way becomes an IllegalOptionException carrying the
     * same message.
     */
    public JChemSearchOptions createSearchOptions() throws Exception {
        try {
            // setScreenConfig may later remove screenConfig from this parsed copy.
            cxOptions = new CxOptions(getSearchInfo().getOptions());
            boolean jcSimilarity = getSearchInfo() instanceof DissimilaritySearchInfo;

            JChemSearchOptions searchOptions;
            // A DissimilaritySearchInfo gets the SIMILARITY type. An operator not starting with
            // JC_COMPARE gets a type derived from the operator. A JC_COMPARE request passes the
            // whole option string to the constructor with no explicit type.
            if (jcSimilarity) {
                searchOptions = new JChemSearchOptionsAdapter(SIMILARITY);
                searchOptions.setOptions(getSearchInfo().getOptions());
            } else if (!isGenericSearch(getSearchInfo())) {
                searchOptions = new JChemSearchOptionsAdapter(getSearchType(getSearchInfo()));
                searchOptions.setOptions(getSearchInfo().getOptions());
            } else {
                searchOptions = new JChemSearchOptionsAdapter(getSearchInfo().getOptions());
            }
            setScreenConfig(getSearchInfo(), searchOptions);

            if (jcSimilarity) {
                setSimilarityProperties((DissimilaritySearchInfo) getSearchInfo(), searchOptions);
            } else {
                // For non-similarity requests the predicate supplies either the match count
                // options, when the operator is exactly JC_MATCHCOUNT, or the flag for returning
                // non-hits.
                IntegerValuedPredicate ivPredicat = new IntegerValuedPredicate(getSearchInfo().getPredicateInfo());
                if (getSearchInfo().getJccOperator().equals("JC_MATCHCOUNT")) {
                    searchOptions.setMatchCountOptions(ivPredicat.getMatchCountOptions());
                } else {

                    searchOptions.setReturnsNonHits(ivPredicat.getReturnNonHits());
                }
            }

            checkRequireCommit(cxOptions, searchOptions);

            setMarkushScreening(searchOptions);
            debug(searchOptions);
            return searchOptions;
        } catch (IllegalArgumentException iae) {
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }
    }

    /**
     * Each of the two Markush switches takes its default from configuration, which falls back to
     * true, and a request option overrides it; a false markushScreening option disables screening
     * whatever the configuration says.
     */
    private void setMarkushScreening(JChemSearchOptions searchOptions) throws IOException {
        boolean configuredDefault = JccConfig.getInstance().getBoolean("markush.screening.enabled", true);
        boolean on = cxOptions.getBoolValue("markushScreening", configuredDefault);
        searchOptions.setMarkushScreeningEnabled(on);

        configuredDefault = JccConfig.getInstance().getBoolean("markush.fp.screening.enabled", true);
        on = cxOptions.getBoolValue("markushFPScreening", configuredDefault);
        searchOptions.setMarkushScreeningType(MarkushScreeningType.FINGERPRINT, on);
    }

    /**
     * The bracketed option list is assembled only when FINE logging is enabled.
     */
    private void debug(JChemSearchOptions jcso) {
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            List<String> optionList = jcso.toList();
            for (Object option : optionList) {
                sb.append("[").append(option).append("]");
            }
            logger.fine(sb.toString());
        }
    }

    /**
     * Checks operator prefixes in order. JC_CONTAINS and JC_MATCHCOUNT give SUBSTRUCTURE,
     * JC_EQUALS gives DUPLICATE, and JC_COMPARE keeps the SUBSTRUCTURE default. A
     * DissimilaritySearchInfo gives SIMILARITY; anything else throws
     * UnsupportedOperationException.
     */
    private int getSearchType(SearchInfo searchInfo) {
        int searchType = SUBSTRUCTURE;

        String jccOperator = searchInfo.getJccOperator();
        if (jccOperator.startsWith("JC_CONTAINS") || jccOperator.startsWith("JC_MATCHCOUNT")) {
            searchType = SUBSTRUCTURE;
        } else if (jccOperator.startsWith("JC_EQUALS")) {
            searchType = DUPLICATE;
        } else if (isGenericSearch(searchInfo)) {
            // search type is already set
        } else if (searchInfo instanceof DissimilaritySearchInfo) {
            searchType = SIMILARITY;
        } else {
            throw new UnsupportedOperationException("Operation '" + jccOperator + "' is not supported.");
        }

        return searchType;
    }

    /**
     * Prefix match, so any operator beginning with JC_COMPARE counts as generic.
     */
    private boolean isGenericSearch(SearchInfo searchInfo) {
        return searchInfo.getJccOperator().startsWith("JC_COMPARE");
    }

    /**
     * Resolves a screenConfig option into the descriptor config set on the options; without a
     * screenConfig option nothing happens.
     */
    private void setScreenConfig(TableScanInfo searchInfo, JChemSearchOptions searchOptions) throws Exception {

        String descriptorName = cxOptions.getStringValue("descriptorName");
        String screenConfigOpt = cxOptions.getStringValue("screenConfig");

        // screenConfig is accepted only together with descriptorName; on its own it fails with
        // IllegalArgumentException.
        if (screenConfigOpt != null) {
            if (descriptorName == null) {
                throw new IllegalArgumentException("No screen config name accepted without a descriptor name");
            }

            cxOptions.removeOption("screenConfig");
            // A dedicated connection is opened for the lookup and the finally block closes it
            // whether the lookup succeeds or throws.
            ConnectionHandler conh =
                    JccConnectionManager.getInstance().createConnectionHandler(
                            searchInfo.getSessionInfo(),
                            searchInfo.getJcpropTableName(),
                            ModuleInfo.create(QueryHandlerFactory.class, "setScreenConf-" + searchInfo.getOptions()
                            ));
            try {
                String screenConfig = null;
                // The value is lower-cased and must include the trailing space, so 'SELECT cfg
                // FROM t' is run as SQL, while a name such as 'selective' is looked up as a config
                // name.
                if (screenConfigOpt.toLowerCase().startsWith("select ")) {
                    // not a config name, but a query for the actual screen
                    // config
                    screenConfig = JCartBasicSqlFunctions.getStringResult(
                            conh.getConnection(),
                            screenConfigOpt
                    );
                } else {
                    // The last argument is true for tables that are not JChem tables, mirroring
                    // the table choice made in create.
                    MDTableHandler mdTableHandler = new MDTableHandler(
                            conh,
                            searchInfo.getIndexTableQName(),
                            !searchInfo.isJchemTable()
                    );
                    screenConfig = mdTableHandler.getMDConfig(descriptorName, screenConfigOpt);
                    // A name with no stored config for the given descriptor fails with
                    // IllegalArgumentException, which createSearchOptions turns into
                    // IllegalOptionException.
                    if (screenConfig == null) {
                        throw new IllegalArgumentException(
                                "Screen configuration definition '"
                                        + screenConfigOpt + "' not found for '" + descriptorName + "'");
                    }
                }
                searchOptions.setDescriptorConfig(screenConfig);
            } finally {
                JccConnectionManager.getInstance().close(conh);
            }
        }
    }

    /**
     * Any requireCommit value, whatever its content, is rejected unless the search type is
     * DUPLICATE.
     */
    private void checkRequireCommit(CxOptions cxOptions, JChemSearchOptions searchOptions) {
        if (cxOptions.getStringValue("requireCommit") != null
                && searchOptions.getSearchType() != DUPLICATE) {
            throw new IllegalArgumentException(
                    "The option \"requireCommit\" currently only supported with DUPLICATE search"
            );
        }
    }

    /**
     * Throws an unchecked exception unless the license handler reports JChem Cartridge as
     * licensed.
     */
    private void checkLicense(SearchInfo searchInfo) {
        String errorMessage = "No valid license for JChem Cartridge";

        if (!LicenseHandler.getInstance().isLicensed("JChem Cartridge")) {
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Returns Integer.MAX_VALUE, meaning no chunking, unless early results are requested and the
     * type is neither SIMILARITY nor 1. In that case it also changes the searcher's order and run
     * mode and takes the chunk size from the earlyResults option.
     */
    private int getResultChunkSize(JChemSearchOptions searchOptions, JChemSearch jcSearch) {
        int resultChunkSize = Integer.MAX_VALUE;
        if (getSearchInfo().isEarlyResults()
                && searchOptions.getSearchType() != SIMILARITY
                && searchOptions.getSearchType() != 1
                ) {
            jcSearch.setOrder(0);
            jcSearch.setRunMode(2);
            resultChunkSize = 100;
            resultChunkSize = getCustomResultChunkSize(cxOptions);
        }
        return resultChunkSize;
    }

    /**
     * Defaults to 100, and a positive integer replaces it: '250' gives 250, '0' or '-5' keep 100,
     * and 'abc' throws IllegalArgumentException.
     */
    private int getCustomResultChunkSize(CxOptions jcOptions) {
        int resultChunkSize = 100;
        String resultChunkSizeStr = jcOptions.getStringValue("earlyResults");
        if (resultChunkSizeStr != null) {
            try {
                int tmp = Integer.parseInt(resultChunkSizeStr);
                if (tmp > 0) {
                    resultChunkSize = tmp;
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException("Invalid block size for 'earlyResults': " + resultChunkSizeStr);
            }
        }
        return resultChunkSize;
    }

    /**
     * Converts the numeric bound on jc_tanimoto/jc_tversky into a dissimilarity threshold. With no
     * start the stop bound is used. With both bounds it throws, and with only a start that bound
     * is used.
     */
    private void setSimilarityProperties(DissimilaritySearchInfo info,
            JChemSearchOptions searchOptions) throws Exception {

        CardinalPredicat cp = new CardinalPredicat(getSearchInfo().getPredicateInfo());
        double start = cp.start;
        double stop = cp.stop;

        boolean isDissimilarity = info.getJccOperator().startsWith("JC_DISSIMILARITY");
        // Upper bound only, with the excluded flag the inverse of includeStop: a stop of 0.7 on a
        // similarity operator becomes threshold 0.3 with non-hits returned, while a dissimilarity
        // operator keeps 0.7 and returns hits.
        if (Double.valueOf(start).isNaN()) {
            searchOptions.setDissimilarityThreshold(getDissimilarityThreshold(isDissimilarity, stop));
            searchOptions.setDissimilarityThresholdExcluded(!cp.includeStop);
            searchOptions.setReturnsNonHits(!isDissimilarity);
        } else if (!Double.valueOf(stop).isNaN()) {
            throw new Exception(
                    "Equality (jc_tanimoto/jc_tversky(...) = x) and double conditions (jc_tanimoto/jc_tversky(...) < x AND jc_tanimoto/jc_tversky(...) > x) are currently not supported for (dis)similarity search"
            );
        } else {
            // Lower bound only, the mirror case: a start of 0.8 on a similarity operator gives
            // threshold 0.2 with hits returned, while a dissimilarity operator keeps 0.8 and
            // returns non-hits.
            searchOptions.setDissimilarityThreshold(getDissimilarityThreshold(isDissimilarity, start));
            searchOptions.setDissimilarityThresholdExcluded(!cp.includeStart);
            searchOptions.setReturnsNonHits(isDissimilarity);
        }
    }

    /**
     * Dissimilarity bounds pass through unchanged; similarity bounds become 1 - x, so 0.85 gives
     * 0.15, and the result is narrowed to float.
     */
    private float getDissimilarityThreshold(boolean isDissimilarity, double stopStart) {
        return (float) (isDissimilarity ? stopStart : 1 - stopStart);
    }

    /**
     * Parses the query text into queries and picks the handler: exactly one query gets a
     * SingleQueryHandler, and any other count gets a MultiQueryHandler. Both receive a connection
     * handler created without an open connection.
     */
    private QueryHandler setQueries(
            SearchInfo searchInfo,
            int resultChunkSize,
            JChemSearch jcSearch) throws Exception {

        QueryHandler queryHandler = null;
        JccConnectionManager cm = JccConnectionManager.getInstance();
        ConnectionHandler ch = cm.createConnectionHandlerWithoutConn(
                searchInfo.getSessionInfo(),
                searchInfo.getJcpropTableName()
        );
        // Passed to the query parser; true only when the index subtype equals 1.
        boolean isFingerprints = searchInfo.getIndexSubType() == 1;

        try {
            List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(
                    searchInfo.getQuery(),
                    isFingerprints,
                    jcSearch.getSearchOptions(),
                    searchInfo.getTableType()
            );
            if (queriesWithSource.size() == 1) {
                queryHandler = new SingleQueryHandler(
                        ch,
                        jcSearch,
                        queriesWithSource.get(0),
                        resultChunkSize,
                        searchInfo.getProfileId()
                );
            } else {
                queryHandler = new MultiQueryHandler(
                        jcSearch,
                        queriesWithSource,
                        resultChunkSize,
                        ch,
                        searchInfo.getProfileId()
                );
            }

        } catch (MolFormatException mfe) {
            // An unparsable query is logged with its stack trace at FINE and reported as
            // StructureFormatException.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, mfe.getMessage(), mfe);
            }
            throw new StructureFormatException(
                    "Invalid query", mfe);
        }

        return queryHandler;
    }
}
