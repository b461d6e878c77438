package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes all data of the specified index.
 * 
 */
public class TruncateIndex {
    
    /** Own class logger. */
    private final static Logger logger = Logger.getLogger(TruncateIndex.class.getName());   
    private final IndexingInfo ii;
    
    public TruncateIndex(IndexingInfo ii) {
        this.ii = ii;        
    }    
    
    public void all(boolean includeErrorTable) throws Exception {
        truncateAll(includeErrorTable);
    }
    
    public void updateLogTable() throws Exception {
	final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
	try {
	    truncateUpdateLogTable(ch);
	} finally {
	    JccConnectionManager.getInstance().close(ch);
	}
    }
    
    /**
     * Truncates the index table, all the molecular descriptor tables and the
     * update log table.
     * 
     * @param  includeErrorTable    
     * 			if you set to false, it won't truncate the error table although
     * 			it is set by ERROR_TABLE.
     * 
     * @throws Exception
     * 		Includes the initial exception for any errors on Oracle side.
     */
    public void truncateAll(boolean includeErrorTable) throws Exception {	
	final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
	try {
	    AdminImpl.unLoadCache(ch, ii);	
	    JccIndexDescriptor idxDesc = JccIndexDescriptor.get(new ClientSideSession(ch.getConnection()), ii);
	    // MDTables
	    truncateMdTables(idxDesc.getDbSession(), idxDesc);
	    // IdxTable		
	    truncateIdxTable(idxDesc.getDbSession(), idxDesc.getIndexSchemaName(), idxDesc.getIdxTableName());	  	 
	    // Update Log Table
	    truncateUpdateLogTable(ch);
	    // Error Table   
	    if(includeErrorTable) {
		truncateErrorTable(ch);
	    }
	    // Final invalidation
	    DatabaseProperties dbProp = new DatabaseProperties(ch, true);
	    if (logger.isLoggable(Level.FINER)) {
		logger.finer("Setting table validity timestamp");
	    }		
	    // Only reached if every truncation succeeded. Oracle TRUNCATE is DDL and commits
	    // implicitly, so tables truncated before a later failure stay empty.
	    TableInfo.resetTableValidityTimestamp(dbProp, idxDesc.getIdxTableQName());
	    ch.getConnection().commit();
	} finally {
	    JccConnectionManager.getInstance().close(ch);
	}
    }    
    
    /**
     * Truncates the MD tables of the specified index.
     * 
     * @param dbSession
     * @param idxDesc
     * 			IndexDescriptor.
     * @throws Exception 
     */
    public static void truncateMdTables(final DbSession dbSession, JccIndexDescriptor idxDesc) throws Exception {
       	final MdMetaData[] mdata = idxDesc.getAllMdMetaData();
       	for (int i = 0; i < mdata.length; i++) {
       	    MdMetaData mdMetaData = mdata[i];
       	    // Identifiers cannot be bound as parameters, so the table name is concatenated into
       	    // the statement.
       	    try (PreparedStatement pstmt = dbSession.prepareStatement("TRUNCATE TABLE " + mdMetaData.tableName)) {
       		pstmt.execute();
       	    }
       	}
    }    

    /**
     * Truncates the index table of the specified index.
     * 
     * @param session
     * @param owner
     * 			Schema of the index table.
     * @param tableName
     * 			Name of the index table.
     * @throws SQLException 
     */
    public static void truncateIdxTable(final DbSession session, final String owner, final String tableName) throws SQLException {       	
	// The list is read before anything is disabled. This lets the finally block re-enable exactly
	// the same constraints.
	List<String[]> fkConstraints = getFkConstraints(session, owner, tableName);
       	try {
	    // Disable all the Foreign Key Constraints towards the Index Table: 
	    enDisableFkConstraints(session, fkConstraints, false);	    
       	    // Truncate the index table:
       	    try (final PreparedStatement pstmt = session.prepareStatement("TRUNCATE TABLE " + owner + "." + tableName)) {
       		pstmt.execute();		
       	    }
       	} finally {
       	    // Re-enable the disabled Foreign Key Constraints:
       	    enDisableFkConstraints(session, fkConstraints, true);	    
       	}
    }     
            
