/*
 * Sends batches of new structure records to the distributed nodes of the indexed table, and
 * reports 100 as its automatic flush size to IndexingCacheLoaderBase.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.util.ConnectionHandler;

import java.util.List;

public class DistributedIndexingCacheLoader extends IndexingCacheLoaderBase {

    private final DistributedNodes distributedNodes;



    public DistributedIndexingCacheLoader(ConnectionHandler ch,  final IndexingInfo indexingInfo) throws Exception{
        super(ch);
        // The nodes are looked up in the shared DistributedNodeCache by the table's distributed
        // info, the session info and the jcprop table name.
        this.distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(indexingInfo.getDistributedTableInfo(),
				indexingInfo.getSessionInfo(), indexingInfo.getJcpropTableName());
    }



    @Override
    protected void addNewRecords(final List<StructureRecord> insertRecords) throws Exception {
        this.distributedNodes.addNewRecords(insertRecords, null, null);
    }

    @Override
    protected int getAutomaticFlushSize() {
        return 100;
    }
}
