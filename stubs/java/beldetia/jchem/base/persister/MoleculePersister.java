/*
 * Stand-in for the vendor's MoleculePersister (JChem library, not served by any registry): the structure
 * from its stored form, the cd_smiles value (CXSMILES, or CXSMARTS when the flags say so).
 */
package beldetia.jchem.base.persister;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;

/**
 * Reads a stored structure.
 */
public class MoleculePersister {

    private final String persisted;

    private final StructureFlagSet flags;

    public MoleculePersister(String persisted, StructureFlagSet flags) {
        this.persisted = persisted;
        this.flags = flags;
    }

    /**
     * @throws MolFormatException if the stored text cannot be read
     */
    public ChemicalStructure getChemicalStructure() throws MolFormatException {
        if (persisted == null) {
            throw new MolFormatException("No stored structure");
        }
        boolean smarts = flags.isCdSmilesContainsCxsmarts();
        return new MoleculeGraphWrapper(Molecule.parse(persisted, smarts ? "cxsmarts" : "cxsmiles", smarts));
    }
}
