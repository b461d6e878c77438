/*
 * Stand-in for the vendor's BinaryDataUtil (JChem library, not served by any registry): fingerprint
 * conversions between ints, bytes and bit counts.
 */
package com.beldetia.search.screen.util;

import java.nio.ByteBuffer;

/**
 * Fingerprint data conversions. Bytes hold the ints in order, each big-endian. Also the fingerprint arithmetic
 * the other stand-ins share: bit cover (screening) and the bit counts of the Tanimoto coefficient.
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

    /**
     * Whether every bit of the query fingerprint is set in the target fingerprint; the target is read as zeros
     * past its end.
     */
    public static boolean containsAllBits(int[] target, int[] query) {
        for (int i = 0; i < query.length; i++) {
            if ((query[i] & ~(i < target.length ? target[i] : 0)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bit counts of the Tanimoto coefficient of two fingerprints, the shorter one read as zeros past its end.
     *
     * @return the number of bits set in both, then the number of bits set in either
     */
    public static int[] getTanimotoBitCounts(int[] a, int[] b) {
        int common = 0;
        int either = 0;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            common += Integer.bitCount(x & y);
            either += Integer.bitCount(x | y);
        }
        return new int[] {common, either};
    }
}
