/*
 * Stand-in for the vendor's LicenseHandler (JChem library, not served by any registry): grants nothing. Licence
 * files, licence strings and settings are not read; every product is unlicensed.
 */
package beldetia.license;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licences of this JVM: none. {@link #isLicensed} answers false, whatever is set, unless a test has called
 * {@link #setLicensedForTest}.
 */
public class LicenseHandler {

    private static final Logger logger = Logger.getLogger(LicenseHandler.class.getName());

    private static final LicenseHandler instance = new LicenseHandler();

    private volatile boolean licensedForTest;

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return instance;
    }

    /**
     * @return false (true only while a test has set it with {@link #setLicensedForTest})
     */
    public boolean isLicensed(String product) {
        return licensedForTest;
    }

    /**
     * For the project's tests only, which try licensed code from behind its licence check: makes
     * {@link #isLicensed} answer the given value. Nothing in the program calls it.
     */
    public void setLicensedForTest(boolean licensed) {
        licensedForTest = licensed;
    }

    /**
     * Stand-in: the file is not read; it grants nothing.
     */
    public void setLicenseFile(String path) throws LicenseProcessingException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Licence file not read by the stand-in: " + path);
        }
    }

    /**
     * Stand-in: the licence text is not read; it grants nothing.
     */
    public void setLicense(String license) throws LicenseProcessingException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Licence text not read by the stand-in");
        }
    }

    /**
     * Stand-in: the name of the licence environment is not used.
     */
    public void setGlobalLicenseEnvironment(String environment) {
    }
}
