/*
 * Stand-in for the vendor's SearchTypeUtils (JChem library, not served by any registry): kinds of search types.
 */
package beldetia.sss;

/**
 * Classifies search types.
 */
public class SearchTypeUtils {

    private SearchTypeUtils() {
    }

    /**
     * True for the search types that ask whether query and target are the same structure.
     */
    public static boolean isEqualitySearch(int searchType) {
        return searchType == SearchConstants.DUPLICATE;
    }
}
