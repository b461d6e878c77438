/*
 * Turns each structure row into an index entry and hands it to a consumer. The constructor builds
 * a RowDataCreator over a short-lived connection. Each index() call then derives entry data from
 * the structure, lets the error handler inspect it, wraps it with the rowid and forwards it to the
 * consumer. Any exception in that chain goes to the error handler's handleError rather than
 * straight out of index(). close() closes the consumer.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.DmlImpl;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.util.ConnectionHandler;

public class SimpleIndexDataProducer implements StructureIndexer {

    protected RowDataCreator rdc;
    private final boolean haltOnError;

    private final IndexDataConsumer indexDataConsumer;

    protected IndexingInfo ii;
    protected IndexingErrorHandler indexingErrorHandler;

    public SimpleIndexDataProducer(final IndexingInfo ii, final IndexDataConsumer indexDataConsumer, final IndexingErrorHandler indexingErrorHandler) throws Exception {
        this.ii = ii;
        this.indexingErrorHandler = indexingErrorHandler;
        this.indexDataConsumer = indexDataConsumer;

        // Runs before haltOnError is assigned, so an override called here can use ii and the
        // handler but not that flag.
        setupRowDataCreator();

        // haltOnError is true only when neither the "nfp" nor the "nf" option is set for this run,
        // and every entry-data creation is given this value.
        haltOnError = !IndexingErrorHandlingOptions.is(ii, "nfp") && !IndexingErrorHandlingOptions.is(ii, "nf");
    }

    protected void setupRowDataCreator() throws Exception {
        // The connection lives only long enough to build rdc and is released in the finally block
        // even if building fails.
        final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            rdc = DmlImpl.getRowDataCreator(ch, ii, true, true, false, true, false);
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    protected IndexEntryData getEntryData(final InputData structure) throws Exception {
        return IndexingErrorHandlerImpl.createIndexEntryData(structure, rdc, haltOnError);
    }

    protected IndexEntry createIndexEntry(final String rowid, final InputData structure) throws Exception {
        final IndexEntryData entryData = getEntryData(structure);
        // Entry-data errors are reported per rowid before the entry is built, so the handler sees
        // them even if the consumer later fails.
        indexingErrorHandler.handleIndexEntryDataErrors(rowid, entryData);
        return new IndexEntry(rowid, entryData);
    }

    @Override
    public void index(final String rowid, final InputData structure, final int cdId) throws Exception {
        try {
            indexDataConsumer.consume(createIndexEntry(rowid, structure));
        } catch (Exception e) {
            indexingErrorHandler.handleError(rowid, structure, e);
        }
    }

    @Override
    public void close() throws Exception {
        indexDataConsumer.close();
    }
}
