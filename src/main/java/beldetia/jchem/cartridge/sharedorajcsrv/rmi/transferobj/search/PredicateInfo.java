package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * The range an operator's value is compared with: start and stop (NaN for an open end) and the
 * flags: 1 exact match, 4 start included, 8 stop included.
 */
public class PredicateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double start;

    private final double stop;

    private final int opFlag;

    public PredicateInfo(double start, double stop, int opFlag) {
        this.start = start;
        this.stop = stop;
        this.opFlag = opFlag;
    }

    public double getStart() {
        return start;
    }

    public double getStop() {
        return stop;
    }

    public int getOpFlag() {
        return opFlag;
    }

    @Override
    public String toString() {
        return "PredicateInfo [start=" + start + ", stop=" + stop + ", opFlag=" + opFlag + "]";
    }
}
