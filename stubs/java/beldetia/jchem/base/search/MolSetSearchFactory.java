/*
 * Stand-in for the vendor's MolSetSearchFactory (JChem library, not served by any registry): makes the collections
 * and caches that searches on a search node run on.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

/**
 * Collections over JChem tables and index tables, and their caches.
 */
public class MolSetSearchFactory {

    private static final String NOT_YET = "The distributed node engine is not part of this build";

    private MolSetSearchFactory() {
    }

    public static CurrentTargetCollection createTargetCollection(ConnectionHandler ch, StructureCollection coll) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static CurrentTargetCollection createTargetCollection(ConnectionHandler ch, TargetCollectionMetaData md) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(ConnectionHandler ch,
            StructureCollection coll, String indexedTable, String indexedColumn) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    public static CurrentTargetCollection createTargetCollectionOnCartridgeTable(ConnectionHandler ch,
            TargetCollectionMetaData md, String indexedTable, String indexedColumn) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /**
     * @param indexedTable the indexed table of an index table, null for a JChem table
     */
    public static JChemCache createJChemCache(ConnectionHandler ch, TargetCollectionMetaData md,
                                              String indexedTable, String indexedColumn, boolean pinned) {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
