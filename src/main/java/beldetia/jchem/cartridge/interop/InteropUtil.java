package beldetia.jchem.cartridge.interop;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Miscellaneous methods helping the interoperation between Data cartridge and RDBMS.
 * These includes conversion of binary data, objects and primitive values, string tokenization, etc.
 *
 */

public class InteropUtil {
    
    /**
     * Shared scratch buffer, used only inside the synchronized mdDataStringToBytes, so concurrent
     * callers take turns on the class lock.
     */
    private static final ByteArrayOutputStream mdFpTmpBuffer = new ByteArrayOutputStream();
    
    /**
     * Converts the given descriptor bytes to a string.
     *
     * IMPL:
     * Output string holds values consecutively, tab separated.
     */
    public static String mdByteArrayToString(byte[] bytes) {

        // Every byte, including the last, is followed by a tab, e.g. {1, -2} gives "1\t-2\t"; an
        // empty array gives "".
        StringBuilder sbuffer = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final byte b = bytes[i];
            sbuffer.append(b).append('\t');
        }

        return sbuffer.toString();
    }

    /**
     * Converts a tab separated descriptor string back to bytes.
     *
     * IMPL:
     * Input string built consecutively is presumed.
     */
    public static synchronized byte[] mdDataStringToBytes(String mdFpString) {
        
        // The buffer is static and reused, so without this reset bytes from the previous call
        // would prefix the result.
        mdFpTmpBuffer.reset();
        // StringTokenizer skips empty tokens, so the trailing tab written by mdByteArrayToString
        // adds no element. Tokens outside -128..127 make Byte.parseByte throw
        // NumberFormatException.
        StringTokenizer fpTokenizer = new StringTokenizer(mdFpString, "\t");
        while (fpTokenizer.hasMoreTokens()) {
            String byteString = fpTokenizer.nextToken();
            byte b = Byte.parseByte(byteString);
            InteropUtil.mdFpTmpBuffer.write(b);
        }
        
        // toByteArray returns a new array, so later reuse of the buffer does not change what the
        // caller holds.
        return InteropUtil.mdFpTmpBuffer.toByteArray();
    }
    
    /**
     * Parses the given string separated by delimiters, and returns the elements in an array.
     *
     * @param str the input String to be parsed
     * @param delimiter the delimiter
     * @return the array of parsed strings, or null if str is null or holds no elements.
     *         If the string does not hold delimiters, then the whole string is returned.
     */
    public static String[] parseStringList(String str, String delimiter) {

        if (str == null) {
            return null;
        }

        List<String> strList = new ArrayList<>();
        // Each character of delimiter is a separate delimiter and runs collapse, e.g. "a,,b" with
        // "," gives {"a", "b"}.
        StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
        while (tokenizer.hasMoreTokens()) {
            strList.add(tokenizer.nextToken());
        }


        // An empty string or one of only delimiters yields null, not an empty array.
        if (strList.isEmpty()) {
            return null;
        }

        return strList.toArray(new String[strList.size()]);
    }

    /**
     * Returns the stack trace of the given exception as a string.
     */
    public static String getStackTrace(Throwable throwable) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);

        return stringWriter.toString();

    }
    
    /**
     * Returns a number format with the current locale for prop values.
     */
    public static NumberFormat getNumberFormat() {
        
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        // Allows 30 fraction digits instead of the default 3, so small values are not rounded
        // away; with grouping off, 1234.5 prints without a separator like "1,234.5".
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        
        return nf;
    }
    
    /**
     * Returns a number format with the current locale and the given decimal separator, for prop values.
     */
    public static DecimalFormat getDecimalFormat(char decimalSeparator) {
        
        Locale locale = Locale.getDefault();
        DecimalFormat nf = (DecimalFormat) DecimalFormat.getNumberInstance(locale);
        // getDecimalFormatSymbols returns a copy, so the changed symbols only take effect once set
        // back on the format.
        DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(decimalSeparator);
        nf.setDecimalFormatSymbols(dfs);
        
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        
        return nf;
    }

    /**
     * Returns null for null input but an empty array when there are no tokens, unlike
     * parseStringList; a non-numeric token makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] parseIntList(String str, String delimiter) {

        if (str == null) {
            return null;
        }

        List<String> intList = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
        while (tokenizer.hasMoreTokens()) {
            intList.add(tokenizer.nextToken());
        }
        
        int[] intArray = new int[intList.size()];
        final int len = intList.size();
        for(int ix=0; ix<len; ix++)
            intArray[ix] = Integer.parseInt(intList.get(ix));
        
        return intArray;
    }
}
