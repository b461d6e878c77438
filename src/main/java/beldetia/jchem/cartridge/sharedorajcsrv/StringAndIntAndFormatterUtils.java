package beldetia.jchem.cartridge.sharedorajcsrv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parsing delimited lists and printing arrays.
 */
public class StringAndIntAndFormatterUtils {

    private StringAndIntAndFormatterUtils() {
    }

    /**
     * @return the elements of an array as text, <code>[a, b]</code>
     */
    public static String flattenArray(Object[] array) {
        return Arrays.toString(array);
    }

    /**
     * @param delimiters the delimiter characters
     * @return the elements of the list, or null if the list is null or holds no element
     */
    public static String[] parseStringList(String list, String delimiters) {
        if (list == null) {
            return null;
        }
        List<String> elements = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(list, delimiters);
        while (tokenizer.hasMoreTokens()) {
            elements.add(tokenizer.nextToken());
        }
        return elements.isEmpty() ? null : elements.toArray(new String[elements.size()]);
    }

    /**
     * @param delimiters the delimiter characters
     * @return the integers of the list, or null if the list is null
     */
    public static int[] parseIntList(String list, String delimiters) {
        if (list == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(list, delimiters);
        int[] ints = new int[tokenizer.countTokens()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(tokenizer.nextToken());
        }
        return ints;
    }
}
