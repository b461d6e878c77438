/*
 * Pairs one operation keyword with its data string in an immutable, Serializable holder;
 * MdOperationsInfo gathers these into an array.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

/**
 * One molecular-descriptor operation (delMd, addMd, addMdConf, delMdConf, addDfltMdConf,
 * createDefaultMdTable) and its data.
 */
public class MdManagementInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String operation;

    private final String data;

    public MdManagementInfo(String operation, String data) {
        this.operation = operation;
        this.data = data;
    }

    public String getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Joins operation and data with one space; a null part prints as "null", so ("addMd",
        // null) gives "addMd null".
        return operation + " " + data;
    }
}
