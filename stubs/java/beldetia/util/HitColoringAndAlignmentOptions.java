/*
 * Stand-in for the vendor's HitColoringAndAlignmentOptions (JChem library, not served by any registry): how the hits
 * of a search are shown (see JChemSearch.getHitsAsMolecules).
 */
package beldetia.util;

import beldetia.common.util.CxOptions;

import java.awt.Color;
import java.io.Serializable;

/**
 * Hit display options: {@code hitColoring} (y/n, default n) colours the atoms of a hit that the query matches,
 * {@code hitColor} (e.g. {@code #ff0000}, the default) is their colour. The stand-in does not align hits.
 */
public class HitColoringAndAlignmentOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String[] NAMES = {"hitColoring", "hitColor"};

    private boolean coloringEnabled;

    private Color hitColor = Color.RED;

    /**
     * Sets the options of an option string ("name:value" entries, see CxOptions); null sets none.
     *
     * @throws IllegalArgumentException for an unknown option or a bad value
     */
    public static void setOptions(HitColoringAndAlignmentOptions options, String optionList) {
        CxOptions cxOptions = new CxOptions(NAMES, optionList);
        options.coloringEnabled = cxOptions.getBoolValue("hitColoring", options.coloringEnabled);
        String color = cxOptions.getStringValue("hitColor");
        if (color != null) {
            options.hitColor = Color.decode(color.trim());
        }
    }

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public Color getHitColor() {
        return hitColor;
    }
}
