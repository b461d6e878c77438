/*
 * Holds a parsed molecule together with an optional reactant id, and can build one from raw
 * structure bytes. createReactant parses the bytes with query mode off, reads a single structure
 * and leaves the id null for callers to set.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

public class Reactant implements Cloneable {
    private Molecule molecule;
    private String reactantId;
    
    public Reactant(Molecule molecule, String reactantId) {
        this.molecule = molecule;
        this.reactantId = reactantId;
    }
    
    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getReactantId() {
        return reactantId;
    }

    public void setReactantId(String reactantId) {
        this.reactantId = reactantId;
    }

    @Override
    public Object clone() {
        // The molecule is copied through its own clone while the id string is shared; a null
        // molecule throws NullPointerException.
        return new Reactant(molecule.clone(), reactantId);
    }
    
    public static Reactant createReactant(byte[] struct) throws Exception {

        // Try-with-resources closes the importer whether reading succeeds or throws.
        try (
                MolImporter mi = new MolImporter(
                        new MolInputStream(new ByteArrayInputStream(struct)))) {
            mi.setQueryMode(false);
            final Molecule molecule = mi.read();

            return new Reactant(molecule, null);
        }
    }
    
}
