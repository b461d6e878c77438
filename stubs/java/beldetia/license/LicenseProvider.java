/*
 * Stand-in for the vendor's LicenseProvider (JChem library, not served by any registry): the licences available to
 * this JVM, none.
 */
package beldetia.license;

import java.util.Collection;
import java.util.Collections;

/**
 * The available licences.
 */
public class LicenseProvider {

    private LicenseProvider() {
    }

    /**
     * @return no licence: the stand-in reads none
     */
    public static Collection<License> getAvailableLicenses() {
        return Collections.emptyList();
    }
}
