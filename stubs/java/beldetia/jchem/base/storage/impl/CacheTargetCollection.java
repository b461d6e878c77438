/*
 * Stand-in for the vendor's CacheTargetCollection (JChem library, not served by any registry): a collection
 * searched in its cache only, without a database connection; the stand-in's node searches run on these only.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

/**
 * The rows of a table held in a cache, with the table's metadata.
 */
public class CacheTargetCollection implements CurrentTargetCollection {

    private final CachedTargetCollectionMetaData metaData;

    private JChemCache cache;

    /**
     * @param ch not used: the collection reads its cache only
     * @param cache the cache, or null to set it later
     */
    public CacheTargetCollection(ConnectionHandler ch, CachedTargetCollectionMetaData metaData, JChemCache cache) {
        this.metaData = metaData;
        this.cache = cache;
    }

    @Override
    public void setJChemCache(JChemCache cache) {
        this.cache = cache;
    }

    public JChemCache getCache() {
        return cache;
    }

    @Override
    public TargetCollectionMetaData getMetaData() {
        return metaData;
    }

    @Override
    public void close() {
        cache = null;
    }
}
