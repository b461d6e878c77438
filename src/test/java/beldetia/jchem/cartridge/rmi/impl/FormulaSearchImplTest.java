/*
 * Tests FormulaSearchImpl.isMatching for the search types exact, exact_sub and sub. It also checks
 * that an unparsable query formula or an unknown search type raises IllegalArgumentException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormulaSearchImplTest {

    private final FormulaSearchImpl formulaSearch = new FormulaSearchImpl();

    @Test
    void matchesExactExactSubAndSubFormulas() throws Exception {
        assertTrue(formulaSearch.isMatching("C6H6O", "C6H6O", "exact"));
        assertFalse(formulaSearch.isMatching("C7H8O", "C6H6O", "exact"));
        // The query matches because it equals one dot-separated component of the target, NaCl.
        assertTrue(formulaSearch.isMatching("C6H6O.NaCl", "NaCl", "exact_sub"));
        // C6H5 fits within the element counts of C6H6O. N does not occur in it at all.
        assertTrue(formulaSearch.isMatching("C6H6O", "C6H5", "sub"));
        assertFalse(formulaSearch.isMatching("C6H6O", "N", "sub"));
    }

    @Test
    void refusesBadFormulaAndSearchType() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> formulaSearch.isMatching("C6H6O", "C6H6Xx(", "sub"));
        assertTrue(e.getMessage().contains("Illegal query"), e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> formulaSearch.isMatching("C6H6O", "C6H6O", "foo"));
    }
}
