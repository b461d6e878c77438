package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

/**
 * Creation of a structure index: the index table's storage, fingerprint and chemical-terms columns.
 */
public class IndexCreateInfo extends IndexingInfo {

    private static final long serialVersionUID = 1L;

    public String tablespaceName;

    /** Storage clause of the index table, may be null. */
    public String storageClose;

    /** {fingerprint bits, ones per pattern or -1, pattern length or -1}, or null for the defaults. */
    public int[] fpProperties;

    /** A SELECT returning the structures of the structural-key fingerprint, may be null. */
    public String structFpConfig;

    /** Chemical-terms columns as "name;type;expression". */
    public String[] autoCalcCtsWcn;

    /** Chemical-terms columns as "type;expression". */
    public String[] autoCalcCts;

    public String stndzerConfig;

    public boolean absoluteStereo;

    /** Load the structure cache once the index is built. */
    public boolean loadCache;

    public String getTablespaceName() {
        return tablespaceName;
    }

    public String getStorageClose() {
        return storageClose;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public String getStructFpConfig() {
        return structFpConfig;
    }

    public String[] getAutoCalcCtsWcn() {
        return autoCalcCtsWcn;
    }

    public String[] getAutoCalcCts() {
        return autoCalcCts;
    }

    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public boolean isLoadCache() {
        return loadCache;
    }
}
