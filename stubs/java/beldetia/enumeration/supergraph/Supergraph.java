/*
 * Stand-in for the vendor's Supergraph (JChem library, not served by any registry): the search graph of a
 * Markush structure. The CDK has no Markush enumeration; the stand-in's supergraph is the structure as drawn.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * The supergraph of a Markush structure.
 */
public class Supergraph {

    private final Molecule markush;

    /**
     * Stand-in: the supergraph of the Markush structure.
     */
    public Supergraph(Molecule markush) {
        this.markush = markush;
    }

    /**
     * Stand-in: the structure the supergraph stands for.
     */
    public Molecule getMolecule() {
        return markush;
    }

    /**
     * True if the molecule has R-group atoms or position variation bonds.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol.hasMarkushFeatures();
    }
}
