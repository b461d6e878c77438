/*
 * Keeps one process-wide list of remote nodes and sends administrative calls to every node in
 * turn. The list is built from a node list file that is found in the same directory as the server
 * configuration file. refreshNodeList only appends nodes whose host:port is not yet present, and
 * changeNodeConfig swaps one node in place; these two are synchronized with each other. Readers
 * use the same copy-on-write list, so they iterate over a snapshot and never see a change half
 * applied. The three getter views expose that one list under different role types.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.AdminNode;
import beldetia.jchem.db.distributed.SearchDistributionException;
import beldetia.jchem.db.distributed.SearchNode;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents the node set of JChem Cartridge Search Cloud.
 * 
 */
public abstract class SearchCloud {

    /**
     * The mutable list of nodes.
     */
    private final static List<SearchAndIndexingNode> nodes = new CopyOnWriteArrayList<SearchAndIndexingNode>();

    /**
     * Reads the node list file and registers the nodes that are not yet
     * known.
     * 
     * @throws SearchDistributionException
     */
    public static synchronized void refreshNodeList() throws SearchDistributionException {
        try {
            List<String> nodeConfigList = readList();
            for(SearchNode n : nodes) {
                // Removes one matching line per known node, so the lines left are new entries. For
                // example, file lines a:1 and b:2 with a:1 already known leave only b:2, which is
                // then appended.
                nodeConfigList.remove(n.getHostPort());
            }
            for(String hostPort : nodeConfigList) {
                nodes.add(new SearchAndIndexingNodeRmi(hostPort));
            }
        } catch (Exception e) {
            // Any failure, including a missing config property or a missing node list file, is
            // rethrown as SearchDistributionException with the cause kept.
            throw new SearchDistributionException("Error while refreshing node list", e);
        }
    }

    private static List<String> readList() throws IOException {
        List<String> l = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(getNodeListFile()))) {
            // Each line is kept exactly as read, with no trimming and no skipping of blank lines,
            // and becomes a host:port entry.
            for(String line = br.readLine(); line != null; line = br.readLine()) {
                l.add(line);
            }
        }
        return l;
    }

    private static File getNodeListFile() throws IOException {
        // Get value
        String searchNodeListConfigValue = JccConfig.getInstance().getProperty(
                "search.node.list.file");
        
        if(searchNodeListConfigValue == null) {
            // Thrown before any file access; refreshNodeList turns it into a
            // SearchDistributionException.
            throw new IllegalArgumentException("No node list given");
        }
        
        // Resolve the file relative to the config file's directory
        File f = new File(new File(JccConfig.getInstance().getServerConfigFileName()).getAbsoluteFile().getParent() + File.separator + searchNodeListConfigValue);
        
        if(!f.exists()) {
            // getCanonicalPath puts the resolved location into the message, and it is the reason
            // this method declares IOException.
            throw new IllegalArgumentException("Node list file doesn't exist: " + f.getCanonicalPath());
        } 
        return f;
    }

    public static List<? extends AdminNode> getAdminNodes() {
        // The view is read-only but live, so later refreshes and replacements show through it.
        return Collections.unmodifiableList(nodes);
    }

    public static List<? extends SearchNode> getSearchNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public static List<? extends IndexingNode> getIndexingNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public static synchronized void changeNodeConfig(String oldNodeConfig, String newNodeConfig) {
        int oldNodeIndex = -1;
        for(int i = 0; i < nodes.size(); i++) {
            // Nodes are matched by exact string equality with getHostPort, so the old config must
            // be given in the same form.
            if(nodes.get(i).getHostPort().equals(oldNodeConfig)) {
                oldNodeIndex = i;
                break;
            }
        }
        if(oldNodeIndex == -1) {
            throw new IllegalArgumentException("Unknown node: " + oldNodeConfig);
        }
        SearchAndIndexingNode newSearchNode = new SearchAndIndexingNodeRmi(newNodeConfig);
        // set keeps the node's position in the list; the old node object is simply dropped.
        nodes.set(oldNodeIndex, newSearchNode);
    }

    public static void setPassword(UserInfo userInfo) throws RemoteException {
        // Nodes are called one at a time. A RemoteException from one node stops the loop, leaving
        // earlier nodes changed and later nodes untouched. The other fan-out methods below behave
        // the same way.
        for(SearchNode node : nodes) {
            node.setPassword(userInfo);
        }
    }

    public static void purgeCache(String userName, boolean all) throws RemoteException {
        for(SearchNode node : nodes) {
            node.getNodeAdmin().purgeCache(userName, all);
        }
    }

    public static void setUserPassword(String login, String password) throws RemoteException {
        for(SearchNode node : nodes) {
            node.getNodeAdmin().setUserPassword(login, password);
        }
    }

    public static void removeUserPassword() throws RemoteException {
        for(SearchNode node : nodes) {
            node.getNodeAdmin().removeUserPassword();
        }
    }

    public static List<GlobalMemoryInfo> getGlobalMemoryInfo() throws RemoteException {
        List<GlobalMemoryInfo> gmiList =  new ArrayList<GlobalMemoryInfo>();
        for(SearchNode node : nodes) {
            GlobalMemoryInfo gmi = node.getNodeAdmin().getGlobalMemoryInfo();
            // Tags each record with the node it came from, so the result has one entry per node,
            // in list order.
            gmi.node = node.getHostPort();
	    gmiList.add(gmi);
        }
        return gmiList;
    }

    public static String getThreadDump() throws RemoteException {
    	StringBuilder sb = new StringBuilder();
    	for(SearchNode node : nodes) {
    		// A header line for each node separates the dumps, which are appended one after
    		// another.
    		sb.append("Thread dump on node: " + node.getHostPort()).append('\n');
    		sb.append(node.getNodeAdmin().threadDump());
    	}
    	return sb.toString();
    }
}
