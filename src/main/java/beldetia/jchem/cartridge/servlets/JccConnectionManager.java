/*
 * Hands out Oracle JDBC connections for requests that carry a login and an optional password. It
 * keeps one pooled JCartDataSource per upper-cased login, plus the last accepted password for each
 * login. Requests pass through getConnectionHandlerUc, which falls back to the configured default
 * user when there is no login or no usable cached password. A new password is first proven on a
 * direct DriverManager connection, then stored, and the user's pool is reset to it. changeUserInfo
 * adds a host and instance sanity check and forwards the password to distributed nodes. The purge,
 * reinitialize and reset methods act on the pools held in the shared map.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.ExUserInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.StringConverter;
import beldetia.jchem.cartridge.util.connection.ConnectionType;
import beldetia.jchem.cartridge.util.cpool.JCartDataSource;
import beldetia.jchem.cartridge.util.cpool.OracleDataSource;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as an eagerly built singleton (see instance and getInstance); both maps are per-instance
 * state shared by every caller.
 */
public class JccConnectionManager {

	private static final Logger logger = Logger.getLogger(JccConnectionManager.class.getName());
	/**
	 * Kept apart from the class logger so that password-setting events can be switched on or off
	 * on their own.
	 */
	private static final Logger setPwLogger = Logger.getLogger("beldetia.jchem.cartridge.setPw");
	/**
	 * Gates setSqlTrace: session tracing is only changed while this logger is at FINEST.
	 */
	private static final Logger sqlLogger = Logger.getLogger("x.beldetia.jchem.cartridge.sqlLogger");
	
	/**
	 * Maps an upper-cased login to the last password that passed validateCredentials. An entry is
	 * written only after validation (and any cross-validation) has succeeded, so a failed attempt
	 * never replaces a working password.
	 */
	private final Hashtable<String, String> userPasswords = new Hashtable<String, String>();

	
	/*
	 * This is used as connection pool
	 */
	private final Hashtable<String, JCartDataSource> userConnPoolMap = new Hashtable<String, JCartDataSource>();

	private static final JccConnectionManager instance = new JccConnectionManager();
	
	
	/**
	 * Private so that the static instance is the only object, and every caller shares the same
	 * password table and pools.
	 */
	private JccConnectionManager() {
		// NOP
	}
	
	public static JccConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Rolls back and closes the connection
	 *  
	 * @param ch connection handler
	 * @throws SQLException
	 */
	public void closeFix(ConnectionHandler ch) throws SQLException {
		// Delegates to closeFix(Connection), which rolls back before closing so that uncommitted
		// work from the non-autocommit pooled connection is discarded.
		closeFix(ch.getConnection());
	}
		
	public void close(ConnectionHandler ch) throws SQLException {
		// Closes without rollback; any open transaction is left to the connection or pool
		// implementation.
		close(ch.getConnection());
	}
		
	public void closeFix(Connection conn) throws SQLException {
		// A null connection is ignored, so callers may pass a handler whose connection was never
		// obtained.
		if (conn == null) {
			return;
		}
		try {
			conn.rollback();
		} finally {
			// Runs in finally, so the connection is closed even when the rollback throws; in that
			// case the rollback exception is the one that propagates.
			close(conn);
		}
	}
	
	public void close(Connection conn) throws SQLException {
		if (conn == null) {
			return;
		}
		
		// The resource is closed at the end of the block. Before that, an open connection has its
		// module and action cleared by passing a ModuleInfo with null fields to
		// setApplicationInfo.
		try (Connection connection = conn){
			if (!conn.isClosed()) {
				setApplicationInfo(conn, new ModuleInfo(null, null));		
			}
		} 
	}

	
	public Connection getConnection(UserInfo userInfo, ModuleInfo moduleInfo) throws SQLException {
		// Gets a pooled, non-autocommit connection first and then tags it with the module and
		// action for DBMS_APPLICATION_INFO.
		Connection conn = getConnection(userInfo);
		setApplicationInfo(conn, moduleInfo);
		return conn;
	}
	
	
	/**
	 * Getting connection.
	 * 
	 * @throws SQLException	 */
	private Connection getConnection(UserInfo userInfo) throws SQLException {
		// Both user name and password go through StringConverter.megfejt before use. Only the
		// Connection is returned; the handler built around it is dropped.
		String login = StringConverter.megfejt(userInfo.getUserName());
		String password = StringConverter.megfejt(userInfo.getPassword());		
		return getConnectionHandler(login, password).getConnection();
	}

