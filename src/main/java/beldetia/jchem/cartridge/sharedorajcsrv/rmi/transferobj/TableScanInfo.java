package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

/**
 * A scan of an index table (a search or an evaluation) that returns its hits in chunks.
 */
public class TableScanInfo extends TableOpInfo {

    private static final long serialVersionUID = 1L;

    /** The option string of the operator. */
    public String options;

    /** The id the Oracle side gave the scan; error records of the scan carry it. */
    public long scanId;

    /** The condition the operator's value is compared with. */
    public PredicateInfo predicateInfo;

    /** The structure column of the index table. */
    public String structureColumnName;

    public String getOptions() {
        return options;
    }

    public long getScanId() {
        return scanId;
    }

    public PredicateInfo getPredicateInfo() {
        return predicateInfo;
    }

    public String getStructureColumnName() {
        return structureColumnName;
    }
}
