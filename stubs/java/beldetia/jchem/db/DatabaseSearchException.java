/*
 * Stand-in for the vendor's DatabaseSearchException (JChem library, not served by any registry): a search over a
 * table that failed.
 */
package beldetia.jchem.db;

/**
 * A table search failed; the cause tells why.
 */
public class DatabaseSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseSearchException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
