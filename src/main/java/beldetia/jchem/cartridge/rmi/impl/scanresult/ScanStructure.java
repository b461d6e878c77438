/*
 * Carries one scanned row to the hit finder and prefers the SMILES text over the stored structure.
 * When SMILES is present it becomes the structure and the flags are returned; otherwise the stored
 * structure is used and the flags are reported as null.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;

public class ScanStructure implements HitStructure {

    private final String smiles;

    private final InputData structure;

    private final String flags;

    public ScanStructure(String smiles, InputData structure, String flags) {
        this.smiles = smiles;
        this.structure = structure;
        this.flags = flags;
    }

    @Override
    public InputData getStructure() {
        if (smiles == null) {
            return structure;
        }

        return new InputData(smiles);
    }

    @Override
    public String getFlags() {
        if (smiles == null) {
            return null;
        }

        return flags;
    }
}
