/*
 * Stand-in for the vendor's FormulaSearch (JChem library, not served by any registry): compares molecular
 * formulas (parsed by the CDK, see Molecule.getElementCounts).
 */
package beldetia.sss.formula;

import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Formula search. Search types: 1 exact (the same elements and counts), 2 exact subformula (every query
 * element with the same count in the target, which may have other elements), 3 subformula (every query
 * element at least as often in the target). Fragments ("C2H6O.HCl") are counted together.
 */
public class FormulaSearch {

    private Map<String, Integer> target;

    private Map<String, Integer> query;

    private int searchType = 1;

    /**
     * @throws IllegalArgumentException if the text is not a formula
     */
    public void setTarget(String formula) {
        target = Molecule.getElementCounts(formula);
    }

    /**
     * @throws IllegalArgumentException if the text is not a formula
     */
    public void setQuery(String formula) {
        query = Molecule.getElementCounts(formula);
    }

    public void setSearchType(int searchType) {
        if (searchType < 1 || searchType > 3) {
            throw new IllegalArgumentException("Unknown formula search type: " + searchType);
        }
        this.searchType = searchType;
    }

    public boolean isMatching() {
        if (searchType == 1) {
            return query.equals(target);
        }
        for (Map.Entry<String, Integer> element : query.entrySet()) {
            int count = target.getOrDefault(element.getKey(), 0);
            if (searchType == 2 ? count != element.getValue() : count < element.getValue()) {
                return false;
            }
        }
        return true;
    }
}
