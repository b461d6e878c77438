/*
 * Stand-in for the vendor's JChemLicenseUtil (JChem library, not served by any registry): names the product whose
 * licences are asked for; grants nothing (see LicenseHandler).
 */
package beldetia.util;

/**
 * The JChem product a program runs as.
 */
public class JChemLicenseUtil {

    /**
     * JChem products: JOC, the JChem Oracle Cartridge.
     */
    public enum JChemProduct {
        JOC
    }

    private JChemLicenseUtil() {
    }

    /**
     * Names the product that this program is; in the stand-in no licence follows from it.
     */
    public static void setLiceseInformation(JChemProduct jchemProduct) {
    }
}
