/*
 * Reaches one remote node over RMI through a single RmiDirectory built from the node's host:port
 * string. Each role method looks up a named remote server in that directory on every call and
 * casts it to the expected interface. A lookup or cast failure therefore surfaces when the method
 * is called, not when the object is constructed. The error-record method reads and then clears the
 * session's entries in the remote error cache.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;
import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.RemoteException;

public class SearchAndIndexingNodeRmi implements SearchAndIndexingNode {

    private final RmiDirectory rmiDirectory;

    public SearchAndIndexingNodeRmi(String hostPort) {
        rmiDirectory = new RmiDirectory(new RmiServerDesc(hostPort), true);
    }

    public void setLicense(String license) throws RemoteException {
        getNodeAdmin().setLicense(license);
    }

    @Override
    public NodeAdmin getNodeAdmin() throws RemoteException {
        return (NodeAdmin) rmiDirectory.getServer("SlaveNodeAdministration");
    }

    public NodeCache getNodeCache() throws RemoteException {
        return (NodeCache) rmiDirectory.getServer("SlaveNodeCache");
    }

    @Override
    public NodeIndexData getNodeIndexData() throws RemoteException {
        return (NodeIndexData) rmiDirectory.getServer("SlaveNodeIndexData");
    }

    public NodeSearch getNodeSearch() throws RemoteException {
        return (NodeSearch) rmiDirectory.getServer("SlaveNodeSearch");
    }

    @Override
    public void setPassword(UserInfo userInfo) throws RemoteException {
        ((RmiTunnel) rmiDirectory.getServer("Tunnel")).process(userInfo);
    }

    @Override
    public ErrorRecord[] getErrorRecords(SearchInfo searchInfo) throws RemoteException {
        String sessionId = searchInfo.getSessionInfo().getSessionId();
        // Errors are read before the cache is cleared; swapping the two calls would return
        // nothing.
        ErrorRecord[] ers = getErrorCache().getErrors(sessionId, searchInfo.getScanId(), Integer.MAX_VALUE);
        // clearCache takes only the session id, so everything cached for the session is cleared,
        // not just the entries for this scan id.
        getErrorCache().clearCache(sessionId);
        return ers;
    }
    private ErrorCache getErrorCache() throws RemoteException {
        return (ErrorCache) rmiDirectory.getServer("ErrorCache");
    }

    @Override
    public String getHostPort() {
        // SearchCloud compares this string with lines of the node list file to tell known nodes
        // from new ones. It must match the form used in that file, or a known node is added again.
        return rmiDirectory.getRmiServerDesc().toString();
    }

}
