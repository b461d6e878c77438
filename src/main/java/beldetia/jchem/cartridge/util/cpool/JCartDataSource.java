/*
 * Contract for a per-login connection pool: borrowing connections, changing the password,
 * reapplying configuration, purging and closing, plus access to the underlying UCP pool data
 * source.
 */
package beldetia.jchem.cartridge.util.cpool;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.ucp.jdbc.PoolDataSource;

public interface JCartDataSource {
	    
	Connection getConnection() throws SQLException;
	
	String getLogin();
	 
	void resetPassword(String password)	throws Exception;

	void reinitialize() throws Exception;

	void purge(boolean cleanupCheckedOutConnections) throws Exception;

	void close() throws Exception;

    PoolDataSource getPoolDataSource();
}
