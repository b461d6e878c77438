/*
 * Holds a numeric interval read from a PredicateInfo and tests values against it. Whether each
 * bound is included is taken from bits of the operator flag, and a NaN bound stands for an open
 * side.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

/**
 * A numeric range predicate built from a PredicateInfo.
 * 
 */
public class CardinalPredicat {

    public final double start;
    public final double stop;
    public final boolean includeStart;
    public final boolean includeStop;
    public int operator;

    public CardinalPredicat(PredicateInfo predInfo){
        try {
            start = predInfo.getStart();
            stop = predInfo.getStop();
            operator = predInfo.getOpFlag();
            // Bit 4 marks an inclusive start and bit 8 an inclusive stop; flag 12 sets both.
            includeStart = (operator & 4) == 4;
            includeStop = (operator & 8) == 8;
        } catch(Exception e){
            // Any failure while reading the PredicateInfo is rethrown unchecked, so construction
            // never returns a half-filled object.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if a given double is matched by this statement.
     * 
     * @param value The double value.
     * @return True if matches, false otherwise.
     */
    public boolean isMatching(double value){
        boolean matches = false;
        // A NaN start leaves only an upper bound, which is inclusive only when operator is exactly
        // 8. For example, with stop 5, the value 5 matches under operator 8 but not under 0.
        if (Double.valueOf(start).isNaN()){
            matches = operator == 8?value <= stop:value < stop;
        }
        else if (Double.valueOf(stop).isNaN()){
            matches = operator == 4?value >= start:value > start;
        }
        else {
            // Here operator is compared as a whole value, not bit by bit. 13 tests equality with
            // start, 12 includes both bounds, 8 includes only stop, 4 includes only start, and any
            // other value excludes both. Example: with start 1, stop 5 and operator 4, the value 1
            // matches but 5 does not.
            matches =
                    operator == 13 ? value == start :
                            operator == 12 ? value <= stop && value >= start :
                                    operator == 8
                                            ? value <= stop && value > start
                                            : operator == 4
                                                    ? value < stop && value >= start
                                                    : value < stop && value > start;
        }
        return matches;
    }

    @Override
    public String toString() {
        return "CardinalPredicat [start=" + start + ", stop=" + stop
                + ", includeStart=" + includeStart + ", includeStop="
                + includeStop + ", operator=" + operator + "]";
    }
}
