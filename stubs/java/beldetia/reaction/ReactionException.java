/*
 * Stand-in for the vendor's ReactionException (JChem library, not served by any registry): the error of the
 * reactor (invalid reaction, reactants that do not fit it).
 */
package beldetia.reaction;

/**
 * A reaction could not be set up or run.
 */
public class ReactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
