/*
 * Stand-in for the vendor's APIEvolutionSupport (JChem library, not served by any registry): converts between the
 * exceptions of older and newer JChem APIs.
 */
package beldetia.jchem.base;

import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerRowDataException;

/**
 * Exception conversions.
 */
public class APIEvolutionSupport {

    private APIEvolutionSupport() {
    }

    /**
     * Throws the record maker's error as an UpdateHandlerRowDataException carrying the row data made so far.
     */
    public static void throwUpdateHandlerRowDataException(StructureRecordMakerException e,
                                                          UpdateHandler.RowData rowData)
            throws UpdateHandlerRowDataException {
        throw new UpdateHandlerRowDataException(e.getMessage(), e, rowData);
    }
}
