/*
 * Stand-in for the vendor's MolSetSearchFactory (JChem library, not served by any registry): makes the collections
 * and caches that searches on a search node run on.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

/**
 * Collections over JChem tables and index tables, and their caches. The stand-in's collections are searched in
 * their caches (CacheTargetCollection); the metadata given is that of a node cache (CachedTargetCollectionMetaData).
 */
public class MolSetSearchFactory {

    private MolSetSearchFactory() {
    }

    public static CurrentTargetCollection createTargetCollection(ConnectionHandler ch, StructureCollection coll) {
        return new CacheTargetCollection(ch, new CachedTargetCollectionMetaData(coll.getStructureCollectionMetaData()),
                null);
    }

    public static CurrentTargetCollection createTargetCollection(ConnectionHandler ch, TargetCollectionMetaData md) {
        return new CacheTargetCollection(ch, (CachedTargetCollectionMetaData) md, null);
    }

    /**
     * The indexed table and column are not read.
     */
    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(ConnectionHandler ch,
            StructureCollection coll, String indexedTable, String indexedColumn) {
        return createTargetCollection(ch, coll);
    }

    /**
     * The indexed table and column are not read.
     */
    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(ConnectionHandler ch,
            TargetCollectionMetaData md, String indexedTable, String indexedColumn) {
        return createTargetCollection(ch, md);
    }

    /**
     * A node cache of the table, kept in the CachePool (under the table's repository and name) in place of any
     * other cache of the table.
     *
     * @param indexedTable the indexed table of an index table, null for a JChem table
     */
    public static JChemCache createJChemCache(ConnectionHandler ch, TargetCollectionMetaData md,
                                              String indexedTable, String indexedColumn, boolean pinned) {
        CachedTargetCollectionMetaData cmd = (CachedTargetCollectionMetaData) md;
        JChemCache cache = new JChemCache(md.getQualifiedCollectionName(), indexedTable != null,
                cmd.getIdAcceptor(), cmd.getProperties(), pinned);
        CachePool.getInstance().putCacheFor(CachePool.getCacheHashKey(md.getRepositoryMetaDataUUID(),
                md.getQualifiedCollectionName()), cache);
        return cache;
    }
}
