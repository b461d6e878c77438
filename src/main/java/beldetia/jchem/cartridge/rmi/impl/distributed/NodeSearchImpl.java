/*
 * Serves one search node's remote search calls: a search is started under a caller-chosen integer
 * id, and every later call finds it again by that id. startSearchOnNode takes a node-cache entry
 * from NodeCacheImpl, raises that entry's use count and records the started JChemSearch and the
 * entry under the id in two concurrent maps. Progress, hit, count, timing and result calls only
 * read the maps and delegate to the JChemSearch or to NodeServices.INSTANCE. dispose removes both
 * map entries and lowers the use count again. Callers therefore start a search first, query it any
 * number of times, and dispose it last.
 */
package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.NodeServices;
import beldetia.jchem.db.distributed.TargetCollectionAndCacheWrapper;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.HitDisplayResultOnNode;
import beldetia.jchem.db.distributed.rmi.transferobj.ResultOnNode;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each remote method follows one pattern: a guarded FINEST log, a map lookup by id, then a
 * delegation. Any exception is passed to RmiExceptionHandler.handleError, and if that call
 * returns, the method falls through to a default value (null, false, 0 or Integer.MAX_VALUE).
 */
public class NodeSearchImpl implements NodeSearch {
    /**
     * Every log call is wrapped in isLoggable(Level.FINEST), so the message strings, and in
     * getResults the size and exception lookups, are only built when that level is enabled.
     */
    private static final Logger logger = Logger.getLogger(NodeSearchImpl.class.getName());

    /**
     * Keys are the ids given to startSearchOnNode. Queries use get, so an entry stays here until
     * dispose removes it, and a lookup after dispose yields null.
     */
    private final Map<Integer /* search id */, JChemSearch> jChemSearchMap = new ConcurrentHashMap<>();
    /* search id -> the cache wrapper whose reference count is decremented when the search is disposed */
    private final Map<Integer /* search id */, TargetCollectionAndCacheWrapper> usedWrapperMap = new ConcurrentHashMap<>();

