/*
 * Stand-in for the vendor's RowDataCreator (JChem library, not served by any registry): the values of one row of a
 * JChem structure table or a cartridge index table, computed from a structure as the table's settings in its JChem
 * property table say (see StructureRecordMaker).
 */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Makes the row values of structures for a table. The settings are read once, when the creator is made; the
 * connection may be closed afterwards. The flags {@code compressingAllowed}, {@code inserting} and the chiral flag
 * change nothing in the stand-in (it stores no compressed data, and the CDK keeps stereo as read).
 */
public class RowDataCreator {

    /**
     * The row values of a structure and its cache record.
     */
    public static class RowDataWithStructureRecord {

        private UpdateHandler.RowData rowData;

        private StructureRecord structureRecord;

        public RowDataWithStructureRecord(UpdateHandler.RowData rowData, StructureRecord structureRecord) {
            this.rowData = rowData;
            this.structureRecord = structureRecord;
        }

        public UpdateHandler.RowData getRowData() {
            return rowData;
        }

        public void setRowData(UpdateHandler.RowData rowData) {
            this.rowData = rowData;
        }

        public StructureRecord getStructureRecord() {
            return structureRecord;
        }

        public void setStructureRecord(StructureRecord structureRecord) {
            this.structureRecord = structureRecord;
        }
    }

    private final StructureRecordMaker maker;

    private final boolean emptyAllowed;

    /**
     * A creator for a JChem structure table (rows keep the structure as given).
     *
     * @param emptyAllowed whether empty structures give empty rows (else they are an error)
     * @param ignoreCTErrors whether a Chemical Terms value that fails is NULL (else the row fails)
     * @param ctCalc whether Chemical Terms values are computed
     */
    public RowDataCreator(ConnectionHandler ch, String table, boolean compressingAllowed, boolean inserting,
                          boolean emptyAllowed, boolean ignoreCTErrors, boolean ctCalc, boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        this(ch, table, true, emptyAllowed, ignoreCTErrors, ctCalc);
    }

    /**
     * A creator for the index table of a structure column.
     */
    public RowDataCreator(ConnectionHandler ch, String idxTable, boolean compressingAllowed, boolean inserting,
                          String baseTableQName, String column, boolean emptyAllowed, boolean ignoreCTErrors,
                          boolean ctCalc, boolean chiralFlag)
            throws PersistenceException, SQLException, StructureRecordMakerException {
        this(ch, idxTable, false, emptyAllowed, ignoreCTErrors, ctCalc);
    }

    /**
     * A creator on a node, from the table's metadata sent to it (the empty record is not used).
     */
    public RowDataCreator(UpdateHandlerMetaData metaData, String idxTable, StructureRecord emptyRecord,
                          boolean compressingAllowed, boolean inserting, boolean emptyAllowed,
                          boolean ignoreCTErrors, boolean ctCalc, boolean chiralFlag) throws PersistenceException {
        this.maker = new StructureRecordMaker(metaData.getMetaData().getProperties(), idxTable,
                !metaData.isCartridgeTable(), ignoreCTErrors, ctCalc);
        this.emptyAllowed = emptyAllowed;
    }

    private RowDataCreator(ConnectionHandler ch, String table, boolean jchemTable, boolean emptyAllowed,
                           boolean ignoreCTErrors, boolean ctCalc) throws PersistenceException, SQLException {
        this.maker = new StructureRecordMaker(new DatabaseProperties(ch, !jchemTable).getTableProperties(table), table,
                jchemTable, ignoreCTErrors, ctCalc);
        this.emptyAllowed = emptyAllowed;
    }

    /**
     * @throws MolFormatException if the structure cannot be read, or is empty where empty structures are not allowed
     */
    public RowDataWithStructureRecord getRowData(InputData structure)
            throws IOException, StructureRecordMakerException {
        if (structure == null || structure.isNull() || structure.getAsString().trim().isEmpty()) {
            if (!emptyAllowed) {
                throw new MolFormatException("Empty structure");
            }
            return getEmptyRowData();
        }
        Molecule mol = new MolHandler(structure.getAsByteArray(), maker.isQuery()).getMolecule();
        return maker.make(mol, structure.getAsString());
    }

    /**
     * @return the row of an empty structure
     */
    public RowDataWithStructureRecord getEmptyRowData() throws StructureRecordMakerException {
        try {
            return maker.make(new Molecule(), null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write an empty molecule: " + e.getMessage(), e);
        }
    }

    public StructureRecordMaker getStructureRecordMaker() {
        return maker;
    }

    /**
     * The row data of a record made in part (see StructureRecordMakerException): the SMILES, flags and fingerprint
     * of the record (and the structure as given, for JChem tables); the other values stay empty.
     */
    public static UpdateHandler.RowData convertToRowData(StructureRecord record, StructureRecordMaker maker,
                                                         InputData structure) throws UnsupportedEncodingException {
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        rd.smiles = record.getStructure();
        rd.flags = record.getFlags();
        rd.fingerprint = record.getFingerPrints();
        rd.molString = maker.isJChemTable() && structure != null ? structure.getAsString() : null;
        return rd;
    }
}
