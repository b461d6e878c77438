package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

/**
 * Rebuild of a structure index, optionally moving its table and changing the standardizer.
 */
public class IndexRebuildInfo extends IndexingInfo {

    private static final long serialVersionUID = 1L;

    /** Keep the stored index data, only upgrade the index. */
    public boolean skipRecalculation;

    /** New standardizer configuration, may be null. */
    public String stdConfig;

    /** Tablespace to move the index table to, may be null. */
    public String tableSpace;

    /** New storage clause of the index table, may be null. */
    public String storage;

    /** Load the structure cache once the index is rebuilt. */
    public boolean loadCache;

    public boolean isSkipRecalculation() {
        return skipRecalculation;
    }

    public String getStdConfig() {
        return stdConfig;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public String getStorage() {
        return storage;
    }

    public boolean isLoadCache() {
        return loadCache;
    }
}
