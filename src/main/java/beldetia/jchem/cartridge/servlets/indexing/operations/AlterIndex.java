/*
 * Alters an index by planning sub-operations in getTotalWork and running them later, in the order
 * added, through the shared composite in executePayLoad. The plan checks whether the error
 * handling mode or table changes, which commits an error table and schedules a full rebuild. It
 * then reads the index size, schedules drops of ChemTerms columns, an add-columns step and a step
 * that fills the added columns. MD indexing and a step that stores the error handling mode and
 * resets the table validity timestamp come last. getTotalWork must run before executePayLoad,
 * getSofar or getOpName, since all three go through the composite.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ChemicalTermsIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.RecalculationException;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alters an index: rebuilds it on switching the error handling mode, deletes and adds the specified ChemTerms columns
 * of the index table and also updates the stored ChemTerms SQL expressions for newly added columns
 */
public class AlterIndex extends AlterIndexBase {
	private static final Logger logger = Logger.getLogger(AlterIndex.class.getName());
	private final AlterIndexInfo aii;
	/**
	 * Holds the planned sub-operations in the order getTotalWork adds them; its execute, progress
	 * and name back executePayLoad, getSofar and getOpName.
	 */
	private final CompositeIndexOperation composite = new CompositeIndexOperation();
	/**
	 * Row count read during planning; it is the total work of the populating step, so it must be
	 * set before regenCtCols is called.
	 */
	private int indexSize;
	/**
	 * Set only when the error handling mode or table changes; makes recreateSequence drop and
	 * recreate the sequence.
	 */
	private boolean rebuild;

	public AlterIndex(AlterIndexInfo ii) throws IOException {
		super(ii);
		this.aii = ii;
	}

