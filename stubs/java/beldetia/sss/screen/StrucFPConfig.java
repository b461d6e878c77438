/*
 * Stand-in for the vendor's StrucFPConfig (JChem library, not served by any registry): the structural keys of an
 * index's structural-key fingerprint.
 */
package beldetia.sss.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The structural keys: one substructure (query) per fingerprint bit, in order, written as structure texts.
 */
public class StrucFPConfig {

    private List<String> molStrings = new ArrayList<>();

    private boolean queries;

    /**
     * @param queries whether the structures are read as queries (SMILES as SMARTS)
     */
    public void setMolStrings(List<String> molStrings, boolean queries) {
        this.molStrings = new ArrayList<>(molStrings);
        this.queries = queries;
    }

    public List<String> getMolStrings() {
        return molStrings;
    }

    public boolean isQueries() {
        return queries;
    }
}
