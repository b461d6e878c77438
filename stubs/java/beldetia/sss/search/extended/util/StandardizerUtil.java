/*
 * Stand-in for the vendor's StandardizerUtil (JChem library, not served by any registry): the default
 * standardizer configuration and the checks and variants that search needs.
 */
package beldetia.sss.search.extended.util;

import beldetia.standardizer.Standardizer;

import java.util.List;

/**
 * Standardizer helpers for search.
 */
public class StandardizerUtil {

    /**
     * The configuration used when none is given.
     */
    public static final String DEFAULT_STANDARDIZER_CONFIG = "aromatize";

    private StandardizerUtil() {
    }

    /**
     * Checks that the standardizer leaves molecules aromatized, as search and fingerprints compare aromatic forms.
     *
     * @throws IllegalArgumentException if its last aromaticity action is dearomatize
     */
    public static void checkStandardizer(Standardizer standardizer) {
        List<String> actions = standardizer.getActions();
        if (actions.lastIndexOf("dearomatize") > actions.lastIndexOf("aromatize")) {
            throw new IllegalArgumentException("The standardizer configuration must not end dearomatized for search");
        }
    }

    /**
     * The standardizer for queries: the same actions, as all stand-in actions leave query features (SMARTS) alone.
     */
    public static Standardizer createQueryStandardizer(Standardizer standardizer) {
        return new Standardizer(String.join("..", standardizer.getActions()));
    }
}
