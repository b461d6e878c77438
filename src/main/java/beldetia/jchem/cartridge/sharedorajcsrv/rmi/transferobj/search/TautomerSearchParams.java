/*
 * Carries the tautomer options of a one-to-one match between processes: separate flags for
 * computing generic tautomers on the query and on the target, plus an equality mode name. The
 * final fields are all set once by the constructor and only read afterwards.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * Tautomer handling of a one-to-one match.
 */
public class TautomerSearchParams implements Serializable {

    /**
     * Fixed so that deserialization does not rest on a hash computed from the class.
     */
    private static final long serialVersionUID = 1L;

    private final boolean calcQueryGenericTautomer;

    private final boolean calcTargetGenericTautomer;

    private final String tautomerEqualityMode;

    /**
     * @param tautomerEqualityMode the tautomer equality mode name, null for the default
     */
    public TautomerSearchParams(boolean calcQueryGenericTautomer, boolean calcTargetGenericTautomer,
                                String tautomerEqualityMode) {
        this.calcQueryGenericTautomer = calcQueryGenericTautomer;
        this.calcTargetGenericTautomer = calcTargetGenericTautomer;
        this.tautomerEqualityMode = tautomerEqualityMode;
    }

    public boolean isCalcQueryGenericTautomer() {
        return calcQueryGenericTautomer;
    }

    public boolean isCalcTargetGenericTautomer() {
        return calcTargetGenericTautomer;
    }

    /**
     * The mode is passed on as a plain name, not parsed here, so an unknown name is not caught at
     * construction.
     */
    public String getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
}
