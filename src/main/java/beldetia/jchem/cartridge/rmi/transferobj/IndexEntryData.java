package beldetia.jchem.cartridge.rmi.transferobj;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.UpdateHandler;

import java.io.Serializable;

/**
 * RMI sub-request of an indexing request containing information for updating the current
 * database record that corresponds to a structure.
 *
 */
public interface IndexEntryData extends Serializable {


    /**
     * Gets the data that was used to update the database record for the current structure. This is
     * the value stored by setRowData.
     */
    UpdateHandler.RowData getRowData();

    /**
     * Sets the data that was used to update the database record for the current structure.
     * @param rowData data that was used to update the db record
     */
    void setRowData(UpdateHandler.RowData rowData);

    /**
     * The structure record object that was created from the input structure string.
     * @return the structure record
     */
    StructureRecord getStructureRecord();

    /**
     * Sets the structure record object.
     * @param structureRecord the structure record
     */
    void setStructureRecord(StructureRecord structureRecord);

    /**
     * Gets the error messages that may have resulted while processing the request
     * (eg. reason of duplication found in ignore duplicates indexing mode)
     * @return the error messages
     */
    String[] getErrorMessages();

    /**
     * Sets the error messages that may have resulted while processing the request.
     * @param errorMessages the error messages
     */
    void setErrorMessages(String[] errorMessages);

    /**
     * True if the structure was found invalid during setting up the structure record
     * (either from the structure string or due to a structure record specified in the info).
     * @return true if invalid
     */
    boolean isInvalid();

    /**
     * Sets the validity flag.
     * @param invalid true if invalid
     */
    void setInvalid(boolean invalid);
}
