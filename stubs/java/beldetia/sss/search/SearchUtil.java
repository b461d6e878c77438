/*
 * Stand-in for the vendor's SearchUtil (JChem library, not served by any registry): how search queries are read.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;

/**
 * Search helpers.
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Whether a query is read as SMARTS: in a substructure search of a table that does not hold query structures.
     */
    public static boolean isSmartsQuery(SearchOptions searchOptions, boolean queryStructureTable) {
        return !queryStructureTable && searchOptions.getSearchType() == SearchConstants.SUBSTRUCTURE;
    }
}
