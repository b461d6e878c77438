/*
 * Builds index entries for an external fingerprint column. A present structure is turned into row
 * data and a structure record by ExtFpRowDataGenerator, from its string form. A missing structure
 * gets new objects that carry only the fingerprints of the empty row data. createIndexEntry wraps
 * the pair in an IndexEntryDataImpl under the row's rowid, and exceptions from createRowData
 * propagate to its caller.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;

import java.text.ParseException;

public class ExtFpColumnIndexer extends SimpleIndexDataProducer {

    private final ExtFpRowDataGenerator rowDataGenerator = new ExtFpRowDataGenerator();

    /**
     * Creates a row data generator instance
     */
    public ExtFpColumnIndexer(IndexingInfo ii, IndexDataConsumer indexDataConsumer, IndexingErrorHandler indexingErrorHandler) throws Exception {
        super(ii, indexDataConsumer, indexingErrorHandler);
    }

    @Override
    protected IndexEntry createIndexEntry(String rowid, InputData structure) throws Exception {
        RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = createRowData(structure);

        return new IndexEntry(rowid,
				new IndexEntryDataImpl(rowDataWithStructureRecord.getRowData(), false, null,
	    						rowDataWithStructureRecord.getStructureRecord()));
        
    }

    private RowDataCreator.RowDataWithStructureRecord createRowData(InputData structure)
                    throws MolFormatException, ParseException,
                    StructureRecordMakerException, PersistenceException {
        RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord;
        // A null reference and InputData whose isNull is true both take the empty path.
        if (structure != null && !structure.isNull()) {
            rowDataWithStructureRecord= rowDataGenerator.getRowDataWithStructureRecord(structure.getAsString());
        } else {
            // rdc is the inherited row data creator; here its empty row data serves only as the
            // source of the fingerprint values.
            rowDataWithStructureRecord = rdc.getEmptyRowData();
            // keep the fingerprints
            UpdateHandler.RowData rd = new UpdateHandler.RowData();
            StructureRecord sr = new StructureRecordImpl();
            sr.setFingerPrints(rowDataWithStructureRecord.getStructureRecord().getFingerPrints());
            rd.fingerprint = rowDataWithStructureRecord.getRowData().fingerprint;
            rowDataWithStructureRecord.setRowData(rd);
            rowDataWithStructureRecord.setStructureRecord(sr);
        }
        return rowDataWithStructureRecord;
    }
}
