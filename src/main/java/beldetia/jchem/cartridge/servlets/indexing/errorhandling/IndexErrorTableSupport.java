/*
 * Sets up and writes the per-index table that collects indexing errors for the index cartridge.
 * createIndexErrorTableMaybe decides from the IndexingInfo whether errors go to a table, then
 * resolves the table name, creates the table or drops and recreates it, and can record the name as
 * an index property. addError is the runtime entry point: it logs each error and, when table
 * logging applies, inserts a row through a separately obtained connection and commits it. Every
 * table name placed into SQL text passes first through qualifiedSqlName.
 */
package beldetia.jchem.cartridge.servlets.indexing.errorhandling;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.errorhandling.ErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains static methods related to indexing error logging.
 * It handles the creation of error table and the writing of error data into it.
 */

public class IndexErrorTableSupport {
 
	
   /**
    * Binds schema, index name and partition, in that order, to a database function that returns
    * the error table's name.
    */
   public static final String ERRORTABLE_NAME_QUERY =
      "select jchem_core_pkg.get_error_table_name(?, ?, ?) errtabname from dual";

   /**
    * Oracle's DBMS_ASSERT returns the name unchanged if it is a valid qualified SQL name and
    * raises an error otherwise, so the name can go into DDL text.
    */
   private static final String QUALIFIED_SQL_NAME_QUERY =
      "select sys.dbms_assert.qualified_sql_name(?) from dual";
   

	/**
	 * Creates the error table in the database, if the error table does not
	 * exist yet. An existing table with the default name is dropped and
	 * recreated.
	 *
	 * @return the name of the error table, or null if errors are not logged in a table
	 */	
	public static String createIndexErrorTableMaybe(
		Connection connection, IndexingInfo indexingInfo, boolean registerTableInMetaData
	) throws SQLException, NoSuchJccIndexException {
		// Only the default-name lookup and the property writes use this session; table checks and
		// creation use the raw connection.
		ClientSideSession dbSession = new ClientSideSession(connection);
		boolean parameterLoggingNeed = indexingErrorsToBeLoggedInTable(indexingInfo);
		if (!parameterLoggingNeed)	{
			return null;
		}
		String defaultErrorTableName = IndexingInfo.getDefaultIdxErrorTableName(dbSession, 
				indexingInfo.getIndexSchemaName(), indexingInfo.getIndexName(), indexingInfo.getIndexPartition());
		String errorTableName;
		// An unset name is replaced by the default and written back into indexingInfo, so later
		// addError calls find it there.
		if (indexingInfo.getErrorTableName() == null) {
			errorTableName = defaultErrorTableName;
			indexingInfo.setErrorTableName(errorTableName);
		} else {
			errorTableName = indexingInfo.getErrorTableName();
		}
		// An existing table with the default name is dropped and recreated empty; an existing
		// table with a caller-supplied name is kept with its contents.
		if (tableExists(connection, errorTableName)) {
			if (errorTableName.equals(defaultErrorTableName)) {
				//table already exists
				JcMetaDataFunctions functions = new JcMetaDataFunctions(dbSession);
				functions.execDDLStatement("drop table " + qualifiedSqlName(connection, errorTableName));
				createIndexErrorTable(connection, errorTableName);
			}
		} else {
			//table does not exist => must be created
			createIndexErrorTable(connection, errorTableName);
		}
		if (errorTableName != null && registerTableInMetaData) {
			//jcprop.errorTableName property must be filled
			JcMetaDataFunctions functions = new JcMetaDataFunctions(dbSession);
			functions.setJChemPropertyForIndex(indexingInfo.getJcpropTableName(), indexingInfo.getIndexTableQName(), 
					false, "errorTableName", errorTableName);
		}
		return errorTableName;
	}

	/**
	 * True when the mode is "nf" or "nfp", or when an error table name is set, whatever the mode.
	 */
	public static boolean indexingErrorsToBeLoggedInTable(IndexingInfo indexingInfo) {
		return indexingErrorsToBeLoggedInTable(indexingInfo.getErrorHandlingMode(), indexingInfo.getErrorTableName());
	}
	
	public static boolean indexingErrorsToBeLoggedInTable(String errorHandlingMode, String errorTablename) {
		return "nf".equals(errorHandlingMode) ||
				"nfp".equals(errorHandlingMode) ||
				errorTablename != null;
	}
   
