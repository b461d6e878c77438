package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import beldetia.jchem.base.persist.impl.InputData;

import java.io.Serializable;

/**
 * The index row values computed for an inserted structure, for the Oracle side to store.
 */
public class InsertRespData implements Serializable {

    private static final long serialVersionUID = 1L;

    public int[] fps;

    public int flags;

    public String formula;

    public String sortableFormula;

    public int hashCode;

    public double mass;

    public String smilesOrSmarts;

    public InputData structure;

    public byte[] markushData;

    /** Molecular descriptor data of the structure. */
    public byte[][] mdFps;

    public int tautomerHashCode;

    public String tautomerFragmentHashCode;

    /** Base64. */
    public String screenDescriptor;

    /** {column name, value} of the user-defined columns. */
    public String[][] xColNamesAndValues;

    /** {column name, value} of the chemical-terms columns. */
    public String[][] ctColNamesAndValues;

    /** 1 if the structure is invalid. */
    public int invalid;

    public String[] errors;

    @Override
    public String toString() {
        return "InsertRespData[smilesOrSmarts=" + smilesOrSmarts + ", formula=" + formula + ", invalid=" + invalid + "]";
    }
}
