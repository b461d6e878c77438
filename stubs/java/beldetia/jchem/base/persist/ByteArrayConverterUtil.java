/*
 * Stand-in for the vendor's ByteArrayConverterUtil (JChem library, not served by any registry):
 * string and byte array conversions with one fixed character set.
 */
package beldetia.jchem.base.persist;

import java.nio.charset.StandardCharsets;

/**
 * Converts strings to bytes and back in UTF-8.
 */
public class ByteArrayConverterUtil {

    private ByteArrayConverterUtil() {
    }

    public static byte[] convertToByteArray(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
