/*
 * Keeps row-building state in four maps keyed by one int id handed out by createRowDataCreator:
 * the RowDataCreator, its IndexingInfo, an error handler and an IndexDataInserter. With that id,
 * getIndexEntryData only builds entry data. loadIndexEntryData builds the data, stamps it with the
 * cd_id and rowid, and pushes it through the inserter. deleteRowDataCreator ends the life of an
 * id: it drops all four entries, closes the inserter and returns the error handler, so the caller
 * can merge its deferred errors.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrentRowDataBuilder {

    private final Map<Integer, RowDataCreator> rowDataCreatorMap = new HashMap<>();
    private final Map<Integer, IndexingInfo> indexingInfoMap = new HashMap<>();
    private final Map<Integer, IndexDataInserter> indexDataInserterMap = new HashMap<>();
    private final Map<Integer, IndexingErrorHandler> indexingErrorHandlerMap = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public int createRowDataCreator(final IndexingInfo ii,
                                    final UpdateHandlerMetaData updateHandlerMetaData,
                                    final StructureRecord emptyStructureRecord,
                                    boolean compressingAllowed, boolean inserting,
                                    boolean emptyStructuresAllowed, boolean ignoreCTErrors, boolean chemTermCalcNeeded, boolean chiralFlag) throws Exception
    {
        // Ids start at 0 and grow by one per call, so the first creator gets 0 and the next gets
        // 1; the same id keys all four maps.
        final int id = nextId.getAndIncrement();
        final RowDataCreator rdc = new RowDataCreator(updateHandlerMetaData, ii.getIndexTableQName(), emptyStructureRecord,
                compressingAllowed, inserting, emptyStructuresAllowed, ignoreCTErrors, chemTermCalcNeeded, chiralFlag);
        rowDataCreatorMap.put(id, rdc);
        indexingInfoMap.put(id, ii);

        IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(ii);
        indexingErrorHandlerMap.put(id, indexingErrorHandler);
        // The inserter uses the error handler registered under this id, so the errors it reports
        // end up in the handler that deleteRowDataCreator returns.
        IndexDataInserter indexDataInserter = new IndexDataInserter(ii, null, indexingErrorHandler, null);
        indexDataInserterMap.put(id, indexDataInserter);

        return id;
    }

    public IndexEntryData getIndexEntryData(int id, InputData structure) throws UpdateHandlerException, StructureRecordMakerException {
        final RowDataCreator rdc = rowDataCreatorMap.get(id);
        final IndexingInfo ii = indexingInfoMap.get(id);
        // The flag is true only when neither the "nfp" nor the "nf" option is set for this index.
        return IndexingErrorHandlerImpl.createIndexEntryData(structure, rdc,
				!IndexingErrorHandlingOptions.is(ii, "nfp") &&
				!IndexingErrorHandlingOptions.is(ii, "nf"));
    }

    public StructureRecord loadIndexEntryData(int id, long cdId, String rowid, InputData structure) throws Exception {
        final RowDataCreator rdc = rowDataCreatorMap.get(id);
        final IndexingInfo ii = indexingInfoMap.get(id);
        final IndexEntryData ied = IndexingErrorHandlerImpl.createIndexEntryData(structure, rdc,
				!IndexingErrorHandlingOptions.is(ii, "nfp") &&
				!IndexingErrorHandlingOptions.is(ii, "nf"));
        // The record gets its cd_id and rowid before the inserter sees it.
        ied.getStructureRecord().setId(cdId);
        ied.getStructureRecord().setRowid(rowid);

        final IndexDataInserter indexDataInserter = indexDataInserterMap.get(id);
        // The entry is consumed first, and only then are its recorded errors passed to the handler
        // for this id.
        indexDataInserter.consume(new IndexEntry(rowid, ied));
        indexingErrorHandlerMap.get(id).handleIndexEntryDataErrors(rowid, ied);

        return ied.getStructureRecord();
    }

    public IndexingErrorHandler deleteRowDataCreator(int id) throws Exception {
        rowDataCreatorMap.remove(id);
        indexingInfoMap.remove(id);

        // The id must come from createRowDataCreator and must not be deleted yet; otherwise remove
        // returns null and close throws NullPointerException.
        final IndexDataInserter indexDataInserter = indexDataInserterMap.remove(id);
        indexDataInserter.close();

        return indexingErrorHandlerMap.remove(id);
    }
}
