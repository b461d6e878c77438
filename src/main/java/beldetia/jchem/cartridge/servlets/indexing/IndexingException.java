package beldetia.jchem.cartridge.servlets.indexing;

/**
 * Thrown when indexing stops on errors, e.g. the errors kept back while indexing in batches.
 */
public class IndexingException extends Exception {

    private static final long serialVersionUID = 1L;

    public IndexingException(String message) {
        super(message);
    }
}
