/*
 * Entry point that records profiling details for a search request and delegates building the
 * handler to LocalQueryHandlerFactory.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.ComputeSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.sss.SearchConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory to create the appropriate QueryHandler for a search.
 */
public class QueryHandlerFactory implements SearchConstants {

    private static final Logger logger = Logger.getLogger(QueryHandlerFactory.class.getName());
    /**
     * The request as received; subclasses read it through getSearchInfo.
     */
    private final SearchInfo searchInfo;

    public QueryHandlerFactory(SearchInfo searchInfo) {
        this.searchInfo = searchInfo;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("searchInfo=" + searchInfo);
        }
    }

    /**
     * When profiling is on for the request, stamps the receive time and records table, operator
     * and query, plus the raw options only for the 'generic' operator. LocalQueryHandlerFactory
     * overrides create, so delegating to it does not come back here.
     */
    public QueryHandler create() throws Exception {
        if (JCartProfilerImpl.isProfiling(getSearchInfo())) {
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(getSearchInfo().getProfileId()).computeSearchProfile;
            sp.receivedFromOracle = System.currentTimeMillis();
        }
        if (JCartProfilerImpl.isProfiling(getSearchInfo())) {
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(getSearchInfo().getProfileId()).computeSearchProfile;
            sp.tableName = getSearchInfo().getTableQName();
            sp.opType = getSearchInfo().getJccOperator();
            sp.queryStructure = getSearchInfo().getQuery();
            if (sp.opType.equals("generic")) {
                sp.queryParams = getSearchInfo().getOptions();
            }
        }

        return new LocalQueryHandlerFactory(getSearchInfo()).create();
    }

    protected SearchInfo getSearchInfo() {
        return searchInfo;
    }

}