    /**
     * Truncates the Update Log Table of the specified index. 
     * 
     * @param ch
     * 		ConnectionHandler
     * 
     * @throws Exception
     */		
    public void truncateUpdateLogTable(final ConnectionHandler ch) throws Exception {
        JccIndexDescriptor idxDesc = JccIndexDescriptor.get(new ClientSideSession(ch.getConnection()), ii);
        final String sql = "TRUNCATE TABLE " + idxDesc.getUpdateLogTableName();       
        try {
            // Error 942 means the table does not exist. A missing update log table counts as
            // already empty.
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        } catch (SQLException sqle) {
            // Error 942 is ignored:
            // java.sql.SQLException: ORA-00942: table or view does not exist            
            if (sqle.getErrorCode() != 942) {
                throw sqle;
            }
        }
    } 	
    
    /**
     * Truncates the Error Table of the specified index. 
     * If Error Table name is missing it will return.
     * 
     * @param ch
     * 		ConnectionHandler
     * 
     * @throws Exception
     */		
    public void truncateErrorTable(final ConnectionHandler ch) throws Exception {
        DbSession dbSession = new ClientSideSession(ch.getConnection());
        final JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession, ii);
        final String errorTableName = idxDesc.getErrorTableName();
        // A null name means no error table is configured, so there is nothing to truncate.
        if (errorTableName == null) {
            return;
        } 
        final String sql = "TRUNCATE TABLE " + errorTableName;        
        try {
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        } catch (SQLException sqle) {
            // Error 942 is ignored:
            // java.sql.SQLException: ORA-00942: table or view does not exist            
            if (sqle.getErrorCode() != 942) {
                throw sqle;
            }
        }
    }
    
    /**
     * Enables / disables a list of fk constraints.    
     * Uses the specified dbSession.    
     * 
     * @param enable
     * 		Indicates whether to enable or disable the FK constraint.
     */    
    private static void enDisableFkConstraints(final DbSession dbSession, final List<String[]> fkConstraints, final boolean enable) 
	    	throws SQLException {
	// Every constraint is attempted even after a failure, so one bad statement does not leave the
	// others in the wrong state. Only the first error is rethrown, and only after the loop.
	SQLException error = null;
	Iterator<String[]> i = fkConstraints.iterator(); 
	while(i.hasNext()) {
	    String[] c = i.next();
	    // c holds owner, table name and constraint name, in the order getFkConstraints returns
	    // them.
	    String sql = "alter table " + c[0] + "." + c[1] + 
	    		" " + (enable ? "enable" : "disable") + 
	    		" constraint " + c[2];
	    try (PreparedStatement pstmt = dbSession.prepareStatement(sql)) {			
		pstmt.execute();			
		if (logger.isLoggable(Level.INFO)) {
		    logger.info(sql + " executed.");
		}
	    } catch (SQLException sqlException) {	
		if (logger.isLoggable(Level.SEVERE)) {
		    logger.severe("The following statement failed: " + sql);	
		}		
		if (error == null) {
		    error = sqlException;
		}
	    }	
	}
	if (error != null) {
	    throw error;
	}
    }    
	
    /**
     * Returns a list of all the foreign key constraints referencing 
     * specified index table, or an empty list if there are none.
     * Uses the specified dbSession.
     * 
     * @param idxTableName
     * 		Name of Index Table
     * 
     * @return owner, table name and constraint name of each constraint
     */    
    private static List<String[]> getFkConstraints(final DbSession dbSession, final String owner, final String idxTableName) throws SQLException {
       	// This selects referential ('R') constraints whose referenced constraint is a primary
       	// ('P') or unique ('U') key of the index table.
       	final String sql = 
  		"select owner, table_name, constraint_name from all_constraints" + 
  		" where r_constraint_name in (select constraint_name from all_constraints where owner = ? and table_name = ? and (constraint_type = 'P' or constraint_type = 'U'))" + 
  		" and constraint_type = 'R'";	
	try (PreparedStatement pstmt = dbSession.prepareStatement(sql)) {
       	    pstmt.setString(1, owner);
  	    pstmt.setString(2, idxTableName);
  	    // Executing the statement to obtain information on dependent FK constraints: 
  	    if (logger.isLoggable(Level.FINER)) {
  		logger.finer("About to execute " + sql + " [idxTableName=" + idxTableName + "]...");
  	    }
  	    try (ResultSet rs = pstmt.executeQuery()) {
  		// Collecting information on the FK constraints that will need to be temporarily disabled:
  		List<String[]> l = new ArrayList<>();
  		while (rs.next()) {
  		    l.add(new String[] {rs.getString("owner"), rs.getString("table_name"), rs.getString("constraint_name")});
  		}
  		return l;
	    }
	}
    }
    
}
