/*
 * Rebuilds an existing index as an ordered series of steps and then commits. Unless recalculation
 * is skipped, it first empties the index data and stores any given standardizer configuration. It
 * then fills in a missing property-table identifier, optionally moves the index table and rebuilds
 * its indexes, and adds the properties needed before regeneration. Next it records the table
 * version and upgrades the index, property and log table structures. Only when recalculating does
 * it ensure the error table exists and rebuild the data between dropping and recreating the hash
 * index, before writing post-regeneration properties. The skip-recalculation flag in the rebuild
 * info also steers sequence recreation, load-cache use and how the MSCR table is added.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.cartridge.rmi.impl.MetaDataImpl;
import beldetia.jchem.cartridge.servlets.indexing.LogTableStruct;
import beldetia.jchem.cartridge.servlets.indexing.TableStructChangeSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DbJccSupport;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.Updater;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.JChemVersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlterIndexRebuild extends AlterIndexBase {
	
	private final static Logger logger = Logger.getLogger(AlterIndexRebuild.class.getName());
	
	/**
	 * Rebuild-specific view of the info also passed to the base class; the skip flag, tablespace,
	 * storage and standardizer configuration are read from it.
	 */
	private final IndexRebuildInfo iri;
		
	public AlterIndexRebuild(IndexRebuildInfo ii) throws IOException {
		super(ii);
		if(logger.isLoggable(Level.FINE)) logger.fine("IndexRebuildInfo: " + ii.toString());
		this.iri = ii;
	}
	
	@Override
	protected void executePayLoad() throws Exception {
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		// Read once and used to gate truncation, error-table creation and the rebuild itself; when
		// true, existing index rows are kept and only structure and properties are upgraded.
		boolean skipRecalc = iri.isSkipRecalculation();
		if(!skipRecalc){
			// 1. TRUNCATE unsorted
			new TruncateIndex(iri).truncateAll(true);
			
			// Stored only when a configuration was supplied, so a null leaves the existing
			// standardizerConfig property as it is.
			if (iri.getStdConfig() != null)
				getMetaData().setJChemPropertyForIndex(getIndexingInfo().getJcpropTableName(), iri.getIndexTableQName(), 
					false, "standardizerConfig", iri.getStdConfig());
		}
		
		// 2. Set the property table identifier if it is missing
		setJChemPropertiesIdMaybe();
		
		// 3. ALTER TABLE ... MOVE
		alterIdxTableMaybe(iri);
		
		// 4. Add properties required by regen
		addNewPropertiesBeforeRegen(getCh(), iri);
		
		/*******************************
		 * !!! addNewPropertiesBeforeRegen() must be called before build(ch)
		 ********************************/
		
		getMetaData().setJChemPropertyForIndex(iri.getJcpropTableName(), iri.getIndexTableQName(), 
				false, "version", String.valueOf(JChemVersionInfo.getJChemTableVersion()));
		// 5. Upgrade index table structure, ensure misc columns exist.
		upgradeIndexTableStructure(getCh());
		
		// 5.1. Upgrade JChem property table structure. In case of failure it is not a problem, maybe it is OK as it is.  
		try {
			// Any failure here is logged at SEVERE and swallowed, so the rebuild goes on with the
			// property table in its current shape.
			upgradeJChemPropertiesTableStructure(getCh());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "An error occurred during updating JChem property table structure.", e);
		}
		
		// 6. Upgrade log table if its structure changed
		upgradeLogTableStructure(getCh());
		
		addMscrTableMaybe(getCh());
		
		
		if(!skipRecalc){
			// Created only on the recalculation path, ahead of buildIndex in the same branch.
			IndexErrorTableSupport.createIndexErrorTableMaybe(getCh().getConnection(), getIndexingInfo(), true);
			
			// 7. REBUILD
			IndexingSqlFunctions.removeCdHashIndex(getMetaData(), iri.getIndexTableQName()); 
			// Both this call and the truncation in step 1 sit under the same !skipRecalc
			// condition, so the build always starts from an emptied table.
			buildIndex(getCh()); // we've truncated if !skipRecalc
			
			// Recreated after the bulk build, in the rebuild's tablespace, which may be null when
			// no move was requested.
			IndexingSqlFunctions.createCdHashIndex(getMetaData(), iri.getIndexTableQName(), iri.getTableSpace());
		}
		// 8. Add properties relevant only after regen
		addNewPropertiesAfterRegen(getCh(), iri.getIndexTableQName());
		
		// 9. Commit the transaction
		getCh().getConnection().commit();
		
		
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}
	
	/**
	 * Applies only to table type 3 and returns early if an MSCR entry already exists. Otherwise it
	 * runs MdIndexing synchronously: with skipped recalculation it only adds the default
	 * configuration ("addDfltMdConf"), else it creates the default table ("createDefaultMdTable").
	 */
	private void addMscrTableMaybe(ConnectionHandler ch) throws Exception {
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		if(getIndexingInfo().getTableType() == 3){
			MdMetaData[] mdMeta = new MetaDataImpl().getMdMetaData(getIndexingInfo(), false);
			for(MdMetaData m : mdMeta){
				if(m.name.equals("MSCR")) return;
			}
			
			MdManagementInfo[] mdInfo = null;
			if(iri.isSkipRecalculation()){
				mdInfo = new MdManagementInfo[]{new MdManagementInfo("addDfltMdConf", "MSCR")};
			}
			else{
				mdInfo = new MdManagementInfo[]{new MdManagementInfo("createDefaultMdTable", "MSCR")};
			}
			new MdIndexing(getIndexingInfo(), mdInfo).execute();
		}
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}
	
	/**
	 * Sets the identifier only when the property is absent, so an existing identifier is never
	 * replaced.
	 */
	private void setJChemPropertiesIdMaybe() throws SQLException {
		DatabaseProperties dbProps = new DatabaseProperties(getCh(), true);
		if(dbProps.getProperty("propertytable.identifier")==null)
			DatabaseOptions.setPropertyTableIdentifier(dbProps);
	}

	/**
	 * The current error-handling mode overwrites any stored indexErrorHandling value and the
	 * haltOnBadFormat table property is removed. The validity timestamp is reset for the rebuild
	 * info's table name rather than the tableNameWithSchema argument.
	 */
	private void addNewPropertiesAfterRegen(ConnectionHandler ch, String tableNameWithSchema) throws Exception {
		
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		
		DatabaseProperties dbProps = new DatabaseProperties(ch, true);
		// 12. Add new properties implied by regen
		DbJccSupport.updatePropertiesAfterRegen(dbProps, tableNameWithSchema);
		
		// precedence: use the current config
		dbProps.setProperty("indexErrorHandling", getIndexingInfo().getErrorHandlingMode());
		dbProps.deleteTableProperty(getIndexingInfo().getIndexTableQName(), "haltOnBadFormat");
		// 13. Reset the table validity timestamp
		TableInfo.resetTableValidityTimestamp(dbProps, iri.getIndexTableQName());
		
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}

	/**
	 * Must run before the version property is written and the build starts.
	 */
	private void addNewPropertiesBeforeRegen(ConnectionHandler ch, IndexRebuildInfo ii) throws Exception {
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		
		// 11. Add new properties implied by regen
		TableInfo.ensureRequiredGeneralProperties(ch, true, ii.getIndexTableQName());
		
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}

	/**
	 * Builds one ALTER TABLE from whichever of tablespace and storage are set and runs it only if
	 * at least one is. For example, tablespace TS1 with no storage gives "alter table <qname> MOVE
	 * TABLESPACE TS1". In Oracle a MOVE leaves the table's indexes unusable, so every index found
	 * for the table is then rebuilt.
	 */
	private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo)
			throws Exception {
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		
		String stmt = "alter table " + indexRebuildInfo.getIndexTableQName();
		boolean doAlterTable = false;
		if(indexRebuildInfo.getTableSpace()!=null) {
			stmt += (" MOVE TABLESPACE " + indexRebuildInfo.getTableSpace());					
			doAlterTable = true;
		}
		if(indexRebuildInfo.getStorage()!=null) {
			stmt += (" STORAGE (" + indexRebuildInfo.getStorage() + ")");
			doAlterTable = true;
		}
		
		if(doAlterTable){
			try(PreparedStatement psAltTable = getDbSession().prepareStatementNoCache(stmt)){
				psAltTable.execute();
			}
			stmt = "SELECT index_name FROM user_indexes WHERE table_owner = ? AND table_name = ?";
			try(PreparedStatement ps = getDbSession().prepareStatement(stmt)){
				// Owner is upper-cased to match the data dictionary; the table name is passed as
				// the descriptor returns it.
				ps.setString(1, indexRebuildInfo.getIndexSchemaName().toUpperCase());
				ps.setString(2, getIndexDescriptor().getIdxTableName());
				try(ResultSet rset = ps.executeQuery()){
					while(rset.next()){
						String stmt1 = "ALTER INDEX "+ rset.getString(1) + " REBUILD";
						try(PreparedStatement ps1 = getDbSession().prepareStatementNoCache(stmt1)){
							ps1.execute();
						}
					}
				}
			}
		}
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}

	/**
	 * Compares the table's actual columns with the misc column definitions for its table type,
	 * structure column type and table kind. It executes each returned DDL statement in order
	 * through the metadata layer.
	 */
	private void upgradeIndexTableStructure(ConnectionHandler ch) throws Exception {
	
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		JccIndexDescriptor idesc = getIndexDescriptor();
		String owner = idesc.getIndexSchemaName(), tableName = idesc.getIdxTableName();
		Connection conn = idesc.getDbSession().getConnection();
		List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner, tableName);
		ColumnDescriptor[] newColDefs = IndexTableStruct.getMiscColumnDefs(idesc.getTableType(), idesc.getStructureColumnType(), idesc.isJChemTable());
		List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(idesc.getIdxTableQName(), 
				actualColList, newColDefs);
		for(String sql : restructuringSqls){
			if(logger.isLoggable(Level.FINE)) logger.fine("Executing \"" + sql + "\"");
			getMetaData().execDDLStatement(sql);
		}
		
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}
	
	
	private void upgradeJChemPropertiesTableStructure(ConnectionHandler ch) throws Exception {
		if(logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
		
		if (propertyTablePropValueExtUpgradeNeeded(ch)) {
			Updater.modifyExtColumnInOraclePropertyTable(ch);
		}
		if(logger.isLoggable(Level.FINER)) logger.finer("END");
	}
	
	/**
	 * The WHERE 1=2 query returns no rows, only column metadata. The result is false only when the
	 * property table's third column already has the database's local type name for LONGVARBINARY;
	 * any other type name means an upgrade is needed.
	 */
	private static boolean propertyTablePropValueExtUpgradeNeeded(ConnectionHandler conh) throws SQLException {
		Connection con = conh.getConnection();
        boolean result = true;
        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        // The helper substitutes the property table name for the [TABLENAME] placeholder.
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, "SELECT * FROM [TABLENAME] WHERE 1=2", conh.getPropertyTable());
                ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            if (typeName.equals(rsmd.getColumnTypeName(3))) {
                result = false;
            }
        }
        return result;
	}

	/**
	 * Truncates first, then reshapes the log table toward LogTableStruct.columns. It executes each
	 * generated DDL statement in order.
	 */
	private void upgradeLogTableStructure(ConnectionHandler ch) throws Exception{
		JccIndexDescriptor idesc = getIndexDescriptor();
		// backward compatibility mishmash of columns, yet they should be of the same size,
		// so truncate log table anyway
		try(Statement stmt = ch.getConnection().createStatement()) {
			stmt.execute("truncate table " + idesc.getUpdateLogTableName());
		}
		
		String owner = idesc.getIndexSchemaName(), tableQName = idesc.getUpdateLogTableName();
		Connection conn = idesc.getDbSession().getConnection();
		// Strips the "owner." prefix from the qualified name: owner "S1" and "S1.T_UL" give
		// "T_UL". This assumes the qualified name starts with the owner followed by a single
		// separator character.
		List<ColumnDescriptor> actualColList = TableStructChangeSupport.getActualColDefList(conn, owner, tableQName.substring(owner.length()+1));
		List<String> restructuringSqls = TableStructChangeSupport.getRestructuringSqls(tableQName, 
				actualColList, LogTableStruct.columns);
		for(String sql : restructuringSqls){
			System.err.println(sql);
			if(logger.isLoggable(Level.FINE)) logger.fine("Executing \"" + sql + "\"");
			getMetaData().execDDLStatement(sql);
		}
		
		if(logger.isLoggable(Level.FINER)) logger.finer("END");		
	}
	
	@Override
	protected void recreateSequence() throws Exception {
		// When recalculating, the existing <indexTable>_SQ sequence is dropped so the base
		// implementation creates it afresh. With skipped recalculation the sequence and its
		// current value are left untouched.
		if(!iri.isSkipRecalculation()){
			// Sequence already exists
			getMetaData().execDDLStatement("DROP SEQUENCE " + getIndexingInfo().getIndexTableQName() +"_SQ"); 
			super.recreateSequence();
		}
	}
	
	@Override
	public String getOpName() {
		return "Rebuilding index " + getIndexingInfo().getIndexName();
	}
	
	@Override
	protected boolean isLoadCacheAvailable(){
		// The load cache is used only when requested and the data is actually recalculated.
		return iri.isLoadCache() && !iri.isSkipRecalculation(); 
	}
}
