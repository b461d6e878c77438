package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * Thrown when the cartridge has no record of the index asked for.
 */
public class NoSuchJccIndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchJccIndexException(String message) {
        super(message);
    }
}
