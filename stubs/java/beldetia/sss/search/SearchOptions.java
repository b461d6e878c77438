/*
 * Stand-in for the vendor's SearchOptions (JChem library, not served by any registry): the search type and
 * the option string every search accepts.
 */
package beldetia.sss.search;

import beldetia.common.util.CxOptions;
import beldetia.sss.SearchConstants;

import java.io.Serializable;
import java.util.Map;

/**
 * Options common to all searches. Option {@code t} sets the search type: {@code s} substructure,
 * {@code d} duplicate, or the name of a {@link SearchConstants} field (e.g. {@code superstructure}).
 */
public class SearchOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private int searchType;

    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Sets each option of an option string (see CxOptions) with {@link #setOption}.
     */
    public void setOptions(String options) {
        for (Map.Entry<String, String> option : new CxOptions(options).asMap().entrySet()) {
            setOption(option.getKey(), option.getValue());
        }
    }

    /**
     * Sets one option.
     *
     * @throws IllegalArgumentException for an unknown option or value
     */
    public void setOption(String name, String value) {
        if (!name.equalsIgnoreCase("t")) {
            throw new IllegalArgumentException("Unknown search option: " + name);
        }
        if (value.equalsIgnoreCase("s")) {
            searchType = SearchConstants.SUBSTRUCTURE;
        } else if (value.equalsIgnoreCase("d")) {
            searchType = SearchConstants.DUPLICATE;
        } else {
            try {
                searchType = SearchConstants.class.getField(value.toUpperCase()).getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown search type: " + value);
            }
        }
    }
}
