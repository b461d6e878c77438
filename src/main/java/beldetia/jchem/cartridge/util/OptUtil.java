/*
 * Static helpers for option strings: a chiral-flag test, a parser for semicolon-separated
 * "field=column" lists, and order-sensitive equality of the parsed arrays.
 */
package beldetia.jchem.cartridge.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class OptUtil {

    private OptUtil() {
    }

    /**
     * True when 'C' or 'c' occurs anywhere in the text, so "xcy" counts; null gives false.
     */
    public static boolean isChiralFlagSet(String flags) {
        if (flags == null) {
            return false;
        }
        return (flags.indexOf('C') != -1 || flags.indexOf('c') != -1);
    }

    public static String[][] createField2ColNameMap(String optionString) {
        // Null, empty, or the literal text "null" all mean no mapping and yield null rather than
        // an empty array.
        if (optionString == null || optionString.isEmpty() || optionString.equals("null")) {
            return null;
        }
        List<String[]> l = new ArrayList<>();
        // Splits "f1=c1;f2=c2" into {"f1","c1"} and {"f2","c2"}, cutting at the first '=' so
        // "a=b=c" gives {"a","b=c"}; empty pieces from ";;" are skipped by StringTokenizer. A
        // piece without '=' makes substring throw StringIndexOutOfBoundsException.
        StringTokenizer tokenizer = new StringTokenizer(optionString, ";");
        while (tokenizer.hasMoreTokens()) {
            String f2c = tokenizer.nextToken();
            int eqSignPos = f2c.indexOf('=');
            String field = f2c.substring(0, eqSignPos);
            String column = f2c.substring(eqSignPos + 1);
            l.add(new String[]{field, column});
        }

        String[][] result = new String[l.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = l.get(i);
        }
        return result;
    }

    /**
     * Compares pair by pair in order, so the same pairs in a different order are unequal; null
     * arrays or null entries throw NullPointerException.
     */
    public static boolean equals(String[][] a, String[][] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            String[] sa = a[i];
            String[] sb = b[i];
            if (!equals(sa, sb)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String[] a, String[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            String sa = a[i];
            String sb = b[i];
            if (!sa.equals(sb)) {
                return false;
            }
        }
        return true;
    }
}
