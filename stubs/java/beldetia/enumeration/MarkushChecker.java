/*
 * Stand-in for the vendor's MarkushChecker (JChem library, not served by any registry): tells Markush
 * structures (see Molecule.hasMarkushFeatures).
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Markush structure check.
 */
public class MarkushChecker {

    private MarkushChecker() {
    }

    /**
     * True if the molecule has R-group atoms or position variation bonds.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol.hasMarkushFeatures();
    }
}
