/*
 * Stand-in for the vendor's MatchCountOptions (JChem library, not served by any registry): the range of match
 * counts that makes a hit (jc_matchcount).
 */
package beldetia.sss.search;

import java.io.Serializable;

/**
 * A range of match counts: a hit is a target in which the query matches a number of times within the range.
 */
public class MatchCountOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long start;

    private final boolean inclStart;

    private final long stop;

    private final boolean inclStop;

    /**
     * The counts between start and stop.
     */
    public MatchCountOptions(int start, boolean inclStart, int stop, boolean inclStop) {
        this.start = start;
        this.inclStart = inclStart;
        this.stop = stop;
        this.inclStop = inclStop;
    }

    /**
     * The counts that compare with the value as the operator says: {@code <=, <, >=, >} or {@code =}.
     */
    public MatchCountOptions(String op, int value) {
        boolean upper = op.startsWith("<");
        boolean lower = op.startsWith(">");
        if (!upper && !lower && !op.equals("=")) {
            throw new IllegalArgumentException("Unknown operator: " + op);
        }
        start = upper ? Long.MIN_VALUE : value;
        stop = lower ? Long.MAX_VALUE : value;
        inclStart = upper || !lower || op.endsWith("=");
        inclStop = lower || !upper || op.endsWith("=");
    }

    /**
     * Whether the count is within the range.
     */
    public boolean isMatching(int count) {
        return (count > start || inclStart && count == start) && (count < stop || inclStop && count == stop);
    }

    @Override
    public String toString() {
        return (inclStart ? "[" : "(") + start + ", " + stop + (inclStop ? "]" : ")");
    }
}
