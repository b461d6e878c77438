/*
 * Keeps one node-local cache and its target collection for each distributed table in a static
 * concurrent map, shared by every instance of this class, and answers remote requests to build,
 * refresh and drop those entries. createAndLoadCacheOnNode does a one-phase build: it reads the
 * table's metadata through a factory-made connection handler and loads the cache. The two
 * createEmpty methods take metadata from the caller and set the cache read-only before loading it.
 * Each create path first compares the stored entry's validity timestamp with the current one and
 * does nothing when the stored entry is still valid. refreshCacheOnNode and deleteCacheOnNode work
 * only on an entry that an earlier create call stored under an equal DistributedTableInfo key, and
 * they lock the cache and the CachePool singleton while changing it.
 */
package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.TargetCollectionAndCacheWrapper;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of NodeCache interface. While a valid cache exists for
 * a table, further create requests return false and do nothing.
 * 
 * @see NodeCache
 */
public class NodeCacheImpl implements NodeCache {

    private static final Logger logger = 
            Logger.getLogger(NodeCacheImpl.class.getName());  

    // a Map which contains a TargetCollection and a cache belong to 
    // a DistributedTableInfo
    private static final Map<DistributedTableInfo, TargetCollectionAndCacheWrapper> 
            cachedTargetCollection = new ConcurrentHashMap<DistributedTableInfo, 
                                                 TargetCollectionAndCacheWrapper>();
    /**
     * Creates and loads cache on node. The implementation validates if it is 
     * necessary to load a cache.
     * 
     * @param idAcceptor IdAcceptor object
     * @param distributedTableInfo distributed table info
     * @param connectionHandlerFactory  connection handler factory
     * @param userInfo user info
     * @param propTableName properties table name
     * @return <I>false</I> if a valid cache already exists, 
     * <I>true</I> otherwise.
     */
    public boolean createAndLoadCacheOnNode(
            IdAcceptor idAcceptor,
            DistributedTableInfo distributedTableInfo,
            ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo,
            String propTableName
            ) throws RemoteException {
        // The level check skips building the message string when FINEST logging is off; every log
        // call in this class follows the same pattern.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(
                    Level.FINEST, 
                    "create and load cache on node called with parameters: " + 
                    "idAcceptor=" + idAcceptor +
                    ", tableName=" + distributedTableInfo.getTableName());
        }
        try {
            // The handler is built from the caller's factory with the caller's user info and
            // properties table, and its label carries the table name. The finally block below
            // commits on it and returns it to the same factory.
            ConnectionHandler conh =
                    connectionHandlerFactory.createConnectionHandler(
                        userInfo, propTableName, 
                        NodeCacheImpl.class, 
                        "createCacheOnNode-" + 
                        distributedTableInfo.getTableName());
            try {
                // Metadata is read fresh from the database on every call, so its validity
                // timestamp reflects the table's current state.
                CachedTargetCollectionMetaData md = getMetaData(
                        conh, distributedTableInfo);
                // The updater type and id acceptor are set on the metadata before the cache is
                // created from it, so the new cache picks them up.
                updateMetaDataProperties(md, idAcceptor);
                // When the stored entry is still valid, the map is left untouched and false is
                // returned, but the finally block still commits and closes the handler.
                if (hasValidTargetCollection(
                        distributedTableInfo,
                        md.getValidityTimestamp())) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, 
                                   "create and load cache on node returned false");
                    }
                    return false;
                }
                // With onlyLoad false, the cache is filled first and only then made read-only.
                final JChemCache cache = createAndLoadCache(conh, md, 
                                                            distributedTableInfo, false);
                final CurrentTargetCollection coll;
                // In cartridge mode the collection is bound to the indexed table and column.
                // Otherwise it is built over the structure table alone.
                if (distributedTableInfo.isCartridgeMode()) {
                    coll = MolSetSearchFactory.createTargetCollectionOnCartridgeTable(
                            conh, 
                            PersistenceObjectFactory.createStructureCollection(
                            conh, 
                            distributedTableInfo.getTableName(),
                            distributedTableInfo.getIndexedTable(),
                            distributedTableInfo.getIndexedColumn()),
                            distributedTableInfo.getIndexedTable(),
                            distributedTableInfo.getIndexedColumn());
                } else {
                    coll = MolSetSearchFactory.createTargetCollection(
                            conh, 
                            PersistenceObjectFactory.
                            createStructureCollection(conh, 
                            distributedTableInfo.getTableName()));
                }
                // The global DistributedParameters flag decides whether the stored wrapper also
                // keeps the factory, user info and properties table, which lets later searches
                // open their own connections.
                if (DistributedParameters.INSTANCE.isSearchUseConnection()) {
                    setupConnectedTargetCollection(distributedTableInfo, 
                                                   coll, cache, 
                                                   connectionHandlerFactory, 
                                                   userInfo, propTableName);

                } else {
                    setupUnconnectedTargetCollection(distributedTableInfo, coll,
                                                     cache);
                }
            } finally {
                // The commit runs on every path out of the inner try, including the early false
                // return and exceptions. The nested finally returns the handler to the factory
                // even if the commit throws.
                try {
                    conh.getConnection().commit();
                } finally {
                    connectionHandlerFactory.closeConnectionHandler(conh);
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, 
                           "create and load cache on node returned");
            }
            return true;
        } catch (Exception e) {
            // Any failure, including ones from the commit or the close, is passed to handleError.
            RmiExceptionHandler.handleError(logger, e);
        }
        // This line is reached only when handleError returns instead of throwing, and the method
        // then reports true, the same as on success.
        return true;
    }
    
    /**
     * Creates the meta data of the table.
     * 
     * @param conh  connection handler
     * @param distributedTableInfo  distributed table info
     * @return  a meta data
     */
    private CachedTargetCollectionMetaData getMetaData(
            ConnectionHandler conh, 
            DistributedTableInfo distributedTableInfo
            ) throws PersistenceException {
        // The two branches differ only in the boolean passed to createStructureCollectionMetaData,
        // which follows isCartridgeMode.
        if (distributedTableInfo.isCartridgeMode()) {
            return new CachedTargetCollectionMetaData(
                    PersistenceObjectFactory.createStructureCollectionMetaData(
                        conh, true, distributedTableInfo.getTableName()));
        } else {
            return new CachedTargetCollectionMetaData(
                    PersistenceObjectFactory.createStructureCollectionMetaData(
                        conh, false, distributedTableInfo.getTableName()));
        }
    }
    
    /**
     * Updates meta data properties.
     *
     * @param md  meta data
     * @param idAcceptor  id acceptor
     */
    private void updateMetaDataProperties(
            CachedTargetCollectionMetaData md,
            IdAcceptor idAcceptor) {
        // Every cache built on a node uses the node default updater type, whatever the metadata
        // carried before.
        md.setCacheUpdaterType(CacheUpdaterType.getDefaultTypeOnNode());
        md.setIdAcceptor(idAcceptor);
    }
    
    /**
     * Returns true if there is a valid target collection in cachedTargetCollection
     * map.
     *
     * @param   distributedTableInfo    distributed table info
     * @param   timeStamp    timeStamp
     *
     * @return  True if there is a valid target collection in cachedTargetCollection
     *          map
     */
    private boolean hasValidTargetCollection(
            DistributedTableInfo distributedTableInfo, 
            String timeStamp)
    throws PersistenceException {
        // A missing entry counts as invalid, so the first create call for a table always builds.
        // If an entry exists, checkTimeStamp compares its stored timestamp with the one just
        // obtained.
        TargetCollectionAndCacheWrapper cachedTc = 
            cachedTargetCollection.get(distributedTableInfo);
        // A missing entry means there is nothing to reuse, so the caller goes on to build a new
        // cache.
        if (cachedTc == null) {
            return false;
        }
        return (PersistenceSupport.checkTimeStamp(
                cachedTc.getTargetCollection().getMetaData().getValidityTimestamp(),
                timeStamp)); 
    }
    
    /**
     * Sets up connected target collection. 
     *
     * @param distributedTableInfo  distributed table info
     * @param coll  CurrentTargetCollection object
     * @param cache  JChemCache object
     * @param connectionHandlerFactory  connection handler factory
     * @param userInfo  user info
     * @param propTableName  properties table name
     */
    private void setupConnectedTargetCollection(
            DistributedTableInfo distributedTableInfo, 
            CurrentTargetCollection coll, 
            JChemCache cache,
            ConnectionHandlerFactory connectionHandlerFactory,
            UserInfo userInfo, 
            String propTableName) {
        // The cache is attached to the collection before the wrapper goes into the map, so anyone
        // reading the map gets a collection that already has its cache. The put replaces any
        // earlier entry for an equal key.
        coll.setJChemCache(cache);
        TargetCollectionAndCacheWrapper cachedTc =
            new TargetCollectionAndCacheWrapper(coll, 
                                                cache, 
                                                connectionHandlerFactory,
                                                userInfo, 
                                                propTableName);
        cachedTargetCollection.put(distributedTableInfo, cachedTc);
    }
    
    
    /**
     * Sets up unconnected target collection.
     *
     * @param distributedTableInfo  distributed table info
     * @param coll  CurrentTargetCollection object
     * @param cache JChemCache object
     */
    private void setupUnconnectedTargetCollection(
            DistributedTableInfo distributedTableInfo, 
            CurrentTargetCollection coll, 
            JChemCache cache) {
        // This is the same as the connected setup, but the wrapper keeps only the collection and
        // the cache.
        coll.setJChemCache(cache);
        TargetCollectionAndCacheWrapper cachedTc =
                new TargetCollectionAndCacheWrapper(coll, cache);
        cachedTargetCollection.put(distributedTableInfo, cachedTc);
    }
    
    /**
     * Creates and loads a cache which is configured to prefer the cache.
     * If onlyLoad is <I>true</I> the cache is set read-only before loading,
     * otherwise after loading.
     */
    private JChemCache createAndLoadCache(
            ConnectionHandler conh, 
            TargetCollectionMetaData md,
            DistributedTableInfo distributedTableInfo, 
            boolean onlyLoad) throws 
    PersistenceException, SQLException, DatabaseSearchException {
        // The cast assumes the factory returns a CacheDirectUpdater. Any other updater type raises
        // ClassCastException, which the public callers send to handleError.
        final JChemCache jcCache =  
                MolSetSearchFactory.createJChemCache(
                conh, md, 
                distributedTableInfo.getIndexedTable(),
                distributedTableInfo.getIndexedColumn(), false);
        ((CacheDirectUpdater)jcCache.getCacheUpdater()).setCachePreferred(true); 
        // Loading and switching to read-only happen under the cache's monitor, the same lock
        // refreshCacheOnNode and deleteCacheOnNode take, so these steps cannot interleave with an
        // edit or a reset of the same cache.
        synchronized (jcCache) {
            // The two-phase paths pass true, so the cache is already read-only when loadCache
            // runs. The one-phase path passes false and sets read-only only after the data is in.
            if (onlyLoad) {
                jcCache.setReadOnly(true);
                jcCache.loadCache(conh);
            } else {
                jcCache.loadCache(conh);
                jcCache.setReadOnly(true);
            }
        }
        return jcCache;
    } 
    
    /**
     * {@inheritDoc}
     * <p>
     * The first phase of the two phase loading cache.
     */
    public boolean createEmptyUnconnectedCacheOnNode(
            IdAcceptor idAcceptor,
            DistributedTableInfo distributedTableInfo, 
            CachedTargetCollectionMetaData md) 
    throws RemoteException {
        // Unlike the one-phase path, this method checks validity against the caller-supplied
        // metadata's timestamp before setting the updater type and id acceptor on it.
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, 
                       "create empty unconnected cache on node called with parameters: " +
                       "idAcceptor=" + idAcceptor + 
                       ", tableName=" + distributedTableInfo.getTableName());
        }
        final ConnectionHandler conh;
        try {
            // A still-valid entry makes the call return false before any connection handler or
            // cache is created.
            if (hasValidTargetCollection(distributedTableInfo, 
                    md.getValidityTimestamp())) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, 
                               "create empty unconnected cache on node returned false");
                }
                return false;
            }
            // A plain ConnectionHandler is created here instead of one from a factory, and it is
            // not committed in this method.
            conh = new ConnectionHandler();
            updateMetaDataProperties(md, idAcceptor);
            JChemCache cache = createAndLoadCache(conh, md, distributedTableInfo, 
                                                  true);
            // The collection is a CacheTargetCollection over the supplied metadata, not one built
            // by MolSetSearchFactory.
            CurrentTargetCollection coll = 
                    new CacheTargetCollection(conh, md, null);
            // This path always stores an unconnected wrapper, whatever the DistributedParameters
            // search flag says.
            setupUnconnectedTargetCollection(distributedTableInfo, coll, cache);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, 
                           "create empty unconnected cache on node returned");
            }
            // True means a new entry was stored. False means an equally valid entry already
            // existed.
            return true;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * The first phase of the two phase loading cache.
     *
     * @param idAcceptor  IdAcceptor object
     * @param distributedTableInfo  distributed table info
     * @param md   meta data
     * @param connectionHandlerFactory connection handler factory
     * @param userInfo user info
     * @param propTableName properties table name
     * @return <I>false</I> if a valid cache already exists, 
     * <I>true</I> otherwise.
     */
    public boolean createEmptyConnectedCacheOnNode(
            IdAcceptor idAcceptor,
            DistributedTableInfo distributedTableInfo, 
            CachedTargetCollectionMetaData md,
            ConnectionHandlerFactory connectionHandlerFactory, 
            UserInfo userInfo, 
            String propTableName
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(
                    Level.FINEST,  
                    "create empty connected cache on node called with parameters: " +
                    "idAcceptor=" + idAcceptor + 
                    ", tableName=" + distributedTableInfo.getTableName());
        }
        final ConnectionHandler conh;
        try {
            // The validity check uses the caller's metadata timestamp, as in the unconnected
            // variant.
            if (hasValidTargetCollection(distributedTableInfo, md.getValidityTimestamp())) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(
                            Level.FINEST, 
                            "create empty connected cache on node returned false");
                }
                return false;
            }
            // As in the unconnected variant, a plain ConnectionHandler is used instead of one from
            // the factory. The factory is only kept for later use in the wrapper.
            conh = new ConnectionHandler();
            updateMetaDataProperties(md, idAcceptor);
            final JChemCache cache = 
                    createAndLoadCache(conh, md, distributedTableInfo, true);
            final CurrentTargetCollection coll;
            // The collection is built straight from the supplied metadata, not from a structure
            // collection read through the connection.
            if (distributedTableInfo.isCartridgeMode()) {
                coll = MolSetSearchFactory.createTargetCollectionOnCartridgeTable(
                        conh, 
                        md, 
                        distributedTableInfo.getIndexedTable(),
                        distributedTableInfo.getIndexedColumn());                           
            } else {
                coll = MolSetSearchFactory.createTargetCollection(conh, md);                    
            }
            // This path always stores a connected wrapper, whatever the DistributedParameters
            // search flag says.
            setupConnectedTargetCollection(distributedTableInfo, coll, cache, 
                    connectionHandlerFactory, userInfo, propTableName);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, 
                           "create empty connected cache on node returned");
            }
            return true;
        } catch (Exception e) {
            // Failures in the validity check, cache creation or collection creation all end here.
            RmiExceptionHandler.handleError(logger, e);
        }
        return true;
    }
    
    /**
     * Refreshes cache on node with the given inserted, updated and deleted
     * records.
     *
     * @param distributedTableInfo  distributed table info 
     * @param insertRecords  records to insert
     * @param updateRecords  records to update
     * @param deleteRecords  records to delete
     */
    public void refreshCacheOnNode(
	    DistributedTableInfo distributedTableInfo, 
	    List<StructureRecord> insertRecords,
	    List<StructureRecord> updateRecords, 
	    int[] deleteRecords
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(
                    Level.FINEST, 
                    "refresh cache on node called with parameters: " +
                    "tableName=" + distributedTableInfo.getTableName() +
                    ", insertRecord count: " + 
                        (insertRecords==null?0:insertRecords.size()) + 
                    ", updateRecord count: " + 
                        (updateRecords==null?0:updateRecords.size()) + 
                    ", deleteRecord count: " + 
                        (deleteRecords==null?0:deleteRecords.length));
        }
        // The lookup takes no lock. A missing entry raises IllegalArgumentException outside the
        // try, so that error is not passed through handleError.
        TargetCollectionAndCacheWrapper cachedTcWithCache = 
            cachedTargetCollection.get(distributedTableInfo);
        if (cachedTcWithCache == null) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "refresh cache on node threw exception, cache was not loaded");
            }
            throw new IllegalArgumentException("Cache was not loaded");
        }
        try {
	    // Edits are made under the cache's monitor and then the CachePool singleton's monitor, in
	    // that order.
	    final JChemCache cache = cachedTcWithCache.getCache();       
	    synchronized (cache) {
		synchronized (CachePool.getInstance()) {
		    // The pool's administration timeout is saved and raised to Integer.MAX_VALUE for the
		    // duration of the edit. For example, a saved value of 60000 is put back by the finally
		    // below, even when editStructureRecords throws.
		    long regTimeOut = CachePool.getCacheAdministrationTimeout();
		    CachePool.setCacheAdministrationTimeout(Integer.MAX_VALUE);
		    try {
		    // The full id lists are dumped before and after the edit only at FINEST, since
		    // getAllIDs is called just for logging.
		    if (logger.isLoggable(Level.FINEST)) {
			logger.finest(
			    "all ids before: " + 
			    Arrays.toString(cache.getAllIDs().toArray()));
		    }
                    // All three change sets are applied in one call while both locks are held.
                    cache.editStructureRecords(insertRecords, updateRecords, deleteRecords);
            if (logger.isLoggable(Level.FINEST)) {
			logger.finest(
			    "all ids after: " + 
			    Arrays.toString(cache.getAllIDs().toArray()));
		    }
		    } finally {
		    // The timeout is restored while the pool lock is still held, so no other thread
		    // holding that lock can see the raised value afterwards.
		    CachePool.setCacheAdministrationTimeout(regTimeOut);
		    }
		}
	    }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "refresh cache on node returned");
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * Deletes cache on node.
     *
     * @param distributedTableInfo  distributed table info
     */
    public void deleteCacheOnNode(
            DistributedTableInfo distributedTableInfo
            ) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(
                    Level.FINEST, 
                    "delete cache on node called with parameters: " +
                    "tableName=" + distributedTableInfo.getTableName());
        }
        // The entry is removed from the map first, so later refresh or create calls stop finding
        // it even if the cleanup below fails. A missing entry is only logged, unlike in
        // refreshCacheOnNode, which throws.
        TargetCollectionAndCacheWrapper cachedTcWithCache = 
                cachedTargetCollection.remove(distributedTableInfo); 
        if (cachedTcWithCache == null) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "delete cache on node returned, cache was not loaded");
            }
            return;
        }
        try {
            synchronized (CachePool.getInstance()) {
                // The pool key is built from the repository UUID and the qualified collection name
                // in the stored collection's metadata.
                CachePool.getInstance().removeCacheFor(
                        CachePool.getCacheHashKey(
                        cachedTcWithCache.getTargetCollection().getMetaData().getRepositoryMetaDataUUID(),
                        cachedTcWithCache.getTargetCollection().getMetaData().getQualifiedCollectionName()));
                // The reset runs under the cache's monitor, which is taken inside the pool lock
                // here.
                synchronized (cachedTcWithCache.getCache()) {
                    cachedTcWithCache.getCache().resetCache();
                }
            }
            // The collection is closed after both locks are released.
            cachedTcWithCache.getTargetCollection().close();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "delete cache on node returned");
            }
        } catch (Exception e) {
            // Failures from the pool removal, the reset or the close are passed to handleError,
            // but the map entry is already gone by this point.
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * This returns the static map itself, not a copy, so changes made by callers and by this class
     * are visible on both sides.
     */
    public static Map<DistributedTableInfo, TargetCollectionAndCacheWrapper> 
            getCachedTargetCollection() {
        return cachedTargetCollection;
    }
}
