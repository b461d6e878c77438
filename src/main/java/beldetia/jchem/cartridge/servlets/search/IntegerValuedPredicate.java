/*
 * Turns the start, stop and operator flag of a PredicateInfo into MatchCountOptions, and decides
 * whether a predicate asks for non-hits. A NaN start or stop marks an open end of the range, and
 * the flag value chooses which ends are inclusive.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.sss.search.MatchCountOptions;

/**
 * Integer valued range of a search predicate.
 */
public class IntegerValuedPredicate {
  private final PredicateInfo predInfo;

  public IntegerValuedPredicate(PredicateInfo predicateInfo) {
    predInfo = predicateInfo;
  }

  public MatchCountOptions getMatchCountOptions() {
    // With no predicate, or with both ends NaN, the result is a range from 0 to 0 with neither end
    // included.
    if (predInfo == null || (Double.isNaN(predInfo.getStart())
        && Double.isNaN(predInfo.getStop())))
      return new MatchCountOptions(0, false, 0, false);

    int op = predInfo.getOpFlag();
    
    if (Double.isNaN(predInfo.getStart())) {
      // The cast truncates, so a stop of 3.7 becomes 3. Only a flag of exactly 8 makes this end
      // inclusive, so a flag of 12 still gives "<".
      int stop = (int) predInfo.getStop();
      if (op == 8)
        return new MatchCountOptions("<=", stop);
      else
        return new MatchCountOptions("<", stop);
    }
    
    if (Double.isNaN(predInfo.getStop())) {
      int strt = (int) predInfo.getStart();
      if (op == 4)
        return new MatchCountOptions(">=", strt);
      else
        return new MatchCountOptions(">", strt);
    }

    
    int strt = (int) predInfo.getStart();
    int stop = (int) predInfo.getStop();

    
    // Flags are compared as whole values. For start 2 and stop 5, flag 12 includes both ends, and
    // flag 13 ignores stop and matches exactly 2. Any other value, 0 included, excludes both ends.
    switch (op) {
      case 4:
        return new MatchCountOptions(strt, true, stop, false);
      case 8:
        return new MatchCountOptions(strt, false, stop, true);
      case 12:
        return new MatchCountOptions(strt, true, stop, true);
      case 13:
        return new MatchCountOptions("=", strt);
      default:      
        return new MatchCountOptions(strt, false, stop, false);        
    }
  }
  
  


  /**
   * <p>
   * Gets the return non hits of this IntegerValuedPredicate.
   * </p>
   * 
   * @return The return non hits of this IntegerValuedPredicate.
   */
  public boolean getReturnNonHits() {
    if (predInfo == null)
      return false;
    int op = predInfo.getOpFlag();
    String errMessage = null;
    if ((op & 1) != 1)
      errMessage = "Not indexExactMatch";
    if ((op & 4) == 4 && (op & 8) != 8)
      errMessage = "include start, but not include stop";
    if ((op & 4) != 4 && (op & 8) == 8)
      errMessage = "include stop, but not include start";
    // This method can return only when bits 4 and 8 are both set. Both ends NaN gives false, and
    // equal ends give true only when they are 0, as in start = stop = 0. Every other case throws,
    // with the message of the last check that set one.
    if ((op & 4) == 4 && (op & 8) == 8) {
      double start = predInfo.getStart();
      double stop = predInfo.getStop();
      if (Double.isNaN(start) && Double.isNaN(stop))
        return false;
      if (start == stop) {
        return start == 0d;
      }
      errMessage = "include stop and include start, but start and stop differ.";
    }
    throw new IllegalArgumentException("Invalid predicate information: " + errMessage + " ("
        + predInfo + ")");
  }  
  
}
