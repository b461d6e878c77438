/*
 * Stand-in for the vendor's ChemicalStructure (JChem library, not served by any registry): a structure
 * prepared for search.
 */
package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A structure as search sees it.
 */
public interface ChemicalStructure {

    Molecule asMolecule();
}
