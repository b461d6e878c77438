/*
 * Stand-in for the vendor's SupergraphWrapper (JChem library, not served by any registry): the supergraph
 * of a Markush structure as a search structure.
 */
package com.beldetia.search.model;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * A Markush supergraph as a search structure.
 */
public class SupergraphWrapper implements ChemicalStructure {

    private final Supergraph supergraph;

    public SupergraphWrapper(Supergraph supergraph) {
        this.supergraph = supergraph;
    }

    @Override
    public Molecule asMolecule() {
        return supergraph.getMolecule();
    }
}
