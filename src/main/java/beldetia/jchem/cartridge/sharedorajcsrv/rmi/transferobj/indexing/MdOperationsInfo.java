/*
 * Wraps an array of MdManagementInfo entries; AlterIndexInfo carries it.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

/**
 * The molecular-descriptor operations of an index alteration.
 */
public class MdOperationsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is stored and returned as given, so a caller that changes it changes this object
     * too.
     */
    private final MdManagementInfo[] mdManagementInfo;

    public MdOperationsInfo(MdManagementInfo[] mdManagementInfo) {
        this.mdManagementInfo = mdManagementInfo;
    }

    public MdManagementInfo[] getMdManagementInfo() {
        return mdManagementInfo;
    }
}
