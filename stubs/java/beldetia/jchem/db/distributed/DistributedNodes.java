/*
 * Stand-in for the vendor's DistributedNodes (JChem library, not served by any registry): the nodes that cache a
 * table.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.distributed.rmi.NodeSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table and the nodes that cache it, the i-th of n holding the rows whose cd_id modulo n is i.
 */
public class DistributedNodes {

    private final DistributedTableInfo table;

    private final List<DistributedNodeFactory.Node> nodes;

    DistributedNodes(DistributedTableInfo table, List<DistributedNodeFactory.Node> nodes) {
        this.table = table;
        this.nodes = nodes;
    }

    public DistributedTableInfo getTableInfo() {
        return table;
    }

    public List<NodeSearch> getNodeSearches() {
        List<NodeSearch> searches = new ArrayList<>();
        for (DistributedNodeFactory.Node node : nodes) {
            searches.add(node.getSearch());
        }
        return searches;
    }

    /**
     * Adds, replaces and removes (by cd_id) rows of the node caches, each on the node that holds it; null lists
     * are empty.
     */
    public void addNewRecords(List<StructureRecord> inserts, List<StructureRecord> updates, int[] deletes)
            throws Exception {
        for (int i = 0; i < nodes.size(); i++) {
            IdAcceptor acceptor = new IdAcceptor(i, nodes.size());
            List<StructureRecord> nodeInserts = share(inserts, acceptor);
            List<StructureRecord> nodeUpdates = share(updates, acceptor);
            int[] nodeDeletes = deletes == null ? new int[0]
                    : Arrays.stream(deletes).filter(acceptor::isAccepted).toArray();
            if (!nodeInserts.isEmpty() || !nodeUpdates.isEmpty() || nodeDeletes.length > 0) {
                nodes.get(i).getCache().refreshCacheOnNode(table, nodeInserts, nodeUpdates, nodeDeletes);
            }
        }
    }

    /**
     * @return the records the acceptor accepts
     */
    static List<StructureRecord> share(List<StructureRecord> records, IdAcceptor acceptor) {
        List<StructureRecord> share = new ArrayList<>();
        if (records != null) {
            for (StructureRecord sr : records) {
                if (acceptor.isAccepted(sr.getId())) {
                    share.add(sr);
                }
            }
        }
        return share;
    }
}
