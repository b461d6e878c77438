/*
 * Stand-in for the vendor's AdminNode (JChem library, not served by any registry): a node of a distributed
 * search cloud that can be administered.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.NodeAdmin;

import java.rmi.RemoteException;

/**
 * A node of the search cloud, known by its host and port.
 */
public interface AdminNode {

    /**
     * @return {@code host:port} of the node
     */
    String getHostPort();

    NodeAdmin getNodeAdmin() throws RemoteException;
}
