/*
 * Stand-in for the vendor's CacheUpdaterType (JChem library, not served by any registry): how a structure cache
 * follows the changes of its table.
 */
package beldetia.jchem.base.storage.cache;

/**
 * Cache updating: directly, by the changes handed to the cache.
 */
public enum CacheUpdaterType {

    DIRECT;

    /**
     * @return the updating of caches on search nodes: the master hands them the changes
     */
    public static CacheUpdaterType getDefaultTypeOnNode() {
        return DIRECT;
    }
}
