/*
 * Stand-in for the vendor's DistributedNodes (JChem library, not served by any registry): the nodes that cache a
 * table. Declared only: the distributed node engine is not part of this build.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.List;

/**
 * The node caches of a table.
 */
public interface DistributedNodes {

    /**
     * Adds, replaces and removes (by cd_id) rows of the node caches.
     */
    void addNewRecords(List<StructureRecord> inserts, List<StructureRecord> updates, int[] deletes) throws Exception;
}