	@Override
	public int getTotalWork() throws Exception {
		// This handler is closed in the finally block, so it serves planning only; the
		// sub-operations use getCh() and getDbSession() when they execute.
		ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(aii, this.getClass().getSimpleName());
		try {
			// Runs first because isErrorHandlingModeChanging fills in a missing mode or table from
			// the current index. The finishing step stores that mode, so it is never null just
			// because none was requested.
			composite.add(rebuildOnNewErrorHandlingMode(ch.getConnection()));
			this.indexSize = getIndexSize();
			composite.add(deleteCts(ch, aii));
			// Empty at planning time; the add step fills it when it executes, and the populating
			// step, queued after it, reads it.
			List<String> ctColNamesToAdd = new ArrayList<String>();
			composite.add(addCtCols(ctColNamesToAdd));
			composite.add(regenCtCols(ctColNamesToAdd));
			composite.add(new MdIndexing(aii, aii.getMdOperationsInfo().getMdManagementInfo()));
			composite.add(new IndexOperationSkeleton("Finishing touches") {
				@Override
				public void execute() throws Exception {
					DatabaseProperties dbProp = new DatabaseProperties(getCh(), true);
					dbProp.setTableProperty(getIndexingInfo().getIndexTableQName(), "indexErrorHandling", getIndexingInfo().getErrorHandlingMode());
					TableInfo.resetTableValidityTimestamp(dbProp, aii.getIndexTableQName());
					getCh().getConnection().commit();
				}
			});
			return composite.getTotalWork();
		} catch (Throwable throwable) {
			// Rolls back any planning work that is still uncommitted. An error table created and
			// committed by the rebuild check stays in place.
			try {
				ch.getConnection().rollback();
			} catch (SQLException e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "error", e);
				}
			}
			// Checked exceptions are rethrown unchanged; Errors are wrapped because the method
			// declares only Exception.
			if (throwable instanceof Exception) {
				throw (Exception) throwable;
			} else {
				throw new RuntimeException(throwable);
			}
		} finally {
			JccConnectionManager.getInstance().close(ch);
		}
	}

	/**
	 * Returns null when neither the mode nor the error table changes, so no rebuild is queued.
	 */
	private IndexOperation rebuildOnNewErrorHandlingMode(final Connection connection) throws Exception {
		if (!isErrorHandlingModeChanging(connection)) {
			return null;
		}
		// The error table is created and committed now, during planning, before the rebuild
		// operation runs.
		IndexErrorTableSupport.createIndexErrorTableMaybe(connection, getIndexingInfo(), true);
		this.rebuild = true;
		connection.commit();
		return new IndexOperationSkeleton("rebuildOnNewErrorHandlingMode") {
			@Override
			public void execute() throws Exception {
				// Empties the index, then rebuilds it with the CdHash index removed, and creates
				// that index again afterwards.
				new TruncateIndex(getIndexingInfo()).truncateAll(false);
				IndexingSqlFunctions.removeCdHashIndex(getMetaData(), getIndexingInfo().getIndexTableQName());
				buildIndex(getCh());
				IndexingSqlFunctions.createCdHashIndex(getMetaData(), getIndexingInfo().getIndexTableQName(), null);
			}
		};
	}

	@Override
	protected void recreateSequence() throws Exception {
		if (rebuild) {
			// The sequence is named after the index table with the suffix _SQ, for example S.T
			// gives S.T_SQ. Without a rebuild the sequence is left as it is.
			getMetaData().execDDLStatement("DROP SEQUENCE " + getIndexingInfo().getIndexTableQName() + "_SQ");
			super.recreateSequence();
		}
	}

	@Override
	protected void executePayLoad() throws Exception {
		composite.execute();
	}

	/**
	 * Creates the operations that drop the ChemTerms columns to be deleted and remove their stored definitions.
	 */
	public List<IndexOperation> deleteCts(ConnectionHandler ch, AlterIndexInfo aii) throws Exception {
		// The upper-cased name is used both for the column drop and for deleting the stored
		// ChemTerms definition.
		String tableName = aii.getIndexTableQName().toUpperCase();
		// Entries of getDelCts are mapped to column names through the index descriptor; entries of
		// getDelCtsWcn are used as column names directly.
		List<IndexOperation> deletions = deleteCts(tableName, aii.getDelCts(), true);
		deletions.addAll(deleteCts(tableName, aii.getDelCtsWcn(), false));
		return deletions;
	}

	private List<IndexOperation> deleteCts(final String tableName, final String[] cts, final boolean convertToColumnName) throws SQLException {
		List<IndexOperation> l = new ArrayList<IndexOperation>();
		if (cts == null || cts.length == 0) {
			return l;
		}
		for (int i = 0; i < cts.length; i++) {
			final String ct = cts[i];
			// One operation of one work unit per entry; the label names the whole array, not only
			// this entry.
			l.add(new IndexOperationSkeleton("Deleting " + Arrays.toString(cts), 1) {
				@Override
				public void execute() throws Exception {
					String ctColName = ct;
					if (convertToColumnName) {
						ctColName = getIndexDescriptor().getChemTermColumn(ct);
						// An unknown entry fails only at execution time, after operations queued
						// earlier may already have dropped their columns.
						if (ctColName == null) {
							throw new IllegalArgumentException("No CT column for " + ct); 
						}
					}
					dropColumn(tableName, ctColName);
					DatabaseProperties dbProperties = new DatabaseProperties(getCh(), true);
					dbProperties.deleteChemTermForColumn(tableName, ctColName);
					setSofar(1);
				}
			});
		}
		return l;
	}

	private void dropColumn(String tableQName, String ctColName) throws SQLException {
		// Built unquoted first so the log has a statement even if createStatement fails.
		String sql = "alter table " + tableQName + " drop column " + ctColName;
		try (Statement stmt = getCh().getConnection().createStatement()) {
			// With alwaysQuote false, enquoteIdentifier leaves a simple SQL identifier as is and
			// double-quotes any other name.
			sql = "alter table " + tableQName + " drop column " + stmt.enquoteIdentifier(ctColName, false);
			stmt.execute(sql);
		} catch (SQLException sqlException) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Error executing SQL: " + sql);
			}
			throw sqlException;
		}
	}

	private IndexOperation addCtCols(final List<String> ctColNamesToAdd) {
		return new IndexOperationSkeleton("add ct columns", 1) {
			@Override
			public void execute() throws Exception {
				addCtCols0(ctColNamesToAdd);
				setSofar(1);
			}
		};
	}

	private void addCtCols0(List<String> ctColNamesToAdd) throws Exception {
		// Names of existing CHEMTERM columns read from the data dictionary are handed to the
		// definition list.
		Set<String> existingCtColNames = getExistingCtColNames(getDbSession(), aii);
		CtColDefList ctColDefList = new CtColDefList(existingCtColNames);
		ctColDefList.addDefListStrings(aii.getAddCtsWcn(), true);
		ctColDefList.addDefListStrings(aii.getAddCts(), false);
		CtColDefList.CtColDef[] ctColDefs = ctColDefList.toArray();
		// With no definitions nothing is altered and the shared list stays empty, so the
		// populating step returns at once.
		if (ctColDefs == null || ctColDefs.length == 0) {
			return;
		}
		try (Statement stmt = getDbSession().getConnection().createStatement() ) {
			StringBuilder addClauses = new StringBuilder();
			for (int i = 0; i < ctColDefs.length; i++) {
				CtColDefList.CtColDef ctColDef = ctColDefs[i];
				// All columns are added in one statement; two definitions give "alter table S.T
				// add (A type) add (B type)".
				addClauses.append(" add (").append(stmt.enquoteIdentifier(ctColDef.getColName(), false)).append(" ").append(ctColDef.getColType()).append(")"); 
				ctColNamesToAdd.add(ctColDef.getColName());
			}
			String sql = "alter table " + aii.getIndexTableQName() + " " + addClauses;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Executing " + sql + "...");
			}
			stmt.execute(sql);
		}
		DatabaseProperties dbProperties = new DatabaseProperties(getCh(), true);
		// Stores the new column names and their expressions under the upper-cased table name, then
		// resets the table validity timestamp.
		TableInfo.saveChemTermColNamesAndExprs(getCh(), dbProperties, aii.getIndexTableQName().toUpperCase(), ctColDefList.toMap());
		TableInfo.resetTableValidityTimestamp(dbProperties, aii.getIndexTableQName().toUpperCase());
	}

	/**
	 * "S.T" gives "T"; a name without a dot is returned whole.
	 */
	private static String getTableBaseName(String tableName) {
		int dotPos = tableName.indexOf('.');
		if (dotPos != -1) {
			return tableName.substring(dotPos + 1);
		} else {
			return tableName;
		}
	}

	private static Set<String> getExistingCtColNames(DbSession dbSession, AlterIndexInfo aii) throws Exception {
		final String owner = aii.getIndexSchemaName();
		final String tableName = getTableBaseName(aii.getIndexTableQName());
		Set<String> existingCtColNames = new HashSet<String>();
		// Owner and base table name are compared exactly as given; only columns whose names start
		// with CHEMTERM are returned.
		String sql = "select column_name from all_tab_columns where owner = ? and table_name = ? and column_name like 'CHEMTERM%'";
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Executing " + sql + " using " + owner + ", " + tableName + "...");
		}
		PreparedStatement pstmt = dbSession.prepareStatement(sql);
		int paramIdx = 1;
		pstmt.setString(paramIdx++, owner);
		pstmt.setString(paramIdx++, tableName);
		try (ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				existingCtColNames.add(rs.getString(1));
			}
		} finally {
			// The prepared statement is closed here, after the result set has been closed.
			pstmt.close();
		}
		return existingCtColNames;
	}

	/**
	 * Creates the operation that computes the values of the newly added ChemTerms columns.
	 * 
	 * @param ctColNamesToAdd names of the added ChemTerms columns
	 */
	public IndexOperation regenCtCols(final List<String> ctColNamesToAdd) throws SQLException {
		// Given to the builder as its indexCounter; the populating step's getSofar reports its
		// current value.
		final AtomicLong cdIdCounter = new AtomicLong();
		return new IndexOperationSkeleton("Populating CT columns", indexSize) {
			@Override
			public void execute() throws Exception {
				// Checked at execution rather than at creation because the add step fills the list
				// only when it runs.
				if ( ctColNamesToAdd == null || ctColNamesToAdd.isEmpty()) {
					return;
				}
				try {
					IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(getIndexingInfo());
					ConcurrentIndexBuilder ciBuilder =
							new ConcurrentIndexBuilder(getIndexingInfo().getThreadCount()) {
						@Override
						protected StructureIndexer createStructIndexer() throws Exception {
							// Each indexer is given only the newly added column names, so only
							// those columns are computed.
							StructureIndexer structHandler = new ChemicalTermsIndexer(getCh(), getIndexingInfo(), ctColNamesToAdd, indexingErrorHandler);
							if (logger.isLoggable(Level.FINER)) {
								logger.finer("Returning " + structHandler.getClass().getName());
							}
							return structHandler;
						}
					};
					ciBuilder.indexCounter = cdIdCounter;
					ciBuilder.build(getCh(), getSqlForStructures(true), null, getIndexingInfo());
					// Errors the handler deferred during the build are checked only after every
					// structure has been processed.
					indexingErrorHandler.checkDeferredErrors();
				} catch (RecalculationException e) {
					// RecalculationException is wrapped in an unchecked exception and rethrown.
					throw new RuntimeException(e);
				}
			}

			@Override
			public int getSofar() {
				return (int) cdIdCounter.get();
			}
		};
	}

	@Override
	public int getSofar() {
		return composite.getSofar();
	}

	@Override
	public String getOpName() {
		// For example "ALTER S.IDX - " followed by the composite's current operation name.
		return "ALTER " + aii.getIndexSchemaName() + "." + aii.getIndexName() + " - " + composite.getOpName();
	}

	@Override
	protected boolean isLoadCacheAvailable() {
		return false;
	}
}
