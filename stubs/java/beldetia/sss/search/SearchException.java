/*
 * Stand-in for the vendor's SearchException (JChem library, not served by any registry): a search that
 * cannot be carried out.
 */
package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be carried out.
 */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
