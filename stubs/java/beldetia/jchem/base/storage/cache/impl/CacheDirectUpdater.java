/*
 * Stand-in for the vendor's CacheDirectUpdater (JChem library, not served by any registry): the updater of a
 * structure cache that is given the changes of its table.
 */
package beldetia.jchem.base.storage.cache.impl;

/**
 * Updates a cache with the changes handed to it; a cache-preferred one serves reads from the cache.
 */
public class CacheDirectUpdater {

    /**
     * Stand-in: no effect.
     */
    public void setCachePreferred(boolean cachePreferred) {
    }
}
