package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * Figures of a finished search: the structures screened (unique and in total).
 */
public class SearchExecInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int screenedCountUnique;

    public final int screenedCountTotal;

    public SearchExecInfo(int screenedCountUnique, int screenedCountTotal) {
        this.screenedCountUnique = screenedCountUnique;
        this.screenedCountTotal = screenedCountTotal;
    }
}