    /**
     * The cache entry must already be loaded into NodeCacheImpl for the same table, index table
     * and index column; otherwise an IllegalArgumentException is raised before any counter
     * changes. The use count is raised before the search starts, so the entry is marked in use
     * while NodeServices builds the search.
     */
    @Override
    public void startSearchOnNode(int id, DistributedSearchParameters searchParameters) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "start search on node called with parameters: id=" + id + ", tableName=" + searchParameters.getTableName());
        }

        try {
            // The three search parameters together form the key for NodeCacheImpl's map of cached
            // target collections.
            DistributedTableInfo distributedTableInfo = new DistributedTableInfo(searchParameters.getTableName(), searchParameters.getIndexTable(), searchParameters.getIndexColumn());
            TargetCollectionAndCacheWrapper targetCollectionWithCache = NodeCacheImpl.getCachedTargetCollection().get(distributedTableInfo);
            if(targetCollectionWithCache == null) {
                // This exception reaches the outer catch below and goes to the handler; nothing
                // has been incremented yet, so nothing needs undoing.
                throw new IllegalArgumentException("Cache was not loaded, distributedTableInfo: " + distributedTableInfo + ", cachedTargetCollection: " + NodeCacheImpl.getCachedTargetCollection());
            }
            //for reference counter increase
            targetCollectionWithCache.incUseCnt();

            JChemSearch jchemSearch;
            try {
                jchemSearch = NodeServices.INSTANCE.startSearchOnNodes(targetCollectionWithCache.getTargetCollection(), searchParameters);
            } catch(Exception e) {
                //the search is not recorded, so dispose will not decrease the reference counter
                targetCollectionWithCache.decUseCnt();
                // Rethrown only after the counter is restored, so a failed start leaves the use
                // count as it was, e.g. 2 -> 3 -> 2, and the outer catch then reports the error.
                throw e;
            }
            // Both maps are written only after a successful start, so dispose finds a wrapper, and
            // lowers its count, only for searches that actually started.
            jChemSearchMap.put(id, jchemSearch);
            usedWrapperMap.put(id, targetCollectionWithCache);
        } catch(Exception e) {
            // This one catch covers a missing cache, a failed start and failures in building the
            // lookup key, so the caller sees every start failure the same way.
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * A null result from NodeServices is turned into a NoSuchElementException carrying the id as
     * its message. The surrounding catch hands that to the handler as well. If the handler returns
     * normally, the caller gets null.
     */
    @Override
    public AvailableHitsOnNode getAvailableNewHits(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getAvailableNewHits called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            final AvailableHitsOnNode availableHitsOnNode = NodeServices.INSTANCE.getAvailableNewHits(jChemSearch);
            if (availableHitsOnNode == null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getAvailableNewHits returned exception for search id: " + id);
                }

                throw new NoSuchElementException(String.valueOf(id));
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getAvailableNewHits returned for search id: " + id
                            + ", hit count: " + availableHitsOnNode.getHits().length
                            + ", isRunning: " + availableHitsOnNode.isRunning());
                }
            }
            return availableHitsOnNode;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return null;
    }

    /**
     * Both entries are removed before delegating, so a second dispose for the same id finds no
     * wrapper and does not lower the use count again. An id that was never started only reaches
     * NodeServices.dispose with a null search.
     */
    @Override
    public void dispose(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "dispose called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.remove(id);
            TargetCollectionAndCacheWrapper targetCollectionWithCache = usedWrapperMap.remove(id);
            NodeServices.INSTANCE.dispose(jChemSearch);
            // The null check matters for ids whose start failed or that were already disposed,
            // since usedWrapperMap has no entry for them.
            if(targetCollectionWithCache != null) {
                //for reference counter decrease
                targetCollectionWithCache.decUseCnt();
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "dispose returned for search id : " + id);
            }
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * The looked-up search, possibly null for an unknown or disposed id, is passed straight to
     * NodeServices. If the handler returns after an error, false is reported.
     */
    @Override
    public boolean isRunning(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "isRunning called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            boolean isRunning = NodeServices.INSTANCE.isRunning(jChemSearch);
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isRunning returned for search id: " + id + ", result: " + isRunning);
            }
            return isRunning;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return false;
    }

    /**
     * Returns the node's result object from NodeServices. If the handler returns after an error,
     * null is returned instead.
     */
    @Override
    public ResultOnNode getResults(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getResults called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            ResultOnNode resultOnNode  = NodeServices.INSTANCE.getResults(jChemSearch);
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getResults returned for search id : " + id
                        + ", context count: " + resultOnNode.getResultContexts().size()
                        + ", exception: " + resultOnNode.getException());
                // An exception held inside the result is printed to standard error only when
                // FINEST logging is on. Either way it is still returned to the caller inside
                // resultOnNode.
                if (resultOnNode.getException() != null) {
                    resultOnNode.getException().printStackTrace();
                }
            }
            return resultOnNode;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return null;
    }

    /**
     * An unknown or disposed id gives 0 rather than an error, so callers cannot tell a missing
     * search from one reporting zero threads.
     */
    @Override
    public int getNumberOfProcessingThreads(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getNumberOfProcessingThreads called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                int result = jChemSearch.getNumberOfProcessingThreads();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getNumberOfProcessingThreads returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getNumberOfProcessingThreads returned for search id: " + id + ", search not existed, returns 0");
            }
            return 0;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return 0;
    }

    /**
     * For an unknown id the new thread count is silently dropped. For a known id it is applied
     * directly to the JChemSearch, not through NodeServices.
     */
    @Override
    public void setNumberOfProcessingThreads(int id, int threads) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "setNumberOfProcessingThreads called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "setNumberOfProcessingThreads returned for search id: " + id);
                }
                jChemSearch.setNumberOfProcessingThreads(threads);
            } else {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "setNumberOfProcessingThreads returned for search id: " + id + ", search not existed");
                }
            }
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * Uses get rather than remove, so a stopped search stays queryable, e.g. for its results,
     * until dispose is called.
     */
    @Override
    public void stopSearch(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "stopSearch called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            NodeServices.INSTANCE.stopSearch(jChemSearch);
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "stopSearch returned for search id : " + id);
            }
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * Unlike the other query methods, this one never returns a default. An unknown id raises
     * NoSuchElementException, and any failure, including that one, goes to the handler and is then
     * rethrown as a new NoSuchElementException with the id as its message.
     */
    @Override
    public int getNextHit(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getNextHit called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if (jChemSearch == null) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getNextHit returned exception for search id: " + id);
                }
                throw new NoSuchElementException(String.valueOf(id));
            }
            int result = jChemSearch.getNextHit();
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getNextHit returned for search id: " + id + ", hit: " + result);
            }
            return result;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
            // Without this throw the method would have no int to return. Callers therefore always
            // get either a hit or this exception.
            throw new NoSuchElementException(String.valueOf(id));
        }
    }

    /**
     * Gives false for an unknown or disposed id, so a loop of hasMoreHits then getNextHit ends
     * instead of hitting getNextHit's exception.
     */
    @Override
    public boolean hasMoreHits(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "hasMoreHits called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                boolean result = jChemSearch.hasMoreHits();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "hasMoreHits returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "hasMoreHits returned for search id: " + id + ", search not existed, returns false");
            }
            return false;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return false;
    }

    /**
     * The options string is parsed into a fresh HitColoringAndAlignmentOptions through the static
     * setOptions before delegating. The search may be null here for an unknown id, and a handled
     * error yields null.
     */
    @Override
    public HitDisplayResultOnNode getHitsAsMolecules(int id, int[] idList, String options, List<String> dataFieldNames) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getHitsAsMolecules called for search id: " + id + ", idList=" + Arrays.toString(idList));
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);

            HitColoringAndAlignmentOptions hcao = new HitColoringAndAlignmentOptions();
            HitColoringAndAlignmentOptions.setOptions(hcao, options);

            HitDisplayResultOnNode result = NodeServices.INSTANCE.getHitsAsMolecules(jChemSearch, idList, hcao, dataFieldNames);
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getHitsAsMolecules returned for search id: " + id);
            }
            return result;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return null;
    }

    /**
     * Screened count of the search, or 0 when the id is unknown, disposed or the handler returns
     * after an error.
     */
    @Override
    public int getScreenedCount(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCount called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                int result = jChemSearch.getScreenedCount();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCount returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getScreenedCount returned for search id: " + id + ", search not existed, returns 0");
            }
            return 0;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return 0;
    }

    /**
     * Same defaulting as getScreenedCount, but reads the unique screened count.
     */
    @Override
    public int getScreenedCountUnique(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCountUnique called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                int result = jChemSearch.getScreenedCountUnique();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountUnique returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getScreenedCountUnique returned for search id: " + id + ", search not existed, returns 0");
            }
            return 0;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return 0;
    }

    /**
     * Same defaulting as getScreenedCount, but reads the total screened count.
     */
    @Override
    public int getScreenedCountTotal(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreenedCountTotal called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                int result = jChemSearch.getScreenedCountTotal();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreenedCountTotal returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getScreenedCountTotal returned for search id: " + id + ", search not existed, returns 0");
            }
            return 0;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return 0;
    }

    /**
     * The "maximum" default is Integer.MAX_VALUE widened to long (2147483647), not Long.MAX_VALUE.
     * A caller comparing against a long maximum will not recognise it.
     */
    @Override
    public long getScreeningTime(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getScreeningTime called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                long result = jChemSearch.getScreeningTime();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getScreeningTime returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getScreeningTime returned for search id: " + id + ", search not existed, returns maximum");
            }
            // Reached for an unknown or disposed id, giving a large time instead of 0 so that a
            // missing search does not look finished instantly.
            return Integer.MAX_VALUE;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Search time uses the same int-maximum default as getScreeningTime for unknown ids and
     * handled errors.
     */
    @Override
    public long getSearchTime(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "getSearchTime called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                long result = jChemSearch.getSearchTime();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "getSearchTime returned for search id: " + id + ", result: " + result);
                }
                return result;
            }
            if(logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "getSearchTime returned for search id: " + id + ", search not existed, returns maximum");
            }
            return Integer.MAX_VALUE;
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Calls the search's own waitUntilSearchComplete on the calling remote thread. For an unknown
     * or disposed id it returns at once without waiting.
     */
    @Override
    public void waitUntilSearchComplete(int id) throws RemoteException {
        if(logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "waitUntilSearchComplete called for search id: " + id);
        }
        try {
            JChemSearch jChemSearch = jChemSearchMap.get(id);
            if(jChemSearch != null) {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "waitUntilSearchComplete returned for search id: " + id);
                }
                jChemSearch.waitUntilSearchComplete();
            } else {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "waitUntilSearchComplete returned for search id: " + id + ", search not existed");
                }
            }
        } catch(Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
