/*
 * Stand-in for the vendor's CombinedFingerprintGenerator (JChem library, not served by any registry): the
 * settings of the structural fingerprints of a structure table.
 */
package beldetia.sss.screen;

import beldetia.standardizer.Standardizer;

/**
 * Generator of a table's combined structural fingerprint: the chemical hashed fingerprint of {@code intCount}
 * ints (paths of up to {@code patternLength} bonds, {@code bitsPerPattern} bits each) and the structural
 * fingerprint columns, molecules standardized first.
 */
public class CombinedFingerprintGenerator {

    private final int structFpColumnCount;

    private final String structFpConfig;

    private final Standardizer standardizer;

    private final int intCount;

    private final int patternLength;

    private final int bitsPerPattern;

    private final boolean reactionTable;

    public CombinedFingerprintGenerator(int structFpColumnCount, String structFpConfig, Standardizer standardizer,
            int intCount, int patternLength, int bitsPerPattern, boolean reactionTable) {
        this.structFpColumnCount = structFpColumnCount;
        this.structFpConfig = structFpConfig;
        this.standardizer = standardizer;
        this.intCount = intCount;
        this.patternLength = patternLength;
        this.bitsPerPattern = bitsPerPattern;
        this.reactionTable = reactionTable;
    }
}
