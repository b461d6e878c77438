/*
 * Stand-in for the vendor's PersistenceException (JChem library, not served by any registry): a structure table
 * cannot be opened.
 */
package beldetia.jchem.base.storage;

/**
 * Thrown when a structure table or index table is not known or its settings cannot be read.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
