package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;

import java.rmi.RemoteException;

/**
 * Remote-side adapter that delegates each call to the formula matcher in beldetia.sss.formula.
 * That class shares its simple name with the implemented interface, so it is always written fully
 * qualified.
 */
public class FormulaSearchImpl implements FormulaSearch {
    /** The keyword which refers to subformula searches. */
    public static final String SUBFORMULA = "sub";
    /** The keyword which refers to exact formula searches. */
    public static final String EXACT = "exact";
    /** The keyword which refers to exact subformula searches. */
    public static final String EXACT_SUBFORMULA = "exact_sub";

    /**
     * Decides if the target molecular formula matches the query formula
     * in the given kind of formula search.
     */
    public boolean isMatching(String target, String query, String searchType)
                throws RemoteException {
        // A new matcher is created per call, so concurrent remote calls share no matcher state.
        beldetia.sss.formula.FormulaSearch formulaSearch = new beldetia.sss.formula.FormulaSearch();
        try {
            // The target is validated before the query, so when both are bad only the target is
            // reported. Only the message of the original exception is kept, prefixed so the caller
            // can tell which argument failed.
            formulaSearch.setTarget(target);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Illegal target: "
                + iae.getMessage() + ": '" + target + "'");
        }
        try {
            formulaSearch.setQuery(query);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Illegal query: " + iae.getMessage() + ": '" + query + "'");
        }
        // The search type is resolved only after both formulas are accepted. A null type fails
        // here with a NullPointerException, not an IllegalArgumentException.
        formulaSearch.setSearchType(stringToSearchType(searchType));
        return formulaSearch.isMatching();
    }

    /**
     * Returns the string representation of <code>searchType</code>.
     * <code>searchType</code> has to be 1 (exact), 2 (exact subformula)
     * or 3 (subformula), otherwise an exception is thrown.
     */
    public static String searchTypeToString(int searchType) {
        // The keys must stay the inverse of stringToSearchType: 1 exact, 2 exact subformula, 3
        // subformula.
        switch(searchType){
            case 1:
                return EXACT;
            case 2:
                return EXACT_SUBFORMULA;
            case 3:
                return SUBFORMULA;
            default:
                throw new IllegalArgumentException("Unexpected formula search type: " + searchType);
        }
    }

    /**
     * Returns the numerical key of <code>searchType</code>.
     * <code>searchType</code> has to be {@link #SUBFORMULA}, {@link #EXACT}
     * or {@link #EXACT_SUBFORMULA}, otherwise an exception is thrown.
     */
    private static int stringToSearchType(String searchType){
        // Case is ignored, so "SUB" and "Exact_Sub" are accepted. Each test compares whole
        // strings, so "sub" never matches "exact_sub" and the order of the tests does not matter.
        if(searchType.equalsIgnoreCase(SUBFORMULA))
            return 3;
        if(searchType.equalsIgnoreCase(EXACT))
            return 1;
        if(searchType.equalsIgnoreCase(EXACT_SUBFORMULA))
            return 2;
        throw new IllegalArgumentException("Illegal formula search type: "
             + searchType);
    }
}
