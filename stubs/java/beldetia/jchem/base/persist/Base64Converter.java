/*
 * Stand-in for the vendor's Base64Converter (JChem library, not served by any registry): Base64 text of bytes.
 */
package beldetia.jchem.base.persist;

import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, no line breaks).
 */
public class Base64Converter {

    private Base64Converter() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
