/*
 * Stand-in for the vendor's MolFormatException (JChem library, not served by any registry):
 * a structure text that cannot be read.
 */
package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a structure cannot be read in its format.
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
