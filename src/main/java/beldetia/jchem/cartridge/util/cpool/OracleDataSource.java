/*
 * Wraps one Oracle UCP pool per instance and hands out its connections; the pool is named from the
 * login unless a name is given. The constructor sets up a PoolDataSource with the URL, the
 * credentials and properties taken from JccConfig, then registers it with the shared pool manager.
 * Later calls reach the pool by name through that manager. getConnection, resetPassword and purge
 * are synchronized on the instance, so a password change cannot interleave with a borrow.
 */
package beldetia.jchem.cartridge.util.cpool;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class OracleDataSource implements JCartDataSource {
	private static final Logger logger =
			Logger.getLogger(OracleDataSource.class.getName());

	public OracleDataSource(String url, String connectionPoolName, String login, String password)
			throws Exception {
	    this.login = login;
	    this.password = password;
	    this.connectionPoolName = connectionPoolName;

	    pds = PoolDataSourceFactory.getPoolDataSource();
	    pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
	    pds.setURL(url);
	    pds.setConnectionPoolName(connectionPoolName);
	    pds.setUser(login);
	    pds.setPassword(password);

	    try {
            pds.setConnectionProperties(getProperties());		    
			ucpm =
					UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
			ucpm.createConnectionPool((UniversalConnectionPoolAdapter)pds);
		} catch (Exception e) {
			// A failure while setting properties or creating the pool is logged at SEVERE and
			// rethrown, so no instance is built.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Failed to create cache for " + login, e);
			}
			throw e;
		}
	}

	public OracleDataSource(String url, String login, String password) 
			throws Exception {
		this(url, getConnectionPoolName(login), login, password);
	}
	
	/**
	 * For example, login "abc" gives the pool name "jcc_pool_ABC"; logins that differ only in case
	 * share one name.
	 */
	public static String getConnectionPoolName(String login) {
		return "jcc_pool_" + login.toUpperCase();
	}

	public static final String PROPERTY_PREFIX = "oracle.connection.cache.";

	/**
	 * Copies each JccConfig entry whose key starts with PROPERTY_PREFIX, with the prefix removed
	 * and the name mapped by getCurrentPropertyName. For example,
	 * oracle.connection.cache.InactivityTimeout=300 becomes inactiveConnectionTimeout=300. Other
	 * keys are ignored.
	 */
	private Properties getProperties() throws IOException {
		Properties properties = new Properties();

        for (Iterator<Map.Entry<Object,Object>> iter =
                     JccConfig.getInstance().entrySet().iterator();
			 iter.hasNext();) {
            Map.Entry<Object,Object> entry = iter.next();

			if (entry.getKey().toString().startsWith(PROPERTY_PREFIX)) {
				String name =
						entry.getKey().toString().substring(PROPERTY_PREFIX.length());
				String value = entry.getValue().toString();

				properties.setProperty(getCurrentPropertyName(name), value);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning " + properties);
		}

		return properties;
	}
    
    // Maps old cache property names to their pool equivalents
    private String getCurrentPropertyName(String name) {
        if (name.equals("ValidateConnection")) 
            return "validateConnectionOnBorrow";
        if (name.equals("InactivityTimeout")) 
            return "inactiveConnectionTimeout";
        if (name.equals("PropertyCheckInterval")) 
            return "timeoutCheckInterval"; 
        else 
            return name;     
    }

	private final String login;
	private String password;
	private final PoolDataSource pds;
	private final String connectionPoolName;
	private final UniversalConnectionPoolManager ucpm;

    @Override
	public void close() throws Exception {
		ucpm.stopConnectionPool(connectionPoolName);
	}

    @Override
	synchronized public Connection getConnection() throws SQLException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Connection borrowed", new Exception());
		}
		try {
			// Passes the current password field, so a borrow after resetPassword uses the new
			// password.
			Connection conn = pds.getConnection(login, password);

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "OracleDataSource returning connection");
			}

			return conn;
		} catch (SQLException sqlException) {
			// Error code 17143: Invalid or Stale Connection
			int errorCode = sqlException.getErrorCode();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Error code: " + errorCode);
			}
			// Only error 17143 gets a retry: the pool is purged and one more borrow is tried, and
			// a failure of that borrow propagates unchanged.
			if (errorCode == 17143) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Invalid or Stale Connection found in the Connection Cache for " +
									  login + ". Purging this cache...");
				}
				try {
					purge(false);
				} catch (Exception e) {
					// purge declares Exception, so errors that are not SQLException are wrapped to
					// fit this method's SQLException signature.
					if (e instanceof SQLException) {
						throw (SQLException)e;
					} else {
						throw new SQLException(e);
					}
				}
				
				return pds.getConnection(login, password);
			}

			throw sqlException;
		}
	}

    @Override
	public void reinitialize() throws Exception {
		// Reads JccConfig again and applies the resulting properties to the running pool.
		ucpm.reconfigureConnectionPool(connectionPoolName, getProperties());
	}

    @Override
	synchronized public void resetPassword(String password) throws Exception {
		// The field used by getConnection and the pool data source are both updated before the
		// purge, so connections opened afterwards use the new password.
		this.password = password;
        pds.setPassword(password);
		ucpm.purgeConnectionPool(connectionPoolName);
	}

    @Override
	synchronized public void purge(boolean cleanupCheckedOutConnections)
			throws Exception {
		ucpm.purgeConnectionPool(connectionPoolName);
	}

    @Override
	public String getLogin() {
		return login;
	}

    @Override
    public PoolDataSource getPoolDataSource() {
        return pds;
    }
}
