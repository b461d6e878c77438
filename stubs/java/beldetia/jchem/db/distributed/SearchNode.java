/*
 * Stand-in for the vendor's SearchNode (JChem library, not served by any registry): a node of a distributed
 * search cloud that searches structure caches.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.RemoteException;

/**
 * A search node; it connects to the database with the credentials it is given.
 */
public interface SearchNode extends AdminNode {

    void setPassword(UserInfo userInfo) throws RemoteException;

    NodeCache getNodeCache() throws RemoteException;

    NodeSearch getNodeSearch() throws RemoteException;
}
