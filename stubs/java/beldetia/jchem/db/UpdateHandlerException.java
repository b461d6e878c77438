/*
 * Stand-in for the vendor's UpdateHandlerException (JChem library, not served by any registry): a structure row
 * cannot be made or stored.
 */
package beldetia.jchem.db;

/**
 * Thrown when the values of a structure row cannot be computed or stored.
 */
public class UpdateHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateHandlerException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
