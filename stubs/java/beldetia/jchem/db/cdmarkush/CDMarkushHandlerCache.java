/*
 * Stand-in for the vendor's CDMarkushHandlerCache (JChem library, not served by any registry): reads stored
 * Markush structures. The stand-in's stored form is a structure text (molfile or CXSMILES) read as it is;
 * it keeps no handlers, so there is nothing to cache.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

/**
 * Reader of stored Markush structures.
 */
public class CDMarkushHandlerCache {

    /**
     * How the cache may be shared between threads.
     */
    public enum ThreadSafety {
        SYNCHRONIZED
    }

    /**
     * Whether the cache is looked at before parsing.
     */
    public enum CacheBehavior {
        CACHEFIRST
    }

    /**
     * The settings do not apply to the stand-in, which keeps nothing between calls.
     */
    public CDMarkushHandlerCache(ThreadSafety threadSafety, CacheBehavior cacheBehavior) {
    }

    public CDMarkushFromDB parseWithCompatibleHandler(byte[] data) throws MolFormatException {
        return new CDMarkushFromDB(MolImporter.importMol(data, null, null));
    }
}
