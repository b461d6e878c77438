/*
 * Serves the remote search interface by building a query handler from the SearchInfo, wrapping it
 * in a SearchScan and starting it, then handing out either the scan itself or its numeric id.
 * Callers holding an id fetch hit batches through getNextHits, read screening counts through
 * getSearchExecInfo and release the search through disposeSearch, while getHitCount runs that
 * whole cycle in one call. hitColorAndAlign follows a separate path: it opens its own connection,
 * primes a database-side JChemSearch with one run and turns the requested rows into colored,
 * aligned molecules exported as MRV strings. Each public method passes its errors to
 * RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.common.util.CxOptions;
import beldetia.jchem.cartridge.adapters.JChemSearchOptionsAdapter;
import beldetia.jchem.cartridge.interop.MolChangerUtil;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerFactory;
import beldetia.jchem.cartridge.servlets.search.QueryWithSource;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class providing the powerful search functions.
 */
public class JChemSearchImpl implements JChemSearch, SearchConstants {
    
    /**
     * The logger for this class.
     */
    private static final Logger logger = Logger.getLogger(JChemSearchImpl.class.getName());

    /**
     * Counts only the hits in the batch returned by the first getNextHits call, and a null batch
     * counts as zero. The finally block disposes the scan and then calls disposeSearch with the
     * scan's id, even if dispose throws.
     */
    public int getHitCount(SearchInfo searchInfo) throws RemoteException {
        int hitCount = 0;
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }
        // This changes the caller's SearchInfo before the scan is built from it, so the setting
        // stays in effect after this call.
        searchInfo.setEarlyResults(false);

        TableScan scan  = search(searchInfo);   
        
