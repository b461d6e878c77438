/*
 * Stand-in for the vendor's HitDisplayResultOnNode (JChem library, not served by any registry): hits of a node's
 * search as structures.
 */
package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;

/**
 * The structures asked for, as SD file records with the hit colouring properties (null for a cd_id the node does
 * not hold or without a structure).
 */
public class HitDisplayResultOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] structures;

    public HitDisplayResultOnNode(String[] structures) {
        this.structures = structures;
    }

    public String[] getStructures() {
        return structures;
    }
}
