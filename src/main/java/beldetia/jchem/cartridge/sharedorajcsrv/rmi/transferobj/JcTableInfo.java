package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

/**
 * A JChem structure-table operation sent through the RMI tunnel.
 */
public class JcTableInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 1 create, 2 regenerate, 3 drop, 4 list. */
    public int operation;

    public SessionInfo sessionInfo;

    public String jcPropTableName;

    public String tableName;

    /** Options of table creation: ctColCfg, tableType, tautomerEqualityMode. */
    public String options;

    /** Fingerprint: {bits, ones per pattern, edges per pattern}, or null for the defaults. */
    public int[] fpProps;

    /** Extra column definitions of the new table. */
    public String colDefs;

    public String standardizerConfig;

    public boolean absoluteStereo;

    @Override
    public String toString() {
        return "JcTableInfo[operation=" + operation + ", tableName=" + tableName + ", sessionInfo=" + sessionInfo + "]";
    }
}
