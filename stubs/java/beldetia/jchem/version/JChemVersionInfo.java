/*
 * Stand-in for the vendor's JChemVersionInfo (JChem library, not served by any registry):
 * the version of the chemistry library and of its table layout.
 */
package beldetia.jchem.version;

/**
 * Version information of the JChem library.
 */
public class JChemVersionInfo {

    private static final String VERSION = "24.3.0";

    private static final int JCHEM_TABLE_VERSION = 24030000;

    private JChemVersionInfo() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static int getJChemTableVersion() {
        return JCHEM_TABLE_VERSION;
    }
}
