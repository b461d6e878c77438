/*
 * Stand-in for the vendor's CurrentTargetCollection (JChem library, not served by any registry): a collection of
 * structures that searches run on.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.db.cache.JChemCache;

/**
 * A searched collection: its metadata and the cache its rows are read from.
 */
public interface CurrentTargetCollection {

    void setJChemCache(JChemCache cache);

    TargetCollectionMetaData getMetaData();

    void close();
}
