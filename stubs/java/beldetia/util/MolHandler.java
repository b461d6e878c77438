/*
 * Stand-in for the vendor's MolHandler (JChem library, not served by any registry): reads one molecule from
 * a structure text and makes its chemical hashed fingerprint (see Molecule).
 */
package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.struc.Molecule;

/**
 * Holds the molecule read from a structure text.
 */
public class MolHandler {

    private final Molecule molecule;

    public MolHandler(String structure) throws MolFormatException {
        this(ByteArrayConverterUtil.convertToByteArray(structure), false);
    }

    public MolHandler(byte[] structure) throws MolFormatException {
        this(structure, false);
    }

    /**
     * Reads the first molecule of the structure; in query mode SMILES are read as SMARTS.
     */
    public MolHandler(byte[] structure, boolean queryMode) throws MolFormatException {
        this.molecule = MolImporter.importMol(structure, null, queryMode);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * The chemical hashed fingerprint of {@code intCount} ints: each path of up to {@code patternLength} bonds
     * sets {@code bitsPerPattern} bits.
     */
    public int[] generateFingerprintInInts(int intCount, int bitsPerPattern, int patternLength) {
        return molecule.getFingerprint(intCount, bitsPerPattern, patternLength);
    }
}
