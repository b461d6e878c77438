/*
 * Stand-in for the vendor's MarkushAromata (JChem library, not served by any registry): aromatization of
 * Markush structures, here the aromatization of the structure as drawn (see Molecule.aromatize).
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * Aromatizes Markush structures.
 */
public class MarkushAromata {

    public void aromatize(Molecule markush) {
        markush.aromatize();
    }
}