	private ConnectionHandler getConnectionHandler(String login, String password)
			throws SQLException {
		try {
			// The login is upper-cased so that password-table and pool keys match regardless of
			// the caller's case. A null login stays null and leads to the default user.
			return getConnectionHandlerUc(login == null ? null : login.toUpperCase(), password, null);
		} catch (SQLException sqlException) {
			// SQLExceptions pass through unchanged; any other exception, including checked ones
			// from configuration or reflection, is wrapped in a RuntimeException.
			throw sqlException;
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}

	/**
	 * 
	 * @param login
	 * @param password
	 * @param xValidation cross-validation
	 * @return
	 * @throws Exception 
	 */
	private ConnectionHandler getConnectionHandlerUc(String login,
			String password, Callable<Object> xValidation) throws Exception {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("login=" + login + ", xValidation=" + xValidation);
		}

		ConnectionHandler connectionHandler;
		// Without a login the configured default user is used; this may yield null, which
		// checkFailNoCredentials turns into an error.
		if (login == null) {
			connectionHandler = getDefaultConnectionHandler();
		} else {
			
			// The allow list is checked before any password handling, so a login not on the list
			// is rejected even if it has a cached password.
			checkAllowedToChange(login);
			
			// Without a password, the cached one is reused. If password.always.required is set,
			// the request is refused; if nothing is cached, the default user is used instead.
			if (password == null) {
				if (isPasswordAlwaysRequired()) {
					throw new JccSecurityException("Requests must include password");
				}
				
				String cachedPwd = userPasswords.get(login);
				if (cachedPwd == null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("cached password is null, getting default connection");
					}
					connectionHandler = getDefaultConnectionHandler();
				} else {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("cached password is not null, getting connection, " + "login=" + login);
					}

					connectionHandler = getConnectionHandlerFromCache(login, cachedPwd);
					connectionHandler.setPassword(cachedPwd);
				}
			} else {
				String cachedPwd = userPasswords.get(login);
				// Runs when the password differs from the cached one or nothing is cached. A
				// password equal to the cached one skips validation, cross-validation and the pool
				// reset entirely.
				if (!password.equals(cachedPwd)) {
					
					// Validation comes before anything is stored, so a wrong password throws here
					// and leaves the password table and pool untouched.
					validateCredentials(login, password);					
					xValidate(xValidation);
					
					// Pools for sys are stored under "sys as sysdba", so the lookup applies the
					// same mapping as getConnectionHandlerFromCache. For example, login "SYS"
					// looks up key "SYS AS SYSDBA".
					JCartDataSource oraCache = getOraCache(login.equalsIgnoreCase("sys") ? "sys as sysdba" : login);
					if (oraCache != null) {
						// An existing pool was created with the old password, so it is switched to
						// the new one before the new password is recorded.
						oraCache.resetPassword(password);
					}
					
					userPasswords.put(login, password);
					
					if (setPwLogger.isLoggable(Level.FINE)) {
						setPwLogger.fine("Password set for " + login);
					}
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("password param is not null, getting connection, login=" + login);
				}
				connectionHandler = getConnectionHandlerFromCache(login, password);
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("connection=" + connectionHandler);
		}
		
