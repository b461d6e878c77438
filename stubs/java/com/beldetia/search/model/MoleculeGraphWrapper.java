/*
 * Stand-in for the vendor's MoleculeGraphWrapper (JChem library, not served by any registry): a molecule
 * as a search structure.
 */
package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A molecule as a search structure.
 */
public class MoleculeGraphWrapper implements ChemicalStructure {

    private final Molecule molecule;

    public MoleculeGraphWrapper(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Molecule asMolecule() {
        return molecule;
    }
}
