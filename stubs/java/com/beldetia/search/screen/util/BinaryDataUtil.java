/*
 * Stand-in for the vendor's BinaryDataUtil (JChem library, not served by any registry): fingerprint
 * conversions between ints, bytes and bit counts.
 */
package com.beldetia.search.screen.util;

import java.nio.ByteBuffer;

/**
 * Fingerprint data conversions. Bytes hold the ints in order, each big-endian.
 */
public class BinaryDataUtil {

    private BinaryDataUtil() {
    }

    public static byte[] getFingerprintInBytes(int[] fingerprint) {
        ByteBuffer bytes = ByteBuffer.allocate(fingerprint.length * 4);
        bytes.asIntBuffer().put(fingerprint);
        return bytes.array();
    }

    /**
     * The number of ints that hold the given number of bits.
     */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }
}
