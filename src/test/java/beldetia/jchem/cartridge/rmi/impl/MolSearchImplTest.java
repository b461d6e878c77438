/*
 * Tests MolSearchImpl on single query–target pairs. search answers whether the query matches the
 * target, and matchCount counts the matches. Both take MolSearchParams built by one helper with
 * fixed standardization and tautomer settings. The default is substructure search; a null target
 * yields false or 0; a bad option or an unparsable query raises an exception.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.TautomerSearchParams;

import org.junit.jupiter.api.Test;

class MolSearchImplTest {

    /**
     * The constructor declares a checked exception, so the instance is built in a helper that
     * rethrows it unchecked and can initialise a field.
     */
    private final MolSearchImpl molSearch = createMolSearch();

    private static MolSearchImpl createMolSearch() {
        try {
            return new MolSearchImpl();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null target stays null rather than being wrapped. The structure type, standardization and
     * tautomer settings are the same for every call, and the helper is package-visible for other
     * tests.
     */
    static MolSearchParams params(String query, String target, String searchType, String options) {
        MolSearchParams params = new MolSearchParams();
        params.query = new InputData(query);
        params.target = target == null ? null : new InputData(target);
        params.searchType = searchType;
        params.options = options;
        params.structureType = 2;
        params.standardizationInfo = new SearchStandardizationParams(true, true, null);
        params.tautomerGenInfo = new TautomerSearchParams(false, false, null);
        return params;
    }

    @Test
    void searchFindsSubstructureByDefault() throws Exception {
        assertTrue(molSearch.search(params("c1ccccc1", "OC1=CC=CC=C1", null, null)));
        assertTrue(molSearch.search(params("[Cl-]", "[Na+].[Cl-]", null, null)));
        assertFalse(molSearch.search(params("c1ccccc1", "CCO", null, null)));
        // The two-line query matches phenol although phenol has no nitrogen, so a match by any one
        // line suffices.
        assertTrue(molSearch.search(params("N\nc1ccccc1", "Oc1ccccc1", null, null)));
        assertFalse(molSearch.search(params("c1ccccc1", null, null, null)));
    }

    @Test
    void searchWithExactAndStereoOptions() throws Exception {
        assertTrue(molSearch.search(params("OC1=CC=CC=C1", "Oc1ccccc1", null, "t:d")));
        // Phenol and cresol are different molecules, so the DUPLICATE search fails.
        assertFalse(molSearch.search(params("Oc1ccccc1", "Cc1ccc(O)cc1", "DUPLICATE", null)));
        // Opposite configurations do not match under t:d unless stereoSearch:n switches stereo
        // comparison off.
        assertFalse(molSearch.search(params("C[C@H](N)O", "C[C@@H](N)O", null, "t:d")));
        assertTrue(molSearch.search(params("C[C@H](N)O", "C[C@@H](N)O", null, "t:d stereoSearch:n")));
    }

    @Test
    void matchCountCountsMatchesAndNoneForNullTarget() throws Exception {
        // The two-carbon query fits propane in 2 ways; with no target there is nothing to count.
        assertEquals(2, molSearch.matchCount(params("CC", "CCC", null, null)));
        assertEquals(0, molSearch.matchCount(params("CC", null, null, null)));
    }

    @Test
    void badOptionAndBadQueryAreRefused() {
        assertThrows(IllegalOptionException.class, () -> molSearch.search(params("CC", "CCC", null, "bogus:1")));
        // The ring bond is left open, so the query does not parse.
        assertThrows(StructureFormatException.class, () -> molSearch.search(params("C1CC", "CCC", null, null)));
    }

    @Test
    void similaritySearchComparesFingerprints() throws Exception {
        // Cresol lies within dissimilarity 0.6 of phenol; hexylamine is not within 0.2.
        assertTrue(molSearch.search(params("Oc1ccccc1", "Cc1ccc(O)cc1", "SIMILARITY", "dissimilarityThreshold:0.6")));
        assertFalse(molSearch.search(params("Oc1ccccc1", "CCCCCCN", "SIMILARITY", "dissimilarityThreshold:0.2")));
    }
}
