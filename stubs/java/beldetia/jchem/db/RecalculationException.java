/*
 * Stand-in for the vendor's RecalculationException (JChem library, not served by any registry): recomputing the
 * columns of a table failed.
 */
package beldetia.jchem.db;

/**
 * Thrown when recomputing the derived columns of a structure table or index table fails.
 */
public class RecalculationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecalculationException(String message, Throwable cause) {
        super(message, cause);
    }
}