	public static boolean tableExists(Connection connection, String tableName) 
	throws SQLException {
		// The 1 = 2 condition returns no rows, so the query only checks that the table can be
		// resolved and read.
		String sql = "select count(*) cnt from " + qualifiedSqlName(connection, tableName) + " where 1 = 2";
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			ResultSet rs = pstmt.executeQuery();
			rs.close();
			return true;
		} catch (SQLException sqlException) {
			// Code 942 is taken to mean the table is absent; any other SQL error, such as a
			// rejected name, propagates.
			if (sqlException.getErrorCode() == 942) {
				return false;
			}
			throw sqlException;
		}
	}
	   
	public static void createIndexErrorTable(Connection connection, String errorTableName) 
	throws SQLException {
		// Columns hold the insert date, the qualified index name, the failing row's ROWID and a
		// message of up to 4000 characters.
		String sqlCreate = "CREATE TABLE " + qualifiedSqlName(connection, errorTableName) + 
			" (INSERT_DATE DATE NOT NULL, INDEX_NAME VARCHAR2(70) NOT NULL," + 
			"RID ROWID, MESSAGE VARCHAR2(4000))";
		try (PreparedStatement psCreate = connection.prepareStatement(sqlCreate) ) {
			psCreate.execute();
		}
	}

	private static String qualifiedSqlName(Connection connection, String name) throws SQLException {
		try (PreparedStatement pstmt = connection.prepareStatement(QUALIFIED_SQL_NAME_QUERY)) {
			pstmt.setString(1, name);
			try (ResultSet rs = pstmt.executeQuery()) {
				// The function returns a single row, so next() is called without checking its
				// result.
				rs.next();
				return rs.getString(1);
			}
		}
	}
	
	/**
	 * Common method with tolerant behavior for error handling.
	 * Does not throw, but logs the error and writes it to the error table if needed.
	 */
	 public static void addError(IndexingInfo indexingInfo, String rowid, String errorMessage, Logger logger) {
			// Every error is logged, whether or not it is also written to a table.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(errorMessage);
			}		
			String errorTableName = indexingInfo.getErrorTableName();
			if (indexingErrorsToBeLoggedInTable(indexingInfo)) {
				ConnectionHandler ch = null;
				try {
					// A separate connection is used, so the commit below stores the error row
					// without committing the caller's work.
					ch = JccConnectionManager.getInstance().getConnectionHandler(
						indexingInfo, IndexErrorTableSupport.class.getSimpleName()
					);
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Could not create connection handler",  e);
					}
					// Without a connection the error stays only in the log.
					return;
				}
				
				try {
					Connection connection = ch.getConnection();
					// Stored as "schema.index", for example "SCOTT.MOLIDX".
					String indexQName = indexingInfo.getIndexSchemaName() +
						"." + indexingInfo.getIndexName(); 
					ErrorTableSupport.insertErrorLog(
						connection, indexQName, rowid, errorMessage, errorTableName
					);
					connection.commit();
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Could not write the error into " + errorTableName, e);
					}
					try {
						// A failed insert is rolled back and logged; nothing is thrown to the
						// caller.
						ch.getConnection().rollback();
					} catch (SQLException sqlE) {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE, "error on connection rollback",  sqlE);
						}
					}
				} finally {
					try {
						// Runs after both success and failure, so the handler is released in every
						// case.
						JccConnectionManager.getInstance().close(ch);
					} catch (SQLException sqlE) {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE, "error closing connection handler",  sqlE);
						}
					}
				}
			}
		}
	
	   public static String getErrorTableName(Connection connection, String indexSchema, String indexName, String partition) 
	   throws SQLException {
			try (PreparedStatement pstmt = connection.prepareStatement(ERRORTABLE_NAME_QUERY) ) {
					pstmt.setString(1, indexSchema);
					pstmt.setString(2, indexName);
					pstmt.setString(3, partition);
					try (ResultSet rs = pstmt.executeQuery()) {
						// Returns the first column of the first row, or null when the query
						// returns no row.
						if (rs.next()) {
							return rs.getString(1);
						} else {
							return null;
					}
				}
			}
		}
}
