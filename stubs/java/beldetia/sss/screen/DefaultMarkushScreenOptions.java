/*
 * Stand-in for the vendor's DefaultMarkushScreenOptions (JChem library, not served by any registry): Markush
 * screening options taken from search options.
 */
package beldetia.sss.screen;

import beldetia.sss.search.MolSearchOptions;

/**
 * Markush screening options of a search.
 */
public class DefaultMarkushScreenOptions implements MarkushScreenOptions {

    private final MolSearchOptions searchOptions;

    public DefaultMarkushScreenOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }
}
