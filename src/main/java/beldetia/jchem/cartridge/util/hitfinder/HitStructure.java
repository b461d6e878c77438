package beldetia.jchem.cartridge.util.hitfinder;

import beldetia.jchem.base.persist.impl.InputData;

/**
 * The structure of a scanned row, with the flags it is to be read with (null: none).
 */
public interface HitStructure {

    /**
     * The structure data of the scanned row.
     */
    InputData getStructure();

    /**
     * Null when the structure is read without flags.
     */
    String getFlags();
}
