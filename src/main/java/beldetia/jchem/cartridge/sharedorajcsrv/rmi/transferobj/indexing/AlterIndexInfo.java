package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

/**
 * Change of an index's parameters: error handling, chemical-terms columns and molecular descriptors.
 */
public class AlterIndexInfo extends IndexingInfo {

    private static final long serialVersionUID = 1L;

    /** Chemical-terms columns to drop, by expression. */
    public String[] delCts;

    /** Chemical-terms columns to drop, by column name. */
    public String[] delCtsWcn;

    /** Chemical-terms columns to add as "type;expression". */
    public String[] addCts;

    /** Chemical-terms columns to add as "name;type;expression". */
    public String[] addCtsWcn;

    public MdOperationsInfo mdOperationsInfo;

    public String[] getDelCts() {
        return delCts;
    }

    public String[] getDelCtsWcn() {
        return delCtsWcn;
    }

    public String[] getAddCts() {
        return addCts;
    }

    public String[] getAddCtsWcn() {
        return addCtsWcn;
    }

    public MdOperationsInfo getMdOperationsInfo() {
        return mdOperationsInfo;
    }
}
