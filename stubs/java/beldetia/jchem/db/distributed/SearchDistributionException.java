/*
 * Stand-in for the vendor's SearchDistributionException (JChem library, not served by any registry): a failure
 * of the distributed search cloud.
 */
package beldetia.jchem.db.distributed;

/**
 * Thrown when the search cloud cannot be set up or reached.
 */
public class SearchDistributionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SearchDistributionException(String message, Throwable cause) {
        super(message, cause);
    }
}
