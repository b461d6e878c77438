/*
 * Stand-in for the vendor's CDMarkushFromDB (JChem library, not served by any registry): a Markush structure
 * read from its stored form.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * A stored Markush structure: the structure and its supergraph.
 */
public class CDMarkushFromDB {

    private final Molecule markush;

    CDMarkushFromDB(Molecule markush) {
        this.markush = markush;
    }

    public Molecule getMarkush() {
        return markush;
    }

    public Supergraph getSupergraph() {
        return new Supergraph(markush);
    }
}
