package beldetia.jchem.cartridge.rmi.transferobj;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.servlets.indexing.IndexingException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;

import java.io.Serializable;

/**
 * Error handler for indexing requests.
 *
 */
public interface IndexingErrorHandler extends Serializable {
    /**
     * Delivers an error message to the error handling policy.
     * It may determines how the error than occurred while indexing
     * a structure should affect the whole indexing process.
     * @param rowid the rowid of the current input structure
     * @param structure the current input structure
     * @param error the error object that was thrown while processing the current structure (if any)
     * @throws StructureFormatException if input structure failed syntactic validation
     * @throws DuplicateStructureException if duplicate found
     */
    public void handleError(String rowid, InputData structure, Throwable error) throws StructureFormatException, DuplicateStructureException;

    /**
     * Implements client-side behavior for handling structure format and duplication errors.
     * @param errorMsg an error message to be displayed on the client side
     * @param indexEntry the index entry serialized from server-side by rmi call
     * @return index entry
     * @throws Exception
     */
    public IndexEntryData handleIndexEntryDataErrors(String errorMsg, IndexEntryData indexEntry) throws Exception;

    /**
     * Merges the given other error handler contents into this one.
     * All of the errors from other one will be added to this one, including all deferred errors
     * @param other error handler to merge
     * @throws IndexingException
     */
    public void mergeDeferredErrors(IndexingErrorHandler other) throws IndexingException;

    /**
     * The current number of errors the error handler has encountered.
     * @return the error count so far
     */
    public long getErrorCount();

    /**
     * Checks whether there were any errors arrived that were kept for later reporting.
     * @throws IndexingException if there are deferred errors (in case of batch indexing)
     */
    public void checkDeferredErrors() throws IndexingException;
}
