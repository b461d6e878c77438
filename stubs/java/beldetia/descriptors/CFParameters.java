/*
 * Stand-in for the vendor's CFParameters (JChem library, not served by any registry): the parameters of
 * chemical fingerprints; here only the number format their values are written in.
 */
package beldetia.descriptors;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Chemical fingerprint parameters.
 */
public class CFParameters {

    /**
     * The format of fingerprint values: integers, without grouping, in any locale the same.
     */
    public DecimalFormat getDecForm() {
        return new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    }
}
