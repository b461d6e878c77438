package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.base.persist.impl.InputData;

/**
 * A scan that evaluates a Chemical Terms expression on each structure of an index.
 */
public class EvalChemTermInfo extends TableScanInfo {

    private static final long serialVersionUID = 1L;

    /** The Chemical Terms expression. */
    public InputData evalOptions;

    public InputData getEvalOptions() {
        return evalOptions;
    }
}
