/*
 * Stand-in for the vendor's UpdateHandlerRowDataException (JChem library, not served by any registry): a structure
 * row made only in part.
 */
package beldetia.jchem.db;

/**
 * Thrown when some values of a structure row failed; carries the row data made so far.
 */
public class UpdateHandlerRowDataException extends UpdateHandlerException {

    private static final long serialVersionUID = 1L;

    private final UpdateHandler.RowData rowData;

    public UpdateHandlerRowDataException(String message, Throwable cause, UpdateHandler.RowData rowData) {
        super(message, cause);
        this.rowData = rowData;
    }

    public UpdateHandler.RowData getRowData() {
        return rowData;
    }
}
