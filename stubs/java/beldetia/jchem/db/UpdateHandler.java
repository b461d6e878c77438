/*
 * Stand-in for the vendor's UpdateHandler (JChem library, not served by any registry): the defaults of
 * JChem structure tables.
 */
package beldetia.jchem.db;

/**
 * JChem structure table maintenance.
 */
public class UpdateHandler {

    /** Default fingerprint length in ints, by table type (molecules, reactions, any structures, Markush, queries). */
    public static final int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};

    /** Default number of bits set per pattern, by table type. */
    public static final int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 3, 2, 2, 2};

    /** Default maximal pattern (path) length, by table type. */
    public static final int[] FP_DEFAULT_PATTERN_LENGTH = {6, 5, 6, 6, 6};

    private UpdateHandler() {
    }
}
