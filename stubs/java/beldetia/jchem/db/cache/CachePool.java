/*
 * Stand-in for the vendor's CachePool (JChem library, not served by any registry): the structure caches held in
 * this JVM, by key.
 */
package beldetia.jchem.db.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded structure caches. A cache is keyed by the identifier of its table's property table (its repository)
 * and the table's qualified name.
 */
public class CachePool {

    private static final CachePool instance = new CachePool();

    private static volatile long cacheAdministrationTimeout = 60000;

    private final Map<String, JChemCache> caches = new ConcurrentHashMap<>();

    private CachePool() {
    }

    public static CachePool getInstance() {
        return instance;
    }

    /**
     * @return how long (ms) administering the caches (loading, changing) may wait for a cache in use
     */
    public static long getCacheAdministrationTimeout() {
        return cacheAdministrationTimeout;
    }

    public static void setCacheAdministrationTimeout(long timeout) {
        cacheAdministrationTimeout = timeout;
    }

    public static String getCacheHashKey(String repositoryId, String tableName) {
        return repositoryId + "|" + tableName.toUpperCase();
    }

    /**
     * @return the cache of the key, or null
     */
    JChemCache getCacheFor(String key) {
        return caches.get(key);
    }

    public void putCacheFor(String key, JChemCache cache) {
        caches.put(key, cache);
    }

    /**
     * Drops the cache of the key, if there is one.
     */
    public JChemCache removeCacheFor(String key) {
        return caches.remove(key);
    }

    Map<String, JChemCache> getCaches() {
        return caches;
    }
}
