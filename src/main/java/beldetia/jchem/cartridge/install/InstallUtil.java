/*
 * Helper routines for installing the cartridge into Oracle: probing whether a JChem RMI server
 * answers at a host and port, waiting for one to start, building dbms_java permission grants,
 * checking system and Java privileges, dropping or detecting database users, and reloading the
 * jchem_core_pkg package body from the install script. Server probing has two stages:
 * checkJChemServer tries an RMI directory lookup and, on RMI connection failures, falls back to
 * the raw socket probe in checkPreRmiRegistryDirectory. Both map outcomes onto the RUNNING_JCSRV_*
 * sentinels or a version mismatch message, and waitForRmiServerToStart polls those results. The
 * reload path runs from main: prepare the script, cut out the package body with trimToCoreBody,
 * then load it over a fresh connection. All members are static and share only the logger and
 * constants.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.PlSqlLoader;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallUtil {

    private static final Logger logger = Logger.getLogger(InstallUtil.class.getName());
    
    /**
     * Socket privileges become the action argument of the socket grant, while the security and
     * runtime lists become the permission name of their grants, with an empty action.
     */
    public static final Collection<String> NEEDED_SOCKET_PRIVILEGES = List.of("connect", "resolve");
    public static final Collection<String> NEEDED_SECURITY_PRIVILEGES = List.of("createAccessControlContext");
    public static final Collection<String> NEEDED_RUNTIME_PRIVILEGES = List.of("accessClassInPackage.sun.rmi.transport");
    
    /**
     * Permission class names passed as the second argument of dbms_java.grant_permission.
     */
    public static final String SOCKET_PERMISSION_NAME = "java.net.SocketPermission";
    public static final String SECURITY_PERMISSION_NAME = "java.security.SecurityPermission";
    public static final String RUNTIME_PERMISSION_NAME = "java.lang.RuntimePermission";
    
    public static void dropUser(Schema dbaSchema, Schema targetSchema) throws SQLException {
        // The target's own connection is closed first because Oracle cannot drop a user with an
        // open session; cascade also drops the user's schema objects.
        targetSchema.disconnect();
        String sql = "drop user " + targetSchema.getUsername() + " cascade";
        dbaSchema.executeSql(sql);
    }
    
    /**
     * Sentinel results of checkJChemServer, compared by reference in waitForRmiServerToStart: NONE
     * is null, CURRENT is the empty-string constant, and any other returned string is a version
     * mismatch message.
     */
    public static final String RUNNING_JCSRV_NONE = null;
    public static final String RUNNING_JCSRV_CURRENT = "";
    public static final String RUNNING_JCSRV_UNKNOWN_SERVICE = "Unknown service";
    
    /**
     * Install script name, resolved against the working directory by reloadCoreIntoOracle; its
     * prepared copy gets an "_i" suffix.
     */
    static final String JCART_SQL_FILE_NAME = "jchem_cart.sql";

    /**
     * Parses the textual descriptor into an RmiServerDesc and runs the full check below.
     */
    public static String checkJChemServer(String rmiServerDesc)
            throws NoSuchObjectException, NotBoundException {
        return checkJChemServer(new RmiServerDesc(rmiServerDesc));
    }
    
    /**
     * @param rmiServerDesc RmiServerDesc
     * @return Returns RUNNING_JCSRV_CURRENT if an appropriately versioned JChem server is already running.<br>
     *          Returns RUNNING_JCSRV_NONE if jchem server is not running.<br>
     *          Returns RUNNING_JCSRV_UNKNOWN_SERVICE if a unknown service is running at the designated port
     * @throws NoSuchObjectException if a process is found at designated port, which responds to JChemServer 
     * protocol, but the expected remote object is not found.
     */
    public static String checkJChemServer(RmiServerDesc rmiServerDesc)
            throws NoSuchObjectException, NotBoundException {
        String retVal = null;
        try {
            if (InstallUtil.logger.isLoggable(Level.INFO)) {
               InstallUtil.logger.info("Checking JChem Server at " + rmiServerDesc + "...");
            }
            // A normal return means a directory of a matching version answered, so the server
            // counts as current.
            new RmiDirectory(rmiServerDesc).locateBypassCache();
            retVal = RUNNING_JCSRV_CURRENT;
        } catch (VersionMismatchException vme) {
            if (InstallUtil.logger.isLoggable(Level.FINE)) {
                InstallUtil.logger.log(Level.FINE, "Exception while locating Directory", vme);
            }
            retVal = vme.getMessage();
        } catch (ConnectException ce) {
            if (InstallUtil.logger.isLoggable(Level.FINE)) {
                InstallUtil.logger.log(Level.FINE, "Exception while locating Directory", ce);
            }
            // Whatever the cause of the RMI connection failure, the result comes from the socket
            // probe, which itself yields RUNNING_JCSRV_NONE when the port refuses connections.
            if (ce.getCause() instanceof java.net.ConnectException) {
                retVal = RUNNING_JCSRV_NONE; 
            }
            return checkPreRmiRegistryDirectory(rmiServerDesc);
        } catch (ConnectIOException cioe) {
            if (InstallUtil.logger.isLoggable(Level.FINE)) {
                InstallUtil.logger.log(Level.FINE, "Exception while locating Directory", cioe);
            }
            return checkPreRmiRegistryDirectory(rmiServerDesc);
        } catch (NoSuchObjectException | NotBoundException nsoe) {
            throw nsoe;
        } catch (IOException ioe) {
            if (InstallUtil.logger.isLoggable(Level.FINE)) {
                InstallUtil.logger.log(Level.FINE, "Exception while locating Directory", ioe);
            }
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        }         
        catch (Exception exception) {
            // String.valueOf turns a null message into "null", so contains never sees null.
            // Messages are normalised first, e.g. "RMI version mismatch" becomes "JChem version
            // mismatch"; only such messages are returned, anything else is rethrown unchecked.
            String emsg = String.valueOf(exception.getMessage());
            emsg = hackVersionMismatchMessage(emsg);
            if (!emsg.contains("JChem version mismatch")) {
                throw new RuntimeException(exception);
            }
            retVal = emsg;
        }
        if (InstallUtil.logger.isLoggable(Level.FINER)) {
            InstallUtil.logger.finer("returning: " + retVal);
        }
        
        return retVal;
    }

    public static void waitForRmiServerToStart(RmiServerDesc rmiServerDesc, long timeOut)
            throws InterruptedException {
        // Polls every 100 ms. The timeout is checked after each attempt, so at least one check
        // happens even when timeOut is zero or negative; with timeOut 1000 the loop throws at the
        // first check made more than 1000 ms after start.
        long start = System.currentTimeMillis();
        long now = start;
        do {
            String status = null;
            try {                
                String reply = checkJChemServer(rmiServerDesc);
                // Reference comparison against the sentinels; a version mismatch message is a
                // different string and ends in the final branch's exception instead of being
                // retried.
                if (reply == RUNNING_JCSRV_CURRENT) {
                    return;
                } else if (reply == RUNNING_JCSRV_NONE) {
                    status = "RUNNING_JCSRV_NONE";
                } else if (reply == RUNNING_JCSRV_UNKNOWN_SERVICE) {
                    status = "RUNNING_JCSRV_UNKNOWN_SERVICE";
                } else if (reply == null) {
                    throw new RuntimeException("Version mismatch");
                } else {
                    throw new RuntimeException("Unknown status: "+reply);
                }
            } catch (NoSuchObjectException nsoe) {
                status = "NoSuchObjectException";  
            } catch (NotBoundException nbe) {
                status = "NotBoundException";
            }
            if (InstallUtil.logger.isLoggable(Level.INFO)) {
                InstallUtil.logger.info(status);
            }
            if (now - start > timeOut) {
                throw new RuntimeException(
                        "Timed out in waiting for JChem Cartridge server to come up: " + timeOut + " milliseconds");
            }
            Thread.sleep(100);
            now = System.currentTimeMillis();
        } while (true);
    }

    /**
     * Check if another JChemServer-like service is currently running at
     * rmiServerDesc.port.
     *
     * Note that this method is supposed to be used only if checkJChemServer
     * has thrown an exception.
     *
     * @param rmiServerDesc
     * @return null if nothing is listening at the port, the version mismatch
     * message if the reply is as if from an older JChemServer, or
     * RUNNING_JCSRV_UNKNOWN_SERVICE otherwise.
     * @throws RuntimeException "Pre-RmiRegistry Directory found"
     */
    private static String checkPreRmiRegistryDirectory(RmiServerDesc rmiServerDesc) throws NoSuchObjectException {
        // A normal return from the socket lookup means an old-style directory of the same version
        // answered, which installation cannot work with, so it is turned into an exception.
        String retVal = null;
        try {
            RmiDirectory.locateViaSocket(rmiServerDesc, 10000);
            throw new RuntimeException("Pre-RmiRegistry Directory found with same version!");
        } catch (VersionMismatchException vme) {
            retVal = vme.getMessage();
        } catch (java.net.ConnectException ce) {
            retVal = RUNNING_JCSRV_NONE;
        } catch (SocketTimeoutException ste) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch (StreamCorruptedException sce) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch (EOFException eofe) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        } catch (NoSuchObjectException nsoe) { 
            throw nsoe;
        } catch (Exception exception) {
            // Same normalisation and filter as in checkJChemServer, but the wrapping exception
            // names the descriptor.
            String emsg = String.valueOf(exception.getMessage());
            emsg = hackVersionMismatchMessage(emsg);
            if (!emsg.contains("JChem version mismatch")) {
                throw new RuntimeException("Unable to connect to RMI service: " + rmiServerDesc, exception);
            }
            retVal = emsg;
        }
        return retVal;
    }
    
    /**
     * replaceFirst takes a regular expression, here without special characters: "X in Oracle"
     * becomes "X required", and every "RMI" becomes "JChem", so both exception kinds pass the
     * "JChem version mismatch" test.
     */
    private static String hackVersionMismatchMessage(String emsg) {
        return emsg.
                replaceFirst("in Oracle", "required"). //if VersionMismatchException
                replace("RMI", "JChem"); //if RmiVersionMismatchException
    }

	/**
     * Loads a jar file into the given schema.
     *
     * @param jarfile pathname of the jar file
     * @param schema the user schema (for instance instTarget)
     * @param useLoadjava not used
     * @throws IOException
     * @throws InterruptedException
     * @throws SQLException
     */
    static void loadJarFileIntoOracle(String jarfile, Schema schema, boolean useLoadjava)
            throws IOException, InterruptedException, SQLException {

        if (InstallUtil.logger.isLoggable(Level.INFO)) {
            InstallUtil.logger.info("Loading jar file " + jarfile + " into " + schema.getUsername() + "'s schema...");
        }
        // Loading is left wholly to the schema object; this method only logs.
        schema.loadJar(jarfile);
    }

    /**
     * Builds the dbms_java.grant_permission calls the target user needs to
     * reach the JChem server.
     *
     * @param targetUser User, like JC_OWNER or guest. It's upper cased.
     * @param jchemServerHost host of the JChem server
     * @param jchemServerPort port of the JChem server
     */
    public static List<String> getJavaPermGrantStmts(String targetUser, 
            String jchemServerHost, String jchemServerPort) {
        // Three statements, in order socket, security, runtime. Example: user "sys as sysdba",
        // host dbhost, port 1099 gives first "call dbms_java.grant_permission('SYS',
        // 'java.net.SocketPermission', 'dbhost:1099',  'connect,resolve')".
        List<String> grants = new ArrayList<>(); 
                
        // trimSYSLogin runs before upper-casing, so "sys as sysdba" becomes "SYS"; a null user
        // fails there with IllegalArgumentException.
        targetUser = trimSYSLogin(targetUser).toUpperCase();

        String socketPerm = "call dbms_java.grant_permission('" + targetUser 
                + "', '" + SOCKET_PERMISSION_NAME + "', '" + jchemServerHost + ":" + jchemServerPort + "',"
                + "  '" +  getConcatenatedPrivileges(NEEDED_SOCKET_PRIVILEGES)  + "')";
        grants.add(socketPerm);
                
        String securityPerm = 
                "call dbms_java.grant_permission('" + targetUser + "', '" + SECURITY_PERMISSION_NAME + "', '"
                + getConcatenatedPrivileges(NEEDED_SECURITY_PRIVILEGES)  + "', '')";
        grants.add(securityPerm);
        
        String runtimePerm =
                "call dbms_java.grant_permission('" + targetUser + "', '" + RUNTIME_PERMISSION_NAME + "', '" + 
                getConcatenatedPrivileges(NEEDED_RUNTIME_PRIVILEGES) + "', '')";
        grants.add(runtimePerm);
        return grants;
    }

    /**
     * Checks whether the given address belongs to the host where the JVM is
     * running, by connecting to a temporary server socket opened on this host.
     */
    public static boolean isLocalAddress(String address) throws IOException {
        // One-element array so the anonymous accept thread can write the result while the variable
        // stays final; it is read only after that thread is joined.
        final boolean[] accepted = new boolean[1];
        accepted[0] = false;
        // Port 0 lets the system pick a free port, read back below for the client connection.
        final ServerSocket ss = new ServerSocket(0);
        // The timer below closes the server socket after 5000 ms, or at once when interrupted,
        // which makes a blocked accept throw so the accept thread can end.
        try {
            // This thread is used to catch if the below socket.accept() blocks too many seconds.
            Thread timer = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        if (InstallUtil.logger.isLoggable(Level.FINE)) {
                            InstallUtil.logger.log(Level.FINE, "-", e);
                        }
                    } finally {
                        try {
                            ss.close();
                        } catch (IOException e) {
                            if (InstallUtil.logger.isLoggable(Level.FINE)) {
                                InstallUtil.logger.log(Level.FINE, "-", e);
                            }
                        }
                    }
                }
            };
            final int port = ss.getLocalPort();
            final CountDownLatch startSignal = new CountDownLatch(1);
            // Accept thread: counts down, then blocks in accept; only an arriving connection sets
            // the flag. It closes the accepted socket without writing, which is why the client's
            // read expects -1.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        startSignal.countDown();
                        Socket s = ss.accept();
                        accepted[0] = true;
                        s.close();
                    } catch (IOException e) {
                        if (InstallUtil.logger.isLoggable(Level.FINE)) {
                            InstallUtil.logger.log(Level.FINE, "-", e);
                        }
                    } catch (Throwable t) {
                        if (InstallUtil.logger.isLoggable(Level.SEVERE)) {
                            InstallUtil.logger.log(Level.SEVERE, "Error while probing JChem Server host", t);
                        }
                    }
                }
            };
            t.start();
            timer.start();
            try {
                // Waits until the accept thread has started; since the countdown comes just before
                // accept, the connect may still arrive first, and the server socket's backlog
                // holds it until accept runs.
                startSignal.await();
                // When the address is one of this host's, this connection lands on the server
                // socket above and sets the flag.
                Socket s = new Socket(address, port);
                try {
                    InputStream is = s.getInputStream();
                    try {
                        // Blocks until the peer closes; end of stream is expected, and any byte is
                        // only logged.
                        int count = is.read();
                        if (count != -1) {
                            if (InstallUtil.logger.isLoggable(Level.WARNING)) {
                                InstallUtil.logger.warning("Reading from test socket returned " + count + ", whereas -1 was expected.");
                            }
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    s.close();
                }
            } catch (NoRouteToHostException nrthe) {
                if (InstallUtil.logger.isLoggable(Level.FINE)) {
                    InstallUtil.logger.log(Level.FINE, "exception", nrthe);
                }
                System.err.println("NoRouteToHostException while probing JChem Server host. Assuming firewall.");
            } catch (java.net.ConnectException ce) {
                if (InstallUtil.logger.isLoggable(Level.FINE)) {
                    InstallUtil.logger.log(Level.FINE, "exception", ce);
                }
            } catch (Throwable throwable) {
                if (InstallUtil.logger.isLoggable(Level.SEVERE)) {
                    InstallUtil.logger.log(Level.SEVERE, "error", throwable);
                }
                System.err.println(throwable);
            }
            // Stops the timer early so it closes the server socket now, releasing the accept
            // thread if no connection came, so the join below returns.
            timer.interrupt();
            try {
                // Joining the accept thread makes its write to accepted[0] visible before the
                // value is read.
                t.join();
            } catch (InterruptedException e) {
                if (InstallUtil.logger.isLoggable(Level.FINE)) {
                    InstallUtil.logger.log(Level.FINE, "-", e);
                }
            }
            try {
                timer.join();
            } catch (InterruptedException e) {
                if (InstallUtil.logger.isLoggable(Level.FINE)) {
                    InstallUtil.logger.log(Level.FINE, "-", e);
                }
            }
            return accepted[0];
        } finally {
            // Ensures the server socket is closed on every exit path, including exceptions thrown
            // before the threads run.
            ss.close();
        }
    }

    /**
     * Connection details come from the shared install parameters and the credentials from the
     * arguments, so one parameter set yields both DBA and owner schemas; the owner login is always
     * passed along. Callers such as userExists connect it themselves.
     */
    public static Schema createSchema(InstallParameters ip, ConfigurationParameter login, ConfigurationParameter password, boolean isDBA) {
        return new Schema(
                ip.oracleHost.getUserInput(),
                ip.oracleListenerPort.getUserInput(),
                ip.oracleInstanceName.getUserInput(),
                login.getUserInput(),
                password.getUserInput(),
                ip.jccOwnerLogin.getUserInput(),
                isDBA, 
                ip.oracleConnectionType.getUserInput());
    }

    /**
     * Takes the union of direct and role-granted system privileges and reports every missing one
     * in a single exception; e.g. requesting "create session" and "create table" with only CREATE
     * SESSION present throws naming [CREATE TABLE]. An empty array always passes.
     */
    public static void checkPrivileges(Schema s, String[] privileges) throws SQLException {
        Set<String> notFound = new HashSet<String>();
        Set<String> userPrivileges = getPrivilegesByView(s, "user_sys_privs");
        userPrivileges.addAll(getPrivilegesByView(s, "role_sys_privs"));
        for (int i = 0; i < privileges.length; i++) {
            // Only the requested names are upper-cased; values read from the views are compared
            // exactly as stored.
            String priv = privileges[i].toUpperCase();
            if (!userPrivileges.contains(priv)) {
                notFound.add(priv);
            }
        }
        if (notFound.size() > 0) {
            throw new IllegalArgumentException(s.getUsername().toUpperCase() + " doesn't have the following required privilege(s): "
                    + notFound);
        }
    }

    /**
     * The view name is concatenated into the SQL, so callers pass fixed view names. Only the
     * statement and result set are closed; the connection stays with the Schema.
     */
    private static Set<String> getPrivilegesByView(Schema s, String privilegView) throws SQLException {
        Set<String> privset = new HashSet<String>();
        String sql = "select privilege from " + privilegView;
        Connection conn = s.getConnection();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    privset.add(rs.getString(1));
                }
            }
            return privset;
        }
    }

    /**
     * Optional grantee and action filters are added only when non-null, and the bind index
     * advances only for clauses present, keeping placeholders aligned. Values are wrapped in % for
     * substring matching, so host "db" also matches a grant for "dbhost:1099".
     */
    public static void checkJavaPrivilege(Schema s, String typeName, String hostName, String action, String granteeName) throws SQLException {
        String sql = "select count(*) from user_java_policy where kind = 'GRANT'"
                + " and type_name = ? and name like ? "
                + ((granteeName == null) ? "" : "and upper(grantee_name) like upper(?)")
                + ((action == null) ? "" : "and action like ?") + " and enabled = 'ENABLED'";
        
        if (InstallUtil.logger.isLoggable(Level.FINER)) {
            InstallUtil.logger.finer("sql=" + sql);
        }
        System.err.println("sql: " + sql);
        try (PreparedStatement stmt = s.getConnection().prepareStatement(sql)) {
            int index = 1;
            stmt.setString(index++, typeName);
            stmt.setString(index++, "%" + hostName + "%");
            if (granteeName != null) {
                // The grantee goes through trimSYSLogin, so "SYS AS SYSDBA" matches grants to SYS,
                // and upper() on both sides makes the match case-insensitive.
                stmt.setString(index++, "%" + trimSYSLogin(granteeName) + "%");
            }
            if (action != null) {
                stmt.setString(index++, "%" + action + "%");
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // count(*) always yields exactly one row; fewer than one matching enabled grant
                // fails with the message below.
                rs.next();
                if (rs.getInt(1) < 1) {
                    throw new IllegalArgumentException(s.getUsername() + " (2) doesn't have " + typeName
                            + " for " + hostName
                            + ((granteeName == null) ? "" : " to " + granteeName)
                            + ((action == null) ? "" : " to " + action));
                }
            }
        }
    }

    /**
     * Opens its own DBA connection from the install parameters and closes it in finally; the login
     * is upper-cased before comparing with dba_users.
     */
    public static boolean userExists(InstallParameters ip, ConfigurationParameter login) throws SQLException {
        boolean userExists = false;

        Schema dbaSchema = createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        dbaSchema.connect();
        try {
            String sql = "select count(*) from dba_users where username = ?";
            try (PreparedStatement stmt = dbaSchema.getConnection().prepareStatement(sql)) {
                stmt.setString(1, login.getUserInput().toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    rs.next();
                    userExists = rs.getInt(1) > 0;
                }
            }
        } finally {
            dbaSchema.disconnect();
        }
        return userExists;
    }

    /**
     * Returns "SYS" if username is "SYS AS SYSDBA" (case insensitive,
     * surrounding whitespace ignored), otherwise returns username unchanged.
     */
    public static String trimSYSLogin(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username must not be null");
        }
        // Upper-casing before trimming makes " Sys as SysDBA " match; only that phrase with single
        // spaces matches, and other names come back untouched, case included.
        if (username.toUpperCase().trim().equals("SYS AS SYSDBA")) {
            return "SYS";
        }
        return username;
    }
    
    /**
     * This method only works when install and target schema are the same.
     */
    public static void reloadCoreIntoOracle(String login, String password, boolean bodyOnly) 
            throws Exception {   
        // Only the body-only reload exists; false fails before any file is touched.
        if (!bodyOnly) {
            throw new UnsupportedOperationException("Only loading body is supported");
        }
        // Files are resolved against the working directory, so the command must run where
        // jchem_cart.sql lies.
        File cartHomeDir = new File(System.getProperty("user.dir"));
        File hackedJChemCartFile = new File(cartHomeDir, InstallUtil.JCART_SQL_FILE_NAME+"_i");
        // ChUrl.prepareSqlScript writes a copy of the install script prepared for this login into
        // the _i file, which is then cut down to the core package body.
        ChUrl.prepareSqlScript(login, new File(cartHomeDir, InstallUtil.JCART_SQL_FILE_NAME), hackedJChemCartFile);
        File pkgBodyFile = trimToCoreBody(hackedJChemCartFile);
        
        // The database URL comes from the loaded configuration, the credentials from the
        // arguments; the connection closes once loading ends.
        JccConfig jccConfig = JccConfig.getInstance();
        jccConfig.load();
        
        try (Connection conn = ConnectUtil.getConnection(jccConfig.getUrl(), login, password)) {
            PlSqlLoader loader = new PlSqlLoader(conn);
            loader.load(pkgBodyFile.getCanonicalPath());
        }

    }
    
    /**
     * Copies from the first line starting with the package body header through the first line
     * starting with its end statement, case-insensitively, then appends a "/" line and a "show
     * errors" line. startsWith on the raw line means leading blanks prevent a match; with no
     * header the output is empty, and with no end line copying runs to end of file without the
     * trailer. Output always goes to jchem_core_pkg_body.sql in the working directory, overwritten
     * each time.
     */
    private static File trimToCoreBody(File hackedJChemCartFile) throws IOException {
        String LS = System.getProperty("line.separator");
        File coreBodyFile = new File("jchem_core_pkg_body.sql");
        try (Writer writer = new FileWriter(coreBodyFile)) {
            // Use try-with-resources to ensure the BufferedReader is closed after use
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(hackedJChemCartFile)))) {
                String line;
                boolean inThere = false;
                while ((line = reader.readLine()) != null) {
                    if (inThere) {
                        writer.write(line);
                        writer.write(LS);
                        // Check for the ending condition to break the loop
                        if (line.toLowerCase().startsWith("end jchem_core_pkg;")) {
                            writer.write("/");
                            writer.write(LS);
                            writer.write("show errors");
                            writer.write(LS);
                            break;
                        }
                    } else {
                        // Check for the starting condition to set the flag to true
                        if (line.toLowerCase().startsWith("create or replace package body jchem_core_pkg")) {
                            writer.write(line);
                            writer.write(LS);
                            inThere = true;
                        }
                    }
                }
            }
        }
        return coreBodyFile;
    }
    
    /**
     * Hidden command to reload jchem_core_pkg body
     * 
     * Usage:
     * 
     * java beldetia.jchem.cartridge.install.InstallUtil reload-core-pkg-body
     * 
     * The login and password of the JChem Cartridge owner are queried from the command line.
     */
    public static void main(String[] args) {
        // Any failure, including a missing or unknown command, prints the stack trace and exits
        // with status 1.
        try {
            if (args.length < 1) {
                throw new IllegalArgumentException("No command specified!");
            }
            if (!args[0].equals("reload-core-pkg-body")) {
                throw new IllegalArgumentException("Unsupported command: "+args[0]);
            }
            
            InstallParameters ip = new InstallParameters();
            UserIO cmdLine = new CmdLineUserIO();
            // Login and password are read interactively, the password through the separate
            // password query.
            cmdLine.queryParameterValue(ip.jccOwnerLogin);
            cmdLine.queryPassword(ip.jccOwnerPassword);
            
            reloadCoreIntoOracle(ip.jccOwnerLogin.getUserInput(), 
                    ip.jccOwnerPassword.getUserInput(), true);
            
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        
    }
    
    /**
     * Looks for every network interface and IP address on the local host
     */
    public static List<String> getLocalIpAddresses() throws SocketException {
        // Collects the textual form of every address on every interface the platform reports,
        // without filtering, so loopback addresses are kept and an address on two interfaces
        // appears twice.
        List<String> hostAddresses = new ArrayList<String>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddr = inetAddresses.nextElement();
                hostAddresses.add(inetAddr.getHostAddress());
            }
        }
        return hostAddresses;
    }
    /**
     * @return the privileges separated by commas
     */
    private static String getConcatenatedPrivileges(Collection<String> privileges) { 
        // Joins with commas and no spaces: ["connect","resolve"] gives "connect,resolve", a single
        // item gives itself, and an empty collection gives the empty string.
        StringBuilder allPrivilegesString = new StringBuilder();
        boolean first = true;
        for (String privilege:privileges) {
           if (!first) {
               allPrivilegesString.append(",");
           } else {
               first = false;
           }
           allPrivilegesString.append(privilege);
        }
        return allPrivilegesString.toString();
    }
}
