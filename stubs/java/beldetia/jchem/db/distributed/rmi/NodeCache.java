/*
 * Stand-in for the vendor's NodeCache (JChem library, not served by any registry): the remote structure
 * caches of a search cloud node.
 */
package beldetia.jchem.db.distributed.rmi;

import java.rmi.Remote;

/**
 * The structure caches held by a node.
 */
public interface NodeCache extends Remote {
}
