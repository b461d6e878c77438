package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

/**
 * The error handling modes of indexing: <code>y</code> halts on the first error, <code>n</code> goes on and fails at the end,
 * <code>nf</code> and <code>nfp</code> go on and log each error in the error table.
 */
public class IndexingErrorHandlingOptions {

    private IndexingErrorHandlingOptions() {
    }

    /**
     * @return whether the indexing operation runs in the given error handling mode
     */
    public static boolean is(IndexingInfo indexingInfo, String mode) {
        return mode.equals(indexingInfo.getErrorHandlingMode());
    }
}
