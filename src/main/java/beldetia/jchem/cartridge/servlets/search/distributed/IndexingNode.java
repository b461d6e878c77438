/*
 * Adds the indexing role of a node to AdminNode: remote access to the node's index data and to the
 * error records gathered for a search.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.AdminNode;

import java.rmi.RemoteException;

public interface IndexingNode extends AdminNode {

    public NodeIndexData getNodeIndexData() throws RemoteException;

    public ErrorRecord[] getErrorRecords(SearchInfo searchInfo) throws RemoteException;

}
