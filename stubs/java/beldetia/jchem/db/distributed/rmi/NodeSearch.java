/*
 * Stand-in for the vendor's NodeSearch (JChem library, not served by any registry): the remote searches of a
 * search cloud node.
 */
package beldetia.jchem.db.distributed.rmi;

import java.rmi.Remote;

/**
 * The searches run on a node.
 */
public interface NodeSearch extends Remote {
}
