/*
 * Stand-in for the vendor's TargetCollectionAndCacheWrapper (JChem library, not served by any registry): a table's
 * cache on a node, with the collection searched and the count of searches running on it.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

/**
 * The collection and cache of a table on a node; a connected one also has the means to open a connection.
 * Stand-in: those means and the count of searches running are not kept (the node searches read the cache only).
 */
public class TargetCollectionAndCacheWrapper {

    private final CurrentTargetCollection targetCollection;

    private final JChemCache cache;

    /**
     * A connected collection: searches on it open a connection with the factory, user and property table.
     * Stand-in: the factory, user and property table have no effect.
     */
    public TargetCollectionAndCacheWrapper(CurrentTargetCollection targetCollection, JChemCache cache,
                                           ConnectionHandlerFactory connectionHandlerFactory, UserInfo userInfo,
                                           String propTableName) {
        this.targetCollection = targetCollection;
        this.cache = cache;
    }

    /**
     * An unconnected collection: searches on it read the cache only.
     */
    public TargetCollectionAndCacheWrapper(CurrentTargetCollection targetCollection, JChemCache cache) {
        this(targetCollection, cache, null, null, null);
    }

    public CurrentTargetCollection getTargetCollection() {
        return targetCollection;
    }

    public JChemCache getCache() {
        return cache;
    }

    /**
     * Stand-in: no effect.
     */
    public void incUseCnt() {
    }

    /**
     * Stand-in: no effect.
     */
    public void decUseCnt() {
    }
}
