/*
 * Handles structures that fail during indexing according to the index's error-handling mode,
 * keeping a running count of failures. handleError counts and formats each failure, then either
 * rethrows it (mode "y") or passes it to IndexErrorTableSupport.addError.
 * handleIndexEntryDataErrors does the same for messages gathered in an IndexEntryData, which
 * createIndexEntryData fills when building row data fails and haltOnError is false.
 * checkDeferredErrors, called after indexing, fails the whole operation in mode "n" if any error
 * was counted, and mergeDeferredErrors adds the counts of sub-handlers to this handler's count.
 */
package beldetia.jchem.cartridge.servlets.indexing.errorhandling;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.IndexingException;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntryDataImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.IndexingErrorHandlingOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerRowDataException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * IndexingErrorHandlerImpl implements
 * {@link beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler}
 */
public class IndexingErrorHandlerImpl implements IndexingErrorHandler,
		IndexingConstants {

	static final Logger logger = Logger.getLogger(IndexingErrorHandlerImpl.class.getName());

	/**
	 * SQLException and all its subclasses count as transient; these are never counted or logged
	 * here, only rethrown.
	 */
	private static final Class<?>[] TRANSIENT_ERRORS = { SQLException.class };

	private final IndexingInfo indexingInfo;

	/**
	 * An atomic counter lets concurrent workers that share this handler increment it without
	 * locking.
	 */
	private final AtomicLong errorCount = new AtomicLong();

	public IndexingErrorHandlerImpl(IndexingInfo indexingInfo) {
		this.indexingInfo = indexingInfo;
	}

	@Override
	public void handleError( String rowid, InputData structure, Throwable error ) throws StructureFormatException, DuplicateStructureException {
		// Must come first: a transient error leaves before the counter is incremented.
		checkTransientErrors(error);
		errorCount.incrementAndGet();
		final String unwrappedErrorMessage = unwrapMessage( error );
		final String message = constructErrorMessage( rowid, structure, unwrappedErrorMessage );
		// Mode "y" halts indexing: format errors become StructureFormatException, duplicates keep
		// their type with the full message, anything else becomes a RuntimeException.
		if ( IndexingErrorHandlingOptions.is( indexingInfo, "y" ) ) {
			if ( error instanceof MolFormatException )
				throw new StructureFormatException( error );
			if ( error instanceof DuplicateStructureException )
				throw new DuplicateStructureException( message );
			throw new RuntimeException( message, error );
		} else {
			IndexErrorTableSupport.addError( indexingInfo, rowid, message, logger );
		}
	}

	/**
	 * Only non transient errors should be handled.
	 */
	private void checkTransientErrors(Throwable error) {
		// isAssignableFrom matches subclasses too, so any SQLException subtype is treated as
		// transient.
		for (final Class<?> c : TRANSIENT_ERRORS) {
			if (c.isAssignableFrom(error.getClass())) {
				throw new RuntimeException("Transient error: " + error.getMessage(), error);
			}
		}
	}

	private String constructErrorMessage( String rowid, InputData structure, String unwrappedErrorMessage ) {
		// For example "Error while processing ROWID=AAAx: java.lang.IllegalStateException: bad,
		// <null>" when no structure is given.
		return "Error while processing ROWID=" + rowid + ": "
				+ unwrappedErrorMessage + ", "
				+ ( structure == null ? "<null>" : structure.toString() );
	}

	public static String unwrapMessage( Throwable error ) {
		// Gives the class name alone when the message is null, otherwise "class: message".
		return error.getClass().getName() + ( error.getMessage() == null ? "" : ": " + error.getMessage() );
	}

	@Override
	public void checkDeferredErrors() throws IndexingException {
		// In mode "n" errors are only collected during indexing, and any nonzero count, for
		// example 3, fails here with "3 structure(s) could not be indexed."
		if ( IndexingErrorHandlingOptions.
			is( indexingInfo, "n" ) && errorCount.get() > 0 ) {
			// construct a message
			String errorMsg =  errorCount + " structure(s) could not be indexed. "
					+ "Please, check the JChem Server logs.";
			throw new IndexingException( errorMsg );
		}
	}

	@Override
	public IndexEntryData handleIndexEntryDataErrors(String rowid, IndexEntryData indexEntryData) throws StructureFormatException, DuplicateStructureException,
			MolFormatException, UpdateHandlerException, StructureRecordMakerException {
		// A null message array is skipped; each message counts as one error and is written
		// separately.
		for (int ix = 0; indexEntryData.getErrorMessages() != null && ix < indexEntryData.getErrorMessages().length; ix++) {
			errorCount.incrementAndGet();
			IndexErrorTableSupport.addError( indexingInfo,
					rowid, indexEntryData.getErrorMessages()[ix], logger );
		}
		return indexEntryData;
	}

	/**
	 * Create index entry data. Unless haltOnError is set, an error is recorded
	 * in the entry's error messages and the entry is marked invalid.
	 */
	public static IndexEntryData createIndexEntryData(InputData struct, RowDataCreator rdc, boolean haltOnError)
			throws UpdateHandlerException, StructureRecordMakerException {
		IndexEntryData indexData = new IndexEntryDataImpl();
		try {
			// On success the entry carries the real row data and structure record and no error
			// messages.
			RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdc.getRowData(struct);
			indexData.setRowData(rowDataWithStructureRecord.getRowData());
			indexData.setStructureRecord(rowDataWithStructureRecord.getStructureRecord());
		} catch (Exception e) {
			if (haltOnError) {
				throw new UpdateHandlerException(e);
			}
			// Only the first exception's message is kept, and the entry is marked invalid while
			// indexing goes on with placeholder row data.
			indexData.setErrorMessages(new String[] { e.getMessage() });
			indexData.setInvalid(true);
			try {
				// The first fallback is empty row data; if building that also fails, row data is
				// rebuilt from the partial structure record carried by that exception.
				RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord = rdc.getEmptyRowData();
				indexData.setRowData(rowDataWithStructureRecord.getRowData());
				indexData.setStructureRecord(rowDataWithStructureRecord.getStructureRecord());
			} catch (StructureRecordMakerException structureRecordMakerException) {
				try {
					indexData.setRowData(RowDataCreator.convertToRowData(structureRecordMakerException.getStructureRecord(), rdc.getStructureRecordMaker(), struct));
					indexData.setStructureRecord(structureRecordMakerException.getStructureRecord());
					// This helper throws an UpdateHandlerRowDataException that carries the rebuilt
					// row data, and the catch below turns it back into a returned entry.
					APIEvolutionSupport.throwUpdateHandlerRowDataException(structureRecordMakerException, indexData.getRowData());
				} catch (UpdateHandlerRowDataException uhRowDataException) {
					return handleUpdateHandlerRowDataException(uhRowDataException, indexData, false);
				} catch (UnsupportedEncodingException e1) {
					// An encoding failure during conversion ends the fallback and is reported as
					// an UpdateHandlerException wrapping the first exception.
					throw new UpdateHandlerException(e);
				}
			}
		}
		return indexData;
	}

	private static IndexEntryData handleUpdateHandlerRowDataException(UpdateHandlerRowDataException uhRowDataException, IndexEntryData indexData, boolean fillErrorMessages)
			throws UpdateHandlerRowDataException {
		// Without row data in the exception there is nothing to store, so it is rethrown.
		if (uhRowDataException.getRowData() == null) {
			throw uhRowDataException;
		} else {
			indexData.setRowData(uhRowDataException.getRowData());
			if (fillErrorMessages) {
				final Throwable cause = uhRowDataException.getCause();
				if (cause instanceof StructureRecordMakerException) {
					final StructureRecordMakerException srme = (StructureRecordMakerException) cause;
					indexData.setErrorMessages(createErrorStrings(srme));
				}
				// Falls back to the exception's own message when the cause yields no messages.
				if (indexData.getErrorMessages() == null
						|| indexData.getErrorMessages().length == 0) {
					indexData.setErrorMessages(new String[] { uhRowDataException.getMessage() });
				}
			}
		}
		return indexData;
	}

	public static String[] createErrorStrings(StructureRecordMakerException srme) {
		if (srme == null)
			return null;

		List<String> errorMessages = new ArrayList<String>();
		// Messages from getCtErrors come first, then those from getMdErrors, each in the order the
		// maps return their values.
		for (Throwable error : srme.getCtErrors().values())
			errorMessages.add(unwrapMessage(error));
		for (Throwable error : srme.getMdErrors().values())
			errorMessages.add(unwrapMessage(error));

		return errorMessages.toArray(new String[errorMessages.size()]);
	}

	@Override
	public void mergeDeferredErrors(IndexingErrorHandler subErrorHandler)
			throws IndexingException {
		if (subErrorHandler != null) {
			// A null sub-handler leaves the count unchanged.
			errorCount.addAndGet(subErrorHandler.getErrorCount());
		}
	}
	
	@Override
	public long getErrorCount() {
		return errorCount.get();
	}

}
