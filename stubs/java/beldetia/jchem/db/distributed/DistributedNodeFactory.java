/*
 * Stand-in for the vendor's DistributedNodeFactory (JChem library, not served by any registry): makes the nodes
 * the distributed node engine spreads a table's cache and searches over.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.NodeCache;
import beldetia.jchem.db.distributed.rmi.NodeSearch;

import java.util.List;

/**
 * The source of the search cloud's nodes.
 */
public interface DistributedNodeFactory {

    /**
     * @return the nodes as they are now, in order: the i-th of n holds the rows whose cd_id modulo n is i
     */
    List<Node> getNodes() throws Exception;

    /**
     * A node: its name and its cache and search services.
     */
    final class Node {

        private final String name;

        private final NodeCache cache;

        private final NodeSearch search;

        public Node(String name, NodeCache cache, NodeSearch search) {
            this.name = name;
            this.cache = cache;
            this.search = search;
        }

        public String getName() {
            return name;
        }

        public NodeCache getCache() {
            return cache;
        }

        public NodeSearch getSearch() {
            return search;
        }
    }
}
