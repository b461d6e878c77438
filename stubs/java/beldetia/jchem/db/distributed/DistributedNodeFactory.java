/*
 * Stand-in for the vendor's DistributedNodeFactory (JChem library, not served by any registry): makes the nodes
 * the distributed node engine spreads a table's cache and searches over.
 */
package beldetia.jchem.db.distributed;

/**
 * The source of the search cloud's nodes.
 */
public interface DistributedNodeFactory {
}
