package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.io.Serializable;

/**
 * A structure inserted into an indexed table or a JChem table, for which the index row values are asked.
 */
public class InsertReqData implements Serializable {

    private static final long serialVersionUID = 1L;

    public SessionInfo userInfo;

    /** The index table, or the JChem table. */
    public String tableName;

    public String propTableName;

    /** Validity timestamp of the table, as the Oracle side last saw it. */
    public String tableTimeStamp;

    public boolean isJChemTable;

    /** Flags of the structure ("C": chiral flag set), may be null. */
    public String flags;

    public boolean haltOnError;

    /** Map of user-defined columns to molecule properties, may be null. */
    public String userDefinedColMap;

    private InputData structure;

    public InputData getStructure() {
        return structure;
    }

    public void setStructure(InputData structure) {
        this.structure = structure;
    }

    @Override
    public String toString() {
        return "InsertReqData[tableName=" + tableName + ", isJChemTable=" + isJChemTable + ", flags=" + flags
                + ", structure=" + structure + "]";
    }
}
