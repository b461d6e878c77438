/*
 * Holds one structure's index row data, its validity flag, error messages and structure record,
 * through plain getters and setters. Nothing is checked or copied, so the caller and this holder
 * share the same objects.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.db.UpdateHandler;

/**
 * The index row data of a structure, as {@link IndexEntryData} describes it.
 */
public class IndexEntryDataImpl implements IndexEntryData {

    private static final long serialVersionUID = 1L;

    private UpdateHandler.RowData rowData;

    private boolean invalid;

    private String[] errorMessages;

    private StructureRecord structureRecord;

    /**
     * Leaves every field null or false until the setters fill them.
     */
    public IndexEntryDataImpl() {
    }

    public IndexEntryDataImpl(UpdateHandler.RowData rowData, boolean invalid, String[] errorMessages,
                              StructureRecord structureRecord) {
        this.rowData = rowData;
        this.invalid = invalid;
        this.errorMessages = errorMessages;
        this.structureRecord = structureRecord;
    }

    @Override
    public UpdateHandler.RowData getRowData() {
        return rowData;
    }

    @Override
    public void setRowData(UpdateHandler.RowData rowData) {
        this.rowData = rowData;
    }

    /**
     * IndexDataInserter sets the cd_id and rowid on this record before handing it to the cache
     * loader, so the change shows here too.
     */
    @Override
    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    @Override
    public void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
    }

    @Override
    public String[] getErrorMessages() {
        // Returns the array itself, so changes the caller makes to it show here as well.
        return errorMessages;
    }

    @Override
    public void setErrorMessages(String[] errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }
}
