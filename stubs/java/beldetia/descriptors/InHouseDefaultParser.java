/*
 * Stand-in for the vendor's InHouseDefaultParser (JChem library, not served by any registry): reads
 * fingerprints given as text.
 */
package beldetia.descriptors;

import java.text.ParseException;

/**
 * Parser of fingerprints written as decimal integers separated by spaces, tabs or commas.
 */
public class InHouseDefaultParser {

    private InHouseDefaultParser() {
    }

    public static int[] string2IntArray(String fingerprint) throws ParseException {
        String[] words = fingerprint.trim().split("[\\s,]+");
        int[] fp = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            try {
                fp[i] = (int) Long.parseLong(words[i]);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a fingerprint word: " + words[i], i);
            }
        }
        return fp;
    }
}
