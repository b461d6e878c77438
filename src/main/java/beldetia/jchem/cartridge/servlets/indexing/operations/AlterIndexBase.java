package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

import java.io.IOException;
import java.sql.Connection;

/**
 *  Common methods for index altering operations 
 */
public class AlterIndexBase extends CreateIndex implements IndexingConstants {

	public AlterIndexBase(IndexingInfo ii) throws IOException {
		super(ii);
	}

	/**
	 * Checks whether the error handling mode or the error handling table is changing onto the specified value
	 * If it's changing this operation needs a rebuild of the index
	 */
	protected boolean isErrorHandlingModeChanging(final Connection connection) throws Exception {
		final JccIndexDescriptor idxDescriptor = JccIndexDescriptor.get(new ClientSideSession(connection), getIndexingInfo());
		final String currentMode = idxDescriptor.getIndexErrorHandlingMode();
		final String currentTable = idxDescriptor.getErrorTableName();
		// Side effect: a mode or table missing from the request is filled with the current value,
		// so later steps see the effective settings.
		if (getIndexingInfo().getErrorHandlingMode() == null) {
			getIndexingInfo().setErrorHandlingMode(currentMode);
		}
		final String errorTableNameFromParameter = getIndexingInfo().getErrorTableName();
		if (errorTableNameFromParameter == null) {
			getIndexingInfo().setErrorTableName(currentTable);
		}
		// String.valueOf makes two null modes compare equal, as "null".
		boolean modeChanging = !String.valueOf(currentMode).equals(String.valueOf(getIndexingInfo().getErrorHandlingMode()));
		if (modeChanging) {
			return true;
		}
		// With no table in the request and an unchanged mode, no rebuild is needed.
		if (errorTableNameFromParameter == null) {
			return false;
		}
		// Do rebuild if the error table is a different table

		if (currentTable == null || !errorTableNameFromParameter.equals(currentTable)) {
			return true;
		}
		return false;
	}

}
