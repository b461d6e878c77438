/*
 * Stand-in for the vendor's ParseException (JChem library, not served by any registry): an error in a
 * Chemical Terms expression, found when it is compiled or evaluated.
 */
package beldetia.nfunk.jep;

/**
 * A Chemical Terms expression error.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