        try {        
            byte[][] hits = scan.getNextHits();
            if (hits != null) {
                hitCount = hits.length;
            }
        } finally {
            try {
                try { 
                    scan.dispose();
                } finally {
                    disposeSearch(scan.getId());
                }    
            } catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            }
        }       

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("About to return " + hitCount + " hit(s)");
        }
        return hitCount;
    }

    /**
     * The handler is wrapped in a SearchScan before it is started. The caller gets the live scan
     * and must dispose both the scan and its id, as getHitCount does. If the handler does not
     * throw, null comes back after an error.
     */
    public TableScan search(SearchInfo searchInfo) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }
        try {
            QueryHandler queryHandler = new QueryHandlerFactory(searchInfo).create();
            
            TableScan scan = new SearchScan(queryHandler, searchInfo);
            queryHandler.start();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("About to return " + scan);
            }
            return scan;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    public int[] test(String p, int size) throws RemoteException {
        int mem = 1024*size;
        return new int[mem];
    }
    
    /**
     * Unlike search, this starts the handler before the SearchScan is created and returns only the
     * scan's id. That id is the key that getNextHits, disposeSearch and getSearchExecInfo use
     * later, and -1 is returned after an error.
     */
    public long searchReturnSearchId(SearchInfo searchInfo) throws RemoteException {
        long id = -1;
        try {
            QueryHandler queryHandler = new QueryHandlerFactory(searchInfo).create();
            queryHandler.start();
            SearchScan scan = new SearchScan(queryHandler, searchInfo);
            
            long searchId = scan.getId();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("returning search id: " + searchId);
            }
            return searchId;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return id;
        }        
    }

    public byte[][] getNextHits(Long searchId) throws RemoteException {
        try{
            TableScan jcresult;
            // The task registered under the id must hold a TableScan as its resource, or the cast
            // fails and the error goes to the handler.
            TimeWatchedTask task = TimeWatchedTask.get(searchId);
            jcresult = (TableScan) task.getResource();
            return jcresult.getNextHits();
        }catch(Exception e){
            RmiExceptionHandler.handleError(logger, e);
            return null;
        }
    }

    public void disposeSearch(Long searchId) throws RemoteException {
        try {
            TimeWatchedTask.dispose(searchId.longValue());
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }    
    
    /**
     * Returns the given rows as MRV strings with hit coloring and alignment applied. For JChem
     * tables rowids holds the IDs themselves. For other tables it holds database rowids, which are
     * first mapped to cd_id values.
     */
    public String[] hitColorAndAlign(
            SearchInfo sinfo, 
            String rowids, 
            String hitColorAndAlignOptionList) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("sinfo=" + sinfo + ", hitColorAndAlignOptionList=" + hitColorAndAlignOptionList);
            }
            HitColoringAndAlignmentOptions hcaaOptions = new HitColoringAndAlignmentOptions();
            HitColoringAndAlignmentOptions.setOptions(hcaaOptions, hitColorAndAlignOptionList);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("hcaaOptions.coloring=" + hcaaOptions.isColoringEnabled() + ", hcaaOptions.hitColor=" + hcaaOptions.getHitColor());
            }

            Molecule[] mols = null;

            ConnectionHandler ch = 
                    JccConnectionManager.getInstance().
                        createConnectionHandler(
                                sinfo.getSessionInfo(),
                                sinfo.getJcpropTableName(),
                                ModuleInfo.create(JChemSearchImpl.class, "hitColorAndAlign"));
            try {
                // A second handler is built over the same connection and property table with the
                // extra flag set. The priming run commits through it, and it is not closed
                // separately.
                ConnectionHandler committableCh = new ConnectionHandler(ch.getConnection(), ch.getPropertyTable(), true);
                beldetia.jchem.db.JChemSearch jcSearch = initJChemSearchForHitVisualization(sinfo, committableCh);
                try {
                
                    int[] idList = null;
                    if (sinfo.isJchemTable()) {
                        idList = StringAndIntAndFormatterUtils.parseIntList(rowids, ", ");
                    } else {
                        CxOptions cxOptions = new CxOptions(sinfo.getOptions());
                        // haltOnError defaults to true, so an unknown or missing rowid fails the
                        // whole call unless the search options set it to false.
                        boolean haltOnError = cxOptions.getBoolValue("haltOnError", true);                        
                        idList = getCdIdFromRowids(ch.getConnection(), getStructureTable(sinfo), rowids, haltOnError);
                    }
                                
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Coloring starting...");
                    }
                    mols = jcSearch.getHitsAsMolecules(idList, hcaaOptions, null, null);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Coloring stopped...");
                    }
                } finally {
                    // The search is marked as no longer running whether or not coloring succeeded.
                    jcSearch.setRunning(false);
                }
            } finally {
                JccConnectionManager.getInstance().closeFix(ch);
            }

            return MolChangerUtil.exportMoleculesToArray(mols, "mrv");
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    /**
     *
     * @param sinfo sinfo
     *  @return the name of the structured table this search used
     */
    private String getStructureTable(SearchInfo sinfo) {
    	// The base table is qualified with its schema when one is set. A table counts as a JChem
    	// table when no index table name is given or that name matches exactly, and then the base
    	// table is returned; otherwise the index table is. Example: schema S, table T and index
    	// S.T give S.T, while index S.T_IDX gives S.T_IDX.
    	String indexedTable =   sinfo.getBaseSchemaName() + "." + sinfo.getBaseTableName();
        if(sinfo.getBaseSchemaName() == null){
            indexedTable = sinfo.getBaseTableName();
        }
        String indexTable = sinfo.getIndexTableQName();
        boolean isJChemTable = (indexTable == null || indexTable.equals(indexedTable));

        if (isJChemTable) {
            return indexedTable;
        }
        return indexTable;
    }

    /**
     * Picks one of four constructors, depending on whether the index is separate and whether
     * distributed mode is on. It then sets the structure table, options, connection and query, and
     * runs the search once so the object is ready for getHitsAsMolecules.
     */
    private beldetia.jchem.db.JChemSearch initJChemSearchForHitVisualization(
            SearchInfo sinfo, ConnectionHandler ch) throws Exception {
        JChemSearchOptionsAdapter searchOptions =
                new JChemSearchOptionsAdapter(sinfo.getOptions());
        
        String indexedTable =   sinfo.getBaseSchemaName() + "." + sinfo.getBaseTableName();
        if(sinfo.getBaseSchemaName() == null){
            indexedTable = sinfo.getBaseTableName();
        }
        
        beldetia.jchem.db.JChemSearch jcSearch = null;

        String indexTable = sinfo.getIndexTableQName();
        boolean isJChemTable = (indexTable == null || indexTable.equals(indexedTable));
        if (isJChemTable) {
            // In distributed mode the node set comes from the shared DistributedNodeCache, keyed
            // by this table's distributed info and session.
            if (AdminProperties.isDistributedEnabled()) {
                DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
                        sinfo.getDistributedTableInfo(),
                        sinfo.getSessionInfo(), sinfo.getJcpropTableName());
                jcSearch = new beldetia.jchem.db.JChemSearch(distributedNodes);
            } else {
                jcSearch = new beldetia.jchem.db.JChemSearch();
            }

        } else {
            if (AdminProperties.isDistributedEnabled()) {
                DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
                        sinfo.getDistributedTableInfo(),
                        sinfo.getSessionInfo(), sinfo.getJcpropTableName());
                jcSearch = new beldetia.jchem.db.JChemSearch(distributedNodes, indexedTable, sinfo.getIndexedColumn());
            } else {
                jcSearch = new beldetia.jchem.db.JChemSearch(indexedTable, sinfo.getIndexedColumn());
            }
        }
        jcSearch.setStructureTable(getStructureTable(sinfo));
        jcSearch.setSearchOptions(searchOptions);
        jcSearch.setConnectionHandler(ch);

        List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(
            sinfo.getQuery(),
            false,
            searchOptions, sinfo.getTableType());

        // Only the first parsed query is used. When there is none, a fixed empty-structure molfile
        // is set so the run still has a query.
        if(queriesWithSource.size() > 0){
            jcSearch.setQueryStructure(
                queriesWithSource.get(0).getQueryMolecule());
        }else{
            jcSearch.setQueryStructure("\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END");
        }

        // this is a dummy search, just to set internal structures in JChemSearch
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Dummy query starting...");
        }
        // The filter list holds only -1, so the priming run is restricted to that single ID.
        jcSearch.setFilterIDList(new int[] {-1});
        try {
            jcSearch.run();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Dummy query stopped.");
            }
        } finally {
            // The commit sits in finally, so whatever the run did on this connection is committed
            // even when the run throws.
            ch.getConnection().commit();
        }
        return jcSearch;
    }

    /**
     * Maps database rowids to cd_id values by querying the structure table with one bind parameter
     * per rowid. Null input, vendor error 1410, or fewer rows than rowids each throw
     * IllegalOptionException when haltOnError is set. Otherwise the first two return an empty
     * array and the last returns only the IDs found.
     */
    private int[] getCdIdFromRowids(Connection conn, String tableName, String rowids, boolean haltOnError) throws SQLException, IllegalOptionException {

        if (rowids == null) {
            String errmsg =  "No rowids set.";
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(errmsg);
            }
            if (haltOnError) {
                throw new IllegalOptionException(errmsg);
            }
            return new int[0];
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select cd_id from ").append(tableName).append(" where rid in (");

        int idCount = 0;
        List<String> rowidList = new ArrayList<>();

        // Tokens are split on commas and spaces, and each adds one placeholder. For example, "AAA,
        // BBB" yields the bind values AAA and BBB and the clause "where rid in (?,?)".
        StringTokenizer st = new StringTokenizer(rowids, ", ");
        while (st.hasMoreTokens()) {
            if (idCount > 0) {
                sqlBuilder.append(",");
            }
            sqlBuilder.append("?");
            rowidList.add(st.nextToken());
            idCount++;
        }
        sqlBuilder.append(")");

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql: " + sqlBuilder);
        }

        int[] cdIdArray = new int[idCount];

        ResultSet rs = null;
        PreparedStatement stmt = conn.prepareStatement(sqlBuilder.toString());
        int resultIdCount = 0;
        try {
            for (int i = 0; i < idCount; i++) {
                stmt.setString(i + 1, rowidList.get(i));
            }
            rs = stmt.executeQuery();
            resultIdCount = 0;
            // IDs are stored in result-set order, which need not match the order of the rowids
            // given.
            while (rs.next()) {
                cdIdArray[resultIdCount] = rs.getInt(1);
                resultIdCount++;
            }
        } catch(SQLException e) {
            if (e.getErrorCode() == 1410) {
                String errmsg =  "Invalid rowid.";
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(errmsg);
                }
                if (haltOnError) {
                    throw new IllegalOptionException(errmsg);
                }
                return new int[0];
            }
            throw e;
        } finally {
            // The nested finally closes the statement even if closing the result set throws.
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }

        // A shortfall means some rowids matched no row. For example, 3 rowids returning 2 rows
        // report an unidentified count of 1.
        if (idCount != resultIdCount) {
            String errmsg =  "Bad rowids parameter, rowid count: " + idCount +
                    ", unidentified rowid count: " + (idCount - resultIdCount) +
                    ", rowids parameter: " + rowids;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(errmsg);
            }
            if (haltOnError) {
                throw new IllegalOptionException(errmsg);
            }
        }

        // Trims the array to the rows found, so without haltOnError the example above returns 2
        // IDs.
        return Arrays.copyOfRange(cdIdArray, 0, resultIdCount);
    }

    /**
     * Takes the screening statistics stored for the id out of SearchExInfo and returns the unique
     * and total screened counts. It returns null when nothing is stored for the id, or after an
     * error.
     */
    @Override
    public SearchExecInfo getSearchExecInfo(Long searchId) throws RemoteException {
        try {
            SearchExInfo sinfo = SearchExInfo.remove(searchId);
            if (sinfo == null) {
                return null;
            }
            return new SearchExecInfo(
                    sinfo.getScreenedCountUnique(),
                    sinfo.getScreenedCountTotal());
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }
}