		// A null handler can only come from getDefaultConnectionHandler when oracle.server.login
		// is not set.
		return checkFailNoCredentials(connectionHandler,login);
	}

	/**
	 * Reject unauthorized SQL execution
	 * 
	 * @param connection
	 * @param login
	 * @return
	 * @throws JccSecurityException
	 */
	private ConnectionHandler checkFailNoCredentials(ConnectionHandler connection, String login)
			throws JccSecurityException {

		// Null means no login and password pair was usable and no default login is configured. The
		// error names both ways to provide credentials.
		if (connection == null) {
			throw new JccSecurityException("Missing credential(s) for " + login + ". "
					+ "Either jchem_core_pkg.use_password(...) must be called or oracle.server.login must be set. "
					+ "(See https://docs.beldetia.com/display/docs/installation-and-administration-of-jchem-cartridge-for-oracle.md#InstallationandadministrationofJChemCartridgeforOracle-jcserver_dbaccess_credentials)");
		}
		return connection;
	}

	/**
	 * @param xValidation
	 * @throws IOException
	 */
	private void xValidate(Callable<Object> xValidation) throws IOException {
		// With no callable, or with skip.conn.config.sanity.check set to true, cross-validation is
		// skipped and only the plain credential check applies.
		if (xValidation == null) {
			return;
		}
		
		JccConfig config = JccConfig.getInstance();
		if (config.getBoolean("skip.conn.config.sanity.check", false)) {
			return;
		}
		
		try {
			xValidation.call();
		} catch (Exception e) {
			// Any failure of the callable, checked or not, surfaces to the caller as a
			// RuntimeException.
			throw new RuntimeException (e);
		}
	}

	/**
	 * 
	 * @param login
	 * @param password
	 * @throws SQLException if there is a problem with the database (eg: invalid password)
	 * @throws IOException if reading JChemServer properties fails
	 */
	private void validateCredentials(String login, String password)
			throws SQLException, IOException {
		// Opens a fresh connection that bypasses the pools, so the password itself is tested. A
		// trivial query confirms the session works, and try-with-resources closes result set,
		// statement and connection in reverse order.
		try (Connection c = createConnectionByDriverManager(login, password); 
				Statement stmt = c.createStatement(); 
				ResultSet rs = stmt.executeQuery("select sysdate from dual");) {
			rs.next();
		}
	}


	/**
	 * Get the JDBC url of the database from the JChemServer configuration.
	 *  
	 * @return URL of the database
	 * @throws IOException 
	 */
	private static String getDbUrl() throws IOException {
		// A missing URL is reported as a security exception that points to the oracle.server
		// settings rather than returning null.
		String url = JccConfig.getInstance().getUrl();
		if (url == null) {
			throw new JccSecurityException("Please, check the \"oracle.server.xxx\" settings for JChemServer.");
		}
		return url;
	}
	
	
	/**
	 * Get a default connection based on the properties of the JChemServer configuration
	 * 
	 * @return default connection handler, or null if no default login is set
	 * @throws JccSecurityException if the default user is disabled or its password is not set
	 */
	private ConnectionHandler getDefaultConnectionHandler() throws Exception {
		
		JccConfig props = JccConfig.getInstance();

		// The default user is disabled only when the fallback setting is exactly the string
		// "false"; null or any other value permits it.
		String suForbiddenStr = props.getFallbackOnSuperUser();
		boolean suForbidden = "false".equals(suForbiddenStr);
		if (suForbidden) {
			throw new JccSecurityException("Default user disabled");
		}
		
		// No default login means no default connection; null is returned and the caller decides
		// whether that is an error.
		String login = props.getProperty("oracle.server.login");
		
		if (login == null) {
			return null;
		}
		
		// The configured login and password go through StringConverter.megfejt like request
		// credentials. The login is not upper-cased here, but the pool key is upper-cased later.
		login = StringConverter.megfejt(login);
		
		String pass = props.getProperty("oracle.server.password");
		if (pass != null) {
			pass = StringConverter.megfejt(pass);
			return getConnectionHandlerFromCache(login, pass);				
		} else {
			throw new JccSecurityException("oracle.server.password must be set for default user.");
		}
		
	}


	private boolean isPasswordAlwaysRequired() throws IOException {
		// Defaults to false, which lets requests without a password reuse a cached password or the
		// default user.
		JccConfig config = JccConfig.getInstance();
		return config.getBoolean("password.always.required", false);
	}

	/**
	 * Gets a connection from the pool of the user, creating the pool if needed.
	 * 
	 * @param login the login name
	 * @param password the password
	 * @return the connection
	 * @throws Exception
	 */
	private ConnectionHandler getConnectionHandlerFromCache(String login, String password)
			throws Exception {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("login=" + login);
		}

		// A sys login must connect as SYSDBA. The mapped form is used both as the pool key
		// (upper-cased) and as the login recorded in the returned handler.
		if (login.equalsIgnoreCase("sys")) {
			login = "sys as sysdba";
		}

		JCartDataSource oraCache;
		// Lookup and creation happen under the map's lock, so two threads asking for the same new
		// login cannot each create a pool. The password given here is used only when the pool is
		// first created.
		synchronized (userConnPoolMap) {
			oraCache = getOraCache(login);
			if (oraCache == null) {
				oraCache = createJCartDataSource(getDbUrl(), login, password);
				userConnPoolMap.put(login.toUpperCase(), oraCache);
			}
		}

		// The connection is taken from the pool outside the lock, so a slow pool for one user does
		// not block lookups for others.
		Connection connection = oraCache.getConnection();
		
		// Make sure that autocommit is off
		connection.setAutoCommit(false);
		
		// Costs an extra round trip, so the session id is queried only when FINER logging is on.
		if (logger.isLoggable(Level.FINER)) {
			String sql = "SELECT userenv('SESSIONID') FROM dual";
			try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql);) {
				rs.next();
				logger.finer("SESSIONID=" + rs.getString(1));
			}
		}

		// The handler records the database URL, the possibly mapped login, the password and the
		// Oracle driver class name alongside the connection.
		ConnectionHandler connectionHandler = new ConnectionHandler();
		connectionHandler.setConnection(connection);
		connectionHandler.setUrl(getDbUrl());
		connectionHandler.setLoginName(login);
		connectionHandler.setPassword(password);
		connectionHandler.setDriverName("oracle.jdbc.OracleDriver");
		
		return connectionHandler;
	}	
	
	private JCartDataSource createJCartDataSource (String url, String login, String password) throws Exception{
		// connection.cached.pool.impl may name a JCartDataSource class with a public (String,
		// String, String) constructor taking URL, login and password. When the property is unset,
		// OracleDataSource is used.
		String dataSourceImpl = JccConfig.getInstance().getProperty("connection.cached.pool.impl");
		JCartDataSource jccDataSource = null;
		if (dataSourceImpl==null){
			jccDataSource = new OracleDataSource(url, login, password);
		}else{
			try {
				Class<?> clazz= Class.forName(dataSourceImpl);
				Constructor<?> cons = clazz.getConstructor(String.class, String.class, String.class);
				jccDataSource= (JCartDataSource) cons.newInstance(url, login, password);
			} catch (Exception e) {
				// Any reflection or constructor failure, including a class that is not a
				// JCartDataSource, is reported with the configured class name in the message.
				throw new RuntimeException("Failed to instantiate JCartDataSource: " + dataSourceImpl);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Using " + jccDataSource.getClass().getName());
		}
		return jccDataSource;
	}
	
	/** Resets the cached connection pool. */
	public synchronized void reset() {
		// Each pool is closed and removed even if closing fails, so the map ends up empty and
		// later requests create fresh pools. Cached passwords in userPasswords are kept.
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Resetting Oracle cached connection pools...");
		}
		Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
		while (iterator.hasNext()) {
			JCartDataSource oraPool = iterator.next();
			try {
				oraPool.close();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			iterator.remove();
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Singleton of " + this.getClass().getName() + " has been reset");
		}
	}

	/**
	 * 
	 * @param userInfo
	 * @param jchemPropertiesTable
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTable, ModuleInfo moduleInfo) 
			throws SQLException, IOException {
		// Builds the handler through the validating, caching path, then tags its connection with
		// the given module information.
		ConnectionHandler ch = createConnectionHandler(userInfo, jchemPropertiesTable);
		setApplicationInfo(ch.getConnection(), moduleInfo);
		return ch;
	}
	
	public void setApplicationInfo(Connection connection, ModuleInfo moduleInfo) throws SQLException {
		
		try {
			// Tagging is on by default; it is turned off only when
			// servlets.connection.appinfo.enabled is false. A configuration read failure becomes a
			// RuntimeException.
			if (!JccConfig.getInstance().getBoolean("servlets.connection.appinfo.enabled", true)) {
				return;
			}
		} catch (IOException ioException) {
			throw new RuntimeException(ioException);
		}
		
		// Sets module and action from moduleInfo; close() passes null for both, which clears them
		// before the connection goes back.
		PreparedStatement pstmt = connection.prepareStatement("call DBMS_APPLICATION_INFO.SET_MODULE (?,?)");
		try {
			pstmt.setString(1, moduleInfo.moduleName);
			pstmt.setString(2, moduleInfo.action);
			pstmt.execute();
		} finally {
			pstmt.close();
		}

		
		// The client info is always the same fixed label, whichever module is set.
		pstmt = connection.prepareStatement("call DBMS_APPLICATION_INFO.SET_CLIENT_INFO (?)");
		try {
			pstmt.setString(1, "JChem Cartridge Server");
			pstmt.execute();
		} finally {
			pstmt.close();
		}
	}
	
	/**
	 * Builds a handler with URL, credentials and property table but no connection. It does not
	 * consult the allow list, the password table or the pools.
	 */
	public ConnectionHandler createConnectionHandlerWithoutConn(UserInfo userInfo, String jchemPropertiesTable) throws Exception {
		String login = StringConverter.megfejt(userInfo.getUserName());
		String password = StringConverter.megfejt(userInfo.getPassword());
		
		ConnectionHandler ch = new ConnectionHandler();
		ch.setUrl(getDbUrl());
		ch.setLoginName(login);
		ch.setPassword(password);
		ch.setPropertyTable(jchemPropertiesTable);

		return ch;
	}

	
	
	/**
	 * 
	 * @param userInfo
	 * @param jchemPropertiesTable
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTable) 
		throws SQLException, IOException {
		// The connection comes through getConnectionHandler with all its checks and caching. The
		// handler records the login as converted but not upper-cased, and the request password
		// rather than any cached one.
		String login = StringConverter.megfejt(userInfo.getUserName());
		String password = StringConverter.megfejt(userInfo.getPassword());
		
		ConnectionHandler ch = new ConnectionHandler();
		ch.setConnection(getConnectionHandler(login, password).getConnection());
		ch.setUrl(getDbUrl());
		ch.setLoginName(login);
		ch.setPassword(password);
		ch.setPropertyTable(jchemPropertiesTable);
		
		return ch;
	}
	
	/**
	 * Reject unauthorized SQL execution
	 * 
	 * @param userInfo
	 * @throws Exception
	 */
	private void checkConnectionSanity(UserInfo userInfo) throws Exception {
		
		// Used as the cross-validation callable in changeUserInfo, so it runs only when a new
		// password is being accepted.
		String login = StringConverter.megfejt(userInfo.getUserName());
		String password = StringConverter.megfejt(userInfo.getPassword());
		
		
		// Host comparison that needs no database round trip is done first, so a mismatch fails
		// before any connection is opened.
		hostPreCheck();
		
		// A direct connection is used here too, so the check reflects the new credentials and not
		// a pooled session.
		try (Connection c = createConnectionByDriverManager(login, password); ) {
			
			try (Statement stmt = c.createStatement()){			
				stmt.executeQuery("select sysdate from dual");
			}
			
			//DB user
			checkHostAndInstance(c, userInfo);
		}
	}
	
	/**
	 * Creates a server side connection directly through the DriverManager,
	 * bypassing the cached connection pools, so that a cached password is not reused.
	 * @param login
	 * @param password
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static Connection createConnectionByDriverManager(String login, String password)
			throws SQLException, IOException {

		try {
			// The driver class is loaded explicitly so that DriverManager can find it. A missing
			// driver is reported as an SQLException.
			Class.forName("oracle.jdbc.OracleDriver");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("Could not load JDBC driver class: oracle.jdbc.OracleDriver");
		}
		
		String url = getDbUrl();
		
		try {
			return DriverManager.getConnection(url, login, password);
		} catch (SQLException sqlE) {
			// Oracle error 1017 or SQL state 28000 is treated as rejected credentials and raised
			// as JccSecurityException with the driver's message. Any other failure is rethrown as
			// an SQLException naming the URL.
			if (sqlE.getErrorCode() == 1017 || "28000".equals(sqlE.getSQLState())) {
				throw new JccSecurityException(sqlE.getMessage());
			} else {
				throw new SQLException("Problem connecting to the followingJDBC URL: "+url+": "+sqlE.getMessage()+". Please, check the JDBC connection properties of the JChem Server.");
			} 
		}
	}

	/**
	 * Runs only when no explicit "url" property is configured. A missing or unknown
	 * oracle.server.connectiontype disables the check, because valueOf then throws and checkHost
	 * becomes false.
	 */
	private void hostPreCheck() throws IOException, ServerNotActiveException {
		//Pre check without DB hit if using oracle.server.host properties 
		if (JccConfig.getInstance().getProperty("url")==null) {
			
			Properties serverProps = JccConfig.getInstance();
			String connTypeString = serverProps.getProperty("oracle.server.connectiontype");
			
			boolean checkHost;
			try {
				ConnectionType cType = ConnectionType.valueOf(connTypeString);
				checkHost = cType.askForHost();
				
			} catch (IllegalArgumentException | NullPointerException ie) {
				checkHost = false;
			}

			if (checkHost) {
				String propHost = serverProps.getProperty("oracle.server.host");
				// Gives the host of the remote caller in the current RMI call and throws
				// ServerNotActiveException outside one, so this check is meaningful only within a
				// remote invocation.
				String clientHost = UnicastRemoteObject.getClientHost();
				
				InetAddress propHostAddr = InetAddress.getByName(propHost);
				InetAddress clientHostAddr = InetAddress.getByName(clientHost);
				
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("propHostAddr=" + propHostAddr + ", clientHostAddr=" + clientHostAddr);	
				}
				
				// The configured host and the caller must resolve to the same address. A loopback
				// address on one side is also accepted when the other side is site-local, in
				// either direction.
				if (!propHostAddr.equals(clientHostAddr)
						&& !(propHostAddr.isLoopbackAddress() && clientHostAddr.isSiteLocalAddress())
						&& !(clientHostAddr.isLoopbackAddress() && propHostAddr.isSiteLocalAddress())) {
					throw new RuntimeException("Inconsistent oracle.server.host setting for JChemServer: "
					+ propHost
					+ " resolves to "+propHostAddr+", but client oracle server is hosted on " + clientHost + " (which resolves to "+ clientHostAddr + ")");
				}
			}
		}
	}

	
	private void checkHostAndInstance(Connection c, UserInfo userInfo) throws Exception{
		// Only ExUserInfo carries the caller's host and instance names; other UserInfo types skip
		// the check.
		if (userInfo instanceof ExUserInfo) {
			
			Properties serverProps = JccConfig.getInstance();
			String connTypeString = serverProps.getProperty("oracle.server.connectiontype");
			
			boolean checkHost;
			try {
				ConnectionType cType = ConnectionType.valueOf(connTypeString);
				checkHost = cType.askForHost();
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("Connection type="+cType+", askForHost="+cType.askForHost());
				}
			} catch (IllegalArgumentException | NullPointerException ie) {
				checkHost = false;
			}
			
			if (!checkHost) {
				return;
			}
			
			String host = serverProps.getProperty("oracle.server.host");
			// Without oracle.server.host the URL is assumed to address a RAC setup, where host and
			// instance can legitimately differ, so no comparison is done.
			if (host == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("oracle.server.host not set. Assuming url has been set for Oracle RAC...");
				}
				return;
			}
		
			ExUserInfo exUserInfo = (ExUserInfo) userInfo;

			String incomingHost = exUserInfo.getHostName();
			// A caller that did not report its host is not checked. Likewise, if the metadata
			// query returns null, nothing is compared.
			if (incomingHost != null) {
				JcMetaDataFunctions metaData= new JcMetaDataFunctions(new ClientSideSession( c));
				
				
				String[] outgoing = metaData.getHostAndInstanceName();
				if (outgoing != null) {
				
					String incomingInstance = exUserInfo.getInstanceName();

					String outgoingHost = outgoing[0];
					String outgoingInstance = outgoing[1];
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Incoming connection from [host=" + incomingHost + ", instance=" + incomingInstance + "] / outgoing connection to [host=" + outgoingHost + ", instance=" + outgoingInstance + "]");
					}

					// Host and instance must match exactly, including case, between what the
					// caller reported and what the database reports for the new connection.
					if (!incomingHost.equals(outgoingHost) || !incomingInstance.equals(outgoingInstance)) {
						throw new RuntimeException("Please, check the oracle.server.host and oracle.server.instance setting for JChemServer. "
								+ "(Incoming connection from [host=" + incomingHost + ", instance=" + incomingInstance + "] / outgoing connection to [host=" + outgoingHost + ", instance=" + outgoingInstance + "]");
					}
				}
			}
		}
	}
	

	private void checkAllowedToChange(String login) throws IOException {
		JccConfig jccConfig = JccConfig.getInstance();
		String key = "allowed.to.specify.credentials";
		String separator = ",";
		String allowedToSpecCredList = jccConfig.getProperty(key);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Checking " + login + " in " + allowedToSpecCredList);
		}
		
		// With no allow list configured, every login may supply credentials.
		if (allowedToSpecCredList==null) {
			return;
		}

		// Entries are split on commas and compared without regard to case, but are not trimmed.
		// For example, "scott,hr" admits login "Hr", while "scott, hr" yields the entry " HR",
		// which matches no login without a leading space.
		StringTokenizer tok = new StringTokenizer(allowedToSpecCredList, separator);
		while (tok.hasMoreTokens()) {
			String e = tok.nextToken().toUpperCase();
			if (e.equals(login.toUpperCase())) {
				return;
			} 
		}

		throw new JccSecurityException("Not in the " + key + " list.");
	}
	


	/**
	 * Synchronized on the singleton, so concurrent password changes are handled one at a time.
	 */
	public synchronized void changeUserInfo(UserInfo userInfo) throws Exception {
		
		if ((userInfo.getPassword()!=null) && (setPwLogger.isLoggable(Level.FINE))) {
			setPwLogger.fine("Attempt to set password for " + userInfo.getUserName());
		}
		
		// The user name is checked for presence and against the allow list before the password is
		// examined, so an unlisted login is refused even when no password was sent.
		if (userInfo.getUserName() == null) {
			throw new JccSecurityException("Login not specified");
		}
		checkAllowedToChange(StringConverter.megfejt(userInfo.getUserName()));
		
		if (userInfo.getPassword() == null) {
			throw new JccSecurityException("Password not specified");
		}

		String login = StringConverter.megfejt(userInfo.getUserName()).toUpperCase();
		String oldPassword = userPasswords.get(login);
		String password = StringConverter.megfejt(userInfo.getPassword());

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("userName='" + login + "'");
		}
		
		// Only a changed password is validated and stored. The userInfo object is overwritten
		// first with the upper-cased login and converted password, and that same object is what
		// the sanity check and SearchCloud receive.
		if (!password.equals(oldPassword)) {
			userInfo.setUserName(login);
			userInfo.setPassword(password);
			Connection conn = getConnectionHandlerUc(login, password, () -> {
				checkConnectionSanity(userInfo);
				return null;
			}).getConnection();
			// The connection is only needed to drive validation and caching, so it is closed right
			// away.
			conn.close();
		}

		try {
			// Runs even when the password was unchanged. A failure is logged and rethrown after
			// the local password table may already have been updated.
			if (AdminProperties.isDistributedWithRmi()) {
				SearchCloud.setPassword(userInfo);	
			}
		}
		catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Password was not set on nodes: " + e.getMessage());
			}
			e.printStackTrace();
			throw e;
		}
	}
	
	
	public void reinitializeAll() throws Exception {
		
		// Calls reinitialize on every pool currently in the map; the first exception stops the
		// loop.
		Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
		while (iterator.hasNext()) {			
			iterator.next().reinitialize();
		}
	}
	
	public void reinitialize(String userName) throws Exception {
		// The lookup ignores case, but a sys pool is keyed as "SYS AS SYSDBA", so that form must
		// be passed to reach it.
		JCartDataSource jcds = getOraCache(userName);
		if (jcds == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Cache not found: " + userName);
			}
		} else {
			jcds.reinitialize();
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Cache reinitialized: " + userName);
			}
		}
	}
	
	
	/**
	 * Gets the cache which contains the connection for the user specified by its login name.
	 * 
	 * @param login the login name
	 * @return the caches which contains the connection for the user
	 */
	public JCartDataSource getOraCache(String login) {
		// Keys are upper-cased on insert, so the lookup upper-cases too. It returns null when the
		// login has no pool.
		return userConnPoolMap.get(login.toUpperCase());
	}

	/**
	 * Testing a connection.
	 * 
	 * @param conn the connection to test
	 * @throws SQLException
	 */
	public static void testConnection(Connection conn) throws SQLException {
		// Succeeds silently when the trivial query runs; any database problem propagates as
		// SQLException.
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Testing connection=" + conn);
		}
		try (Statement stmt = conn.createStatement()) {
			String sql = "select 1 from dual";
			stmt.executeQuery(sql);
		}
	}
	
	/**	 
	 * Sets the SQL trace for the given connection if the SQL logger is at FINEST level.
	 * 
	 * @param conn
	 * @param on
	 * @throws SQLException
	 */
	public static void setSqlTrace(Connection conn, boolean on) throws SQLException {
		// Outside FINEST level this does nothing, so callers can invoke it unconditionally around
		// work they want traced.
		if (sqlLogger.isLoggable(Level.FINEST)) {
			try (Statement stmt = conn.createStatement()) {
				// By turning on trace, a new trc file is created
				stmt.execute("alter session set sql_trace = " + (on ? "true" : "false"));
			}
		}
	}
	

	/**
	 * Removes the password from memory.
	 * 
	 * @param login
	 */
	public void removePassword(String login) {
		// The key is upper-cased to match how passwords are stored. The user's pool is kept, but
		// later requests without a password fall back to the default user.
		userPasswords.remove(login.toUpperCase());
	}
	
	
	/**
	 * Releases all database connections and re-fetches them from DB for the user specified by its login name.
	 * 
	 * @param userName
	 * @throws Exception
	 */
	public void purgeCache(String userName) throws Exception {
		// Purges with all set to false.
		purgeCache(userName, false);
	}
	
	/**
	 * Releases all database connections and re-fetches them from DB for the user specified by its login name.
	 * 
	 * @param userName the login name, or null for all users
	 * @param all passed on to the purge of the caches
	 * 
	 * @throws Exception
	 */
	public void purgeCache(String userName, boolean all) throws Exception {
		// A null userName purges every pool. Otherwise the match against each pool's login ignores
		// case, so sys is matched as "sys as sysdba".
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("userName=" + userName + ", all=" + all);
		}

		Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
		while (iterator.hasNext()) {
			JCartDataSource jcds = iterator.next();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Checking against " + jcds.getLogin() + "...");
			}
			if (userName == null) {
				jcds.purge(all);
			} else if (userName.equalsIgnoreCase(jcds.getLogin())) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Purging " + jcds.getLogin() + "...");
				}
				jcds.purge(all);
			}				
		}
		// The purge is forwarded to the distributed nodes whenever RMI distribution is on, even if
		// no local pool matched.
		if (AdminProperties.isDistributedWithRmi()) {
			SearchCloud.purgeCache(userName, all);
		}	
	}	
	
	/**
	 * These four DataSource-style methods are not supported and always throw
	 * UnsupportedOperationException.
	 */
	public PrintWriter getLogWriter() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int getLoginTimeout() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		throw new UnsupportedOperationException();
	}	

	/**
	 * Sets and opens a connection to the specified connection handler.
	 * 
	 * @param connectionHandler the connection handler (containing the users login name, password and url)
	 * @throws SQLException
	 */
	public void setConnection(ConnectionHandler connectionHandler, ModuleInfo moduleInfo)
			throws SQLException {

		// Resolves the handler's login and password through the validating, caching path. The
		// caller's handler then has its connection, login, URL, driver and password overwritten,
		// while its property table is left as it was.
		ConnectionHandler conn = getConnectionHandler(connectionHandler.getLoginName(), connectionHandler.getPassword());
		setApplicationInfo(conn.getConnection(), moduleInfo);
		connectionHandler.setConnection(conn.getConnection());
		connectionHandler.setLoginName(conn.getLoginName());
		connectionHandler.setUrl(conn.getUrl());
		connectionHandler.setDriverName(conn.getDriverName());
		connectionHandler.setPassword(conn.getPassword());
	}


	/** Releases all DB connections for all users in the pool and re-fetches them from DB. */
	public void purgeCaches() throws SQLException {
		// Purges every local pool with all set to true and does not forward to distributed nodes.
		// The first failure stops the loop, and non-SQL exceptions are wrapped in SQLException.
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("START");
		}

		Iterator<JCartDataSource> iterator = userConnPoolMap.values().iterator();
		while (iterator.hasNext()) {
			JCartDataSource ds = iterator.next();
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(ds.getLogin());
			}
			try {
				ds.purge(true);
			} catch (Exception e) {
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
				throw new SQLException(e);
			}
		}
	}	
	
	public ConnectionHandler getConnectionHandler(TableOpInfo ii, String moduleName) throws Exception {

		
		SessionInfo userInfo = ii.getSessionInfo();
		// A session that carries a password first goes through changeUserInfo, which validates and
		// caches it and rewrites the session info with the upper-cased login and converted
		// password.
		if (userInfo.getPassword() != null) {
			changeUserInfo(userInfo);
		}
		// The module name comes from the caller, and the class passed to ModuleInfo.create is that
		// of the request object.
		return createConnectionHandler(userInfo, ii.getJcpropTableName(), ModuleInfo.create(ii.getClass(), moduleName));
	}

	public ConnectionHandler getConnectionHandler(JcTableInfo ji) throws Exception {


		SessionInfo userInfo = ji.sessionInfo;
		// Same flow as the TableOpInfo variant, but without a module name, which is passed on as
		// null.
		if (userInfo.getPassword() != null) {
			changeUserInfo(userInfo);
		}
		return createConnectionHandler(userInfo, ji.jcPropTableName, ModuleInfo.create(ji.getClass(), null));
	}	
}
