/*
 * Turns a fingerprint given as a bit string into row data for storage, paired with a structure
 * record that carries the same parsed fingerprint.
 */
package beldetia.jchem.cartridge.extfp;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;

import java.text.ParseException;

public class ExtFpRowDataGenerator
{
	public RowDataCreator.RowDataWithStructureRecord getRowDataWithStructureRecord(final String fpAsBitString)
		throws ParseException, PersistenceException
	{

		// Parse the fingerprint bit vector.
		final UpdateHandler.RowData rowData = new UpdateHandler.RowData();
		// A ParseException from the parser reaches the caller; only the fingerprint is set, no
		// structure.
		rowData.fingerprint = InHouseDefaultParser.string2IntArray(fpAsBitString);
		final StructureRecord sr = new StructureRecordImpl();
		sr.setFingerPrints(rowData.fingerprint);
		return new RowDataCreator.RowDataWithStructureRecord(rowData, sr);
	}
}
