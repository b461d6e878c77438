/*
 * Stand-in for the vendor's MolSearch (JChem library, not served by any registry): matches one query against
 * one target through the CDK (see Molecule): substructure, superstructure, duplicate, and match counting.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single-molecule search. Query and target are standardized with the standardizer if one is set, else aromatized;
 * the molecules given are not changed. The query is prepared once, at the first search after setQuery or
 * setStandardizer, so changes made to the query molecule afterwards are not seen. An empty query is contained in
 * every target.
 * Tautomer search is not available in the CDK: asked for, it matches without tautomers.
 */
public class MolSearch {

    private static final Logger logger = Logger.getLogger(MolSearch.class.getName());

    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);

    private Molecule query;

    /**
     * The query as matched (see prepare): made on the first search, dropped when the query or standardizer changes.
     */
    private Molecule preparedQuery;

    private Molecule target;

    private Standardizer standardizer;

    private boolean origTargetMayBeMarkush;

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        preparedQuery = null;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * The standardizer applied to query and target before matching; null: they are aromatized.
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        preparedQuery = null;
    }

    /**
     * Tells that the target may come from a Markush structure (matched as it is by the stand-in).
     */
    public void setOrigTargetMayBeMarkush(boolean origTargetMayBeMarkush) {
        this.origTargetMayBeMarkush = origTargetMayBeMarkush;
    }

    public boolean isMatching() throws SearchException {
        return search(true) > 0;
    }

    /**
     * The number of distinct matches (atom sets) of the query in the target; 0 or 1 for duplicate search.
     */
    public int getMatchCount() throws SearchException {
        return search(false);
    }

    private int search(boolean firstOnly) throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Query and target must be set");
        }
        if (searchOptions.getTautomerSearch() != 0 && logger.isLoggable(Level.FINE)) {
            logger.fine("Tautomer search is not available, matching without tautomers");
        }
        boolean stereo = searchOptions.isStereoSearch();
        try {
            if (preparedQuery == null) {
                preparedQuery = prepare(query);
            }
            Molecule q = preparedQuery;
            Molecule t = prepare(target);
            switch (searchOptions.getSearchType()) {
            case SearchConstants.SUBSTRUCTURE:
                if (q.getAtomCount() == 0) {
                    return firstOnly ? 1 : 0;
                }
                return q.getMatchCount(t, stereo, firstOnly);
            case SearchConstants.SUPERSTRUCTURE:
                return t.getMatchCount(q, stereo, firstOnly);
            case SearchConstants.DUPLICATE:
                return q.isSameStructure(t, stereo) ? 1 : 0;
            default:
                throw new SearchException("Search type " + searchOptions.getSearchType()
                        + " is not a single-molecule search");
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new SearchException(e.getMessage(), e);
        }
    }

    private Molecule prepare(Molecule mol) {
        Molecule copy = mol.clone();
        if (standardizer != null) {
            standardizer.standardize(copy);
        } else {
            copy.aromatize();
        }
        return copy;
    }
}
