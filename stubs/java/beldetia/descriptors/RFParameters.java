/*
 * Stand-in for the vendor's RFParameters (JChem library, not served by any registry): the parameters of a
 * reaction fingerprint.
 */
package beldetia.descriptors;

/**
 * Reaction fingerprint parameters: length in bits, path length in bonds, bits set per path.
 */
public class RFParameters {

    int length = 1024;

    int bondCount = 7;

    int bitCount = 3;

    public void setLength(int length) {
        this.length = length;
    }

    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }
}
