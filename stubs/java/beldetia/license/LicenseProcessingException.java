/*
 * Stand-in for the vendor's LicenseProcessingException (JChem library, not served by any registry): a licence
 * that cannot be processed (the stand-in never throws it: it reads no licence).
 */
package beldetia.license;

/**
 * A licence could not be processed.
 */
public class LicenseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseProcessingException(String message) {
        super(message);
    }
}
