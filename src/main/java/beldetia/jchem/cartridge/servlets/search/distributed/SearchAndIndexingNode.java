/*
 * Joins the search and indexing roles into the one node type that SearchCloud stores.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.db.distributed.SearchNode;

public interface SearchAndIndexingNode extends SearchNode, IndexingNode {

}
