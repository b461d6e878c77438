/*
 * Stand-in for the vendor's MolContext (JChem library, not served by any registry): the molecule a
 * Chemical Terms expression is evaluated on.
 */
package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * Evaluation context holding a molecule.
 */
public class MolContext {

    private Molecule molecule;

    public MolContext() {
    }

    public MolContext(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
