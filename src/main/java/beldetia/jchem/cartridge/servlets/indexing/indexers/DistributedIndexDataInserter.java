/*
 * Indexes rows by sending each structure to a remote indexing node, which builds and inserts the
 * index data, and can feed the returned structure record into a cache loader. The constructor
 * opens a connection only long enough to read the structure collection's metadata. It then
 * registers a row data creator on the node and keeps its id, which every index call and the final
 * close refer to. Remote errors are unwrapped and reported per row, and close merges the node's
 * deferred errors into the local handler.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for indexing rows coming from the indexing source.
 *
 */
public class DistributedIndexDataInserter implements StructureIndexer {

    private final IndexingNode indexingNode;
    private final int rowDataCreatorId;
    private final IndexingCacheLoader indexingCacheLoader;
    private final IndexingErrorHandler indexingErrorHandler;
    /**
     * Supplies cd_id values whenever the caller passes -1.
     */
    private final AtomicInteger cdIdCounter;

    public DistributedIndexDataInserter(final IndexingNode indexingNode,
                                        final IndexingInfo ii,
                                        final IndexingErrorHandler indexingErrorHandler,
                                        IndexingCacheLoader indexingCacheLoader, AtomicInteger cdIdCounter) throws Exception {
        // The connection is released in the finally block, whether or not setup succeeds.
        final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            this.indexingNode = indexingNode;
            final StructureCollection sc;
            // A JChem table is described by its index table alone; any other table also needs the
            // base table and the indexed column.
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
            // The returned id names this inserter's creator on the node until close deletes it.
            this.rowDataCreatorId = indexingNode.getNodeIndexData().createRowDataCreator(
                    ii,
                    updateHandlerMetaData,
                    sc.getEmptyStructureRecord(),
                    !ii.isJchemTable(),
                    true,
                    true,
                    false, true);
            this.indexingCacheLoader = indexingCacheLoader;
            this.indexingErrorHandler = indexingErrorHandler;
            this.cdIdCounter = cdIdCounter;
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    /**
     * Processes the next row
     *
     * @param rowid rowid of the data to be processed
     * @param structure contains input data to be processed
     * @param cdId cd_id to use, or -1 to take the next value from the counter
     */
    @Override
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        try {
            // The counter advances on every call, even when an explicit cdId is given. With the
            // counter at 41, cdId -1 inserts with 42, while cdId 7 inserts with 7 and still moves
            // the counter to 42.
            final int nextCdIdFromCounter = cdIdCounter.incrementAndGet();

            // The last argument tells the node whether a cache loader is present.
            StructureRecord sr = indexingNode.getNodeIndexData().insertIndexEntryData(rowDataCreatorId,
                    cdId == -1 ? nextCdIdFromCounter : cdId, rowid, structure, indexingCacheLoader != null);

            if (indexingCacheLoader != null) indexingCacheLoader.addStructureToCache( sr);

        } catch (RemoteException remoteException) {
        	// When a RemoteException has a cause, the cause is reported, so the handler sees the
        	// error raised on the node rather than the wrapper. The row is skipped and indexing
        	// continues; other exceptions propagate.
        	Throwable error = remoteException;
        	if (remoteException.getCause() != null) {
        		error = remoteException.getCause();
        	}
        	indexingErrorHandler.handleError(rowid, structure, error);
        }
    }

    /**
     * Closes resources
     */
    @Override
    public void close() throws Exception {
        // Deleting the creator on the node returns its error handler, whose deferred errors are
        // merged into this inserter's handler.
        final IndexingErrorHandler subErrorHandler = indexingNode.getNodeIndexData().deleteRowDataCreator(rowDataCreatorId);
        indexingErrorHandler.mergeDeferredErrors(subErrorHandler);
    }
}
