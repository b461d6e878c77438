/*
 * Produces index entry data by delegating the work for each structure to a remote indexing node.
 * The superclass receives the consumer and the error handler; this class only overrides
 * getEntryData and close. Setup follows the same steps as DistributedIndexDataInserter: a
 * short-lived connection reads the collection metadata, a row data creator is registered on the
 * node, and its id is kept for every later call.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.util.ConnectionHandler;

public class DistributedIndexDataProducer extends SimpleIndexDataProducer {

    private final IndexingNode indexingNode;

    private final int rowDataCreatorId;

    private final boolean isStructureRecordNeeded;

    /**
     * Creates a row data generator instance
     */
    public DistributedIndexDataProducer(IndexingNode indexingNode,
    								   IndexingInfo ii,
    								   IndexDataConsumer indexDataConsumer, 
    								   IndexingErrorHandler indexingErrorHandler, boolean isStructureRecordNeeded) throws Exception {
        super(ii, indexDataConsumer, indexingErrorHandler);

        // The connection serves only to read metadata and is closed in finally, even when
        // construction fails.
        final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            this.indexingNode = indexingNode;
            final StructureCollection sc;
            // JChem tables are opened by index table name; other tables also need the base table
            // and the indexed column.
            if (ii.isJchemTable()) {
                sc = PersistenceObjectFactory.createStructureCollection(ch, ii.getIndexTableQName());
            } else {
                sc = PersistenceObjectFactory.
                        createStructureCollection(
                                ch,
                                ii.getIndexTableQName(),
                                ii.getTableQName(),
                                ii.getIndexedColumn());
            }
            final StructureCollectionMetaData scmd = sc.getStructureCollectionMetaData();
            final UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(
                    scmd,
                    true,
                    sc.getDescriptorNames(true),
                    sc.getDescriptorNames(false),
                    sc.getDescriptorTypes(),
                    sc.getDescriptorSettings());
            this.rowDataCreatorId = indexingNode.getNodeIndexData().createRowDataCreator(
                    ii,
                    updateHandlerMetaData,
                    sc.getEmptyStructureRecord(),
                    !ii.isJchemTable(),
                    true,
                    true,
                    false, true
            );
            // Forwarded on every getEntryData call, telling the node whether a structure record is
            // wanted in the result.
            this.isStructureRecordNeeded = isStructureRecordNeeded;
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    @Override
    protected IndexEntryData getEntryData(final InputData structure) throws Exception {
        // Each structure goes to the node under this producer's creator id.
        return indexingNode.getNodeIndexData().getIndexEntryData(rowDataCreatorId, structure, isStructureRecordNeeded);
    }

    /**
     * Closes resources
     */
    @Override
    public void close() throws Exception {
    	// The deletion of the creator on the node and the merge into the inherited error handler
    	// run in finally, so they happen even if super.close throws.
    	try {
            super.close();
		} finally {
	        final IndexingErrorHandler subErrorHandler = indexingNode.getNodeIndexData().deleteRowDataCreator(rowDataCreatorId);
	        indexingErrorHandler.mergeDeferredErrors(subErrorHandler);
		}
    }
}
