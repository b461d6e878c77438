/*
 * Serves the server's remote admin interface and also works as the command-line tool that starts
 * the server or sends it admin commands. As a tool, main and mainNoSysExit parse the arguments and
 * read the host and port from JccConfig. They then either run startServer in this process or find
 * the "AdminServer" object through the RMI directory and call threadDump or execute on it.
 * startServer sets the cache id, licenses, distributed search parameters and a shutdown hook
 * before it registers the directory. A standalone process then blocks on the shared appDeath
 * monitor until the "stop" command or the shutdown hook calls notifyAll. The remote methods report
 * memory, tasks, threads, licenses and selected properties, and load or unload structure caches,
 * either locally through CacheManager or across nodes through DistributedNodeCache. The static
 * logger is used by the instance methods without a null check, so startServer, loadLicenses or
 * mainNoSysExit must assign it first.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.servlets.search.distributed.JccConnectionHandlerFactory;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.WrongPassword;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.LicenseInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccCmdUtil;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.LoggingConfigurator;
import beldetia.jchem.cartridge.util.MaskingCmdLinePasswdReader;
import beldetia.jchem.cartridge.util.StringConverter;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodeFactory;
import beldetia.jchem.db.distributed.DistributedNodeRmiFactory;
import beldetia.jchem.db.distributed.DistributedNodeSameJvmFactory;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.SearchNode;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.license.License;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseProcessingException;
import beldetia.license.LicenseProvider;
import beldetia.util.ConnectionHandler;
import beldetia.util.JChemLicenseUtil;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.File;
import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * An implementation of the rmi management interface
 * <code>Admin</code>
 *
 */

public class AdminImpl implements Admin{

    /**
     * Starts true; main sets it false before mainNoSysExit, and startEmbeddedServer sets it true.
     * In startServer it decides whether an existing directory is disposed first and whether the
     * call blocks on appDeath or returns at once.
     */
    private static boolean embedded = true; //to detect if started as an embedded server, i.e. in Oracle.

    /**
     * Assigned lazily by loadLicenses, startServer and mainNoSysExit; instance methods dereference
     * it directly, so it must be set before any remote call arrives.
     */
    private static Logger logger;
    
    /**
     * Cleared by the --no-pwprompt argument; getAdminPassword then sends null, which
     * checkAdminPassword accepts only when no admin.password is configured.
     */
    private static boolean promptForPassword = true;

    /**
     * Built by mainNoSysExit from the configured host and port, and read by getAdminServer for the
     * directory lookup.
     */
    private static RmiServerDesc rmiServerDesc;
    
    /**
     * This is the target to wake up when Ctrl+C is pressed, and the application
     * just dies.
     */
    private static final Object appDeath = new Object();

    /**
     * Read and written only inside the synchronized addShutdownHook, so repeated startServer calls
     * in one JVM, as in an embedded restart, register one hook.
     */
    private static boolean shutdownHookAdded;
    
    /**
     * changeCache adds and removes entries only when this list is non-null; nothing in this class
     * assigns it.
     */
    public static List<String> cachedValues;
    
    /**
     * Puts the local entry first, then appends one entry per node in RMI mode; if the node query
     * fails, the failure is logged at INFO and only the local entry is returned, so the array
     * always has at least one element.
     */
    public GlobalMemoryInfo[] getGlobalMemoryInfo() {
        List<GlobalMemoryInfo>  gmi = new ArrayList<GlobalMemoryInfo>();
        gmi.add(Environment.getInstance().getGlobalMemoryInfo());
        
        // ask all server nodes also
        try {
            if (AdminProperties.isDistributedWithRmi()) {
                List<GlobalMemoryInfo> nodeMemoryInfo =
                        SearchCloud.getGlobalMemoryInfo();
                gmi.addAll(nodeMemoryInfo);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Memory info was not available on nodes: "
                        + e.getMessage());
            }
        }
        
        // Copies into an array of the exact size, as the remote interface returns an array, not a
        // List.
        GlobalMemoryInfo[] gmiArray = new GlobalMemoryInfo[gmi.size()];
        gmi.toArray(gmiArray);
        return gmiArray;
    } 

    /**
     * Passes straight through to TimeWatchedTask; any Throwable, including Errors, is handed to
     * RmiExceptionHandler, whose return value becomes the result.
     */
    public TaskInfo[] getTaskInfos(String userId) throws Exception {
        try {
            return TimeWatchedTask.getTaskInfos(userId);
        }
        catch(Throwable t){
            return RmiExceptionHandler.handleError(logger, t);
        }
    }

    /**
     * Returns what TimeWatchedTask.killTask reports, or 0 if RmiExceptionHandler.handleError
     * returns normally instead of throwing.
     */
    public int killTask(String userId, Long taskId) throws Exception {
        try {
            return TimeWatchedTask.killTask(userId, taskId);
        }
        catch(Throwable t){
            RmiExceptionHandler.handleError(logger, t);
            return 0;
        }
    }
    
    /**
     * Writes each live thread as its toString line, then one tab-indented "at" line per frame,
     * then a blank line; in RMI-distributed mode the nodes' dumps are appended after the local
     * ones.
     */
    public String threadDump() throws RemoteException{
        StringBuilder sb = new StringBuilder();
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        for (Thread t : stacks.keySet()) {
            sb.append(t.toString()).append('\n');
            for (StackTraceElement ste : t.getStackTrace()) {
                sb.append("\tat ").append(ste.toString()).append('\n');
            }
            sb.append('\n');
        }
        
        // return thread dump of nodes also
        if (AdminProperties.isDistributedWithRmi()) {
            sb.append(SearchCloud.getThreadDump());
            sb.append('\n');
        }
        
        return sb.toString();
    }
    
    /**
     * Static so it can run from startServer and from reload. The directory comes from license.dir,
     * defaulting to "licenses" relative to the working directory. A missing directory just returns
     * and leaves the lookup to LicenseHandler's default location; a path that exists but is a
     * plain file throws IllegalArgumentException. Each regular file directly inside is registered
     * with LicenseHandler; subdirectories are skipped with a warning and are not searched.
     */
    public static void loadLicenses() throws IOException, 
            LicenseProcessingException{
        // Guards the case where licenses are loaded before startServer or mainNoSysExit has
        // created the logger.
        if (logger == null) {
            logger = Logger.getLogger(AdminImpl.class.getName());
        }
        String licDirName = JccConfig.getInstance().getProperty("license.dir");
        if (licDirName == null){
            licDirName = "licenses";
            if (logger.isLoggable(Level.FINE)){
                logger.fine("No JCart property specified: license.dir. "
                    + "Trying in " + licDirName + "...");
            }
        }
        File f = new File(licDirName);
        if (!f.exists()){
            if (logger.isLoggable(Level.INFO)){
                logger.info("Directory " + licDirName + " does not exist. Leaving it to LicenseHandler to check the default location for licenses.");
            }
            
            return;
        }
        if (!f.isDirectory()){
            throw new IllegalArgumentException(licDirName + " is not a directory.");
        }
        if (logger.isLoggable(Level.FINE)){
            logger.fine("Looking in " + f.getCanonicalPath()  
                    + " for license files...");
        }
        
        String[] licFiles = f.list();
        for (int i = 0; i < licFiles.length; i++){
            String licFileName = licFiles[i];
            // Built from licDirName, so a relative license.dir stays relative, and getAbsolutePath
            // resolves it against the working directory.
            File licFile = new File(licDirName + File.separator + licFileName);
            if (licFile.isDirectory()){
                logger.warning(licFile.getAbsolutePath() + " is a directory");
                continue;
            }
            if (logger.isLoggable(Level.FINE)){
                logger.fine("Processing file " + licFile.getAbsolutePath());
            }
            LicenseHandler.getInstance().setLicenseFile(licFile.getAbsolutePath());            
        }
        // licFiles.length counts skipped subdirectories too, so this message appears only when the
        // directory has no entries at all.
        if (licFiles.length == 0 && logger.isLoggable(Level.INFO)){
            logger.info("No license files found in " + f.getCanonicalPath()
                + ". Leaving it to LicenseHandler to check the default location for licenses.");
        }
    }

    /**
     * Steps run in a fixed order: the client host is read first so a wrong-password warning can
     * name it, then the remote-access rule is checked, then the password, and only then is the
     * command dispatched. WrongPassword is rethrown unchanged so the client can count it and
     * retry. Every other Throwable, including an unknown command, goes to RmiExceptionHandler.
     */
    public void execute(char[] password, String command) throws RemoteException, WrongPassword {
       
        String clientHost = null;

        try{
            // getClientHost throws ServerNotActiveException when this is not running inside a
            // remote call; the Throwable handler below catches it.
            clientHost = UnicastRemoteObject.getClientHost();
            //check if remote admin operations are allowed:
            checkRemoteAdminAllowed(); // may throw exception

            checkAdminPassword(password);

            if (command.equals("stop")){
                shutdown();
            }
            else if (command.equals("reload")){
                reload();
            }
            else if (command.equals("reinit-connection-caches")){
                // The configuration is re-read first so the connection caches are rebuilt from
                // current settings rather than the values loaded at startup.
                JccConfig.getInstance().load();
                JccConnectionManager.getInstance().reinitializeAll();
            }
            else if (command.equals("purge-connection-caches")){
                JccConfig.getInstance().load();
                JccConnectionManager.getInstance().purgeCaches();
            }
            else if (command.startsWith("setpassword")) {
                // The new password is whatever follows the prefix, so "setpasswordabc" stores
                // "abc"; processArgs builds exactly this form by concatenation.
                String newpassword = command.substring("setpassword".length());
                setNewPassword(newpassword);
            }
            else if (command.startsWith("list")) {
                list(command);
            }
            else
                throw new RemoteException("Unknown command: " + command);
       }
        catch (WrongPassword wp) {
            if (logger.isLoggable(Level.WARNING)){
                logger.warning("Wrong password from " + clientHost);
            }
            throw wp;
        }
        catch(Throwable throwable) {
            System.err.println("throwable" + throwable.getClass().getName());
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Only the exact string "list result timers" is accepted; any other "list..." command throws
     * IllegalArgumentException, which execute passes to RmiExceptionHandler.
     */
    private void list(String command) {
        if( command.equals("list result timers") ) {
            TimeWatchedTask.listActiveTasks();
        } else {
            throw new IllegalArgumentException("Unknown list command: '" + command );
        }
    }

    /**
     * Remote admin is off unless remote.admin.allowed is "true" in any letter case. When it is
     * off, RmiExceptionHandler.isLocalClient must accept the caller, or a RemoteException is
     * thrown before the password check runs.
     */
    private void checkRemoteAdminAllowed() throws IOException, ServerNotActiveException{

        if (logger.isLoggable(Level.FINEST)){
            logger.finest("BEGIN");
        }

        boolean remoteAdminAllowed = false;

        String remoteAdminAllowedStr = JccConfig.getInstance().getProperty("remote.admin.allowed");
        if (remoteAdminAllowedStr != null){
            remoteAdminAllowed = parseBoolean(remoteAdminAllowedStr);
        }

        // One-element array handed to isLocalClient; the rejection message prints its first
        // element, which stays null unless that call fills it.
        String clientHost[] = new String[1];

        if (logger.isLoggable(Level.FINEST)){
            logger.finest("About to call islocalclient...");
        }

        if (!remoteAdminAllowed && !RmiExceptionHandler.isLocalClient(clientHost)){

            String message = "AdminImpl: called from " + clientHost[0] + ". Only calls from the loopback address are accepted";
            System.err.println(message);
            if (logger.isLoggable(Level.INFO)){
                logger.info(message);
            }
            throw new RemoteException(message);
        }

    }

    /**
     * Only "true", in any case, yields true; null, "yes" or "1" yield false.
     */
    private boolean parseBoolean(String value){
        return "true".equalsIgnoreCase(value);
    }

    /**
     * An unset or empty admin.password accepts any input, including null. Otherwise the stored
     * value is passed through StringConverter.megfejt and compared to the supplied chars. Lengths
     * are compared first, so a stored value giving "abc" against the input "ab" (3 vs 2) fails
     * before the loop. A null or empty input always fails here.
     */
    private void checkAdminPassword(char [] password) throws IOException, WrongPassword{
        String adminPassword = JccConfig.getInstance().getProperty("admin.password");
        if (adminPassword == null || adminPassword.isEmpty()){
            return;
        }
        if (password == null || password.length == 0){
            throw new WrongPassword();
        }
        String admPwd = StringConverter.megfejt(adminPassword);
        char[] adminPwd = admPwd.toCharArray();
        if (adminPwd.length != password.length){
            throw new WrongPassword();
        }
        for (int i=0; i<adminPwd.length; i++){
            char c = adminPwd[i];
            if (c != password[i]){
                throw new WrongPassword();
            }

        }

    }

    /**
     * Forces embedded mode, so startServer disposes any directory left from an earlier start in
     * this JVM and returns once the new one is registered.
     */
    public static void startEmbeddedServer(String propsFileName) throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException{
        embedded = true;
        startServer(propsFileName);
    }

    /**
     * The steps run in this order: the props file is set before any configuration read, the RMI
     * hostname is set before DirectoryImpl exports anything, and a missing structure.cache.id
     * aborts before licenses load. Standalone callers block here until appDeath is notified, then
     * stop the work units and purge the connection caches.
     */
    public static void startServer(String propsFileName) throws IOException, 
            LicenseProcessingException, AlreadyBoundException, 
            InterruptedException, SQLException{
        
        if (propsFileName != null) {
            JccConfig.getInstance().setPropsFileName(propsFileName);
        }

        logger = Logger.getLogger(AdminImpl.class.getName());

        String serverHostname = 
                JccConfig.getInstance().getProperty("jchem.server.host");
        if (serverHostname != null){
            // java.rmi.server.hostname is the host RMI writes into exported stubs, so it must be
            // set before createRegisterInstance exports the directory.
            System.setProperty("java.rmi.server.hostname", serverHostname);
        }
        setStructureCacheId();
        loadLicenses();
        setupDistributedParameters();
        addShutdownHook();
        if (logger.isLoggable(Level.INFO)) {
            // Integer division, so 2147483648 bytes is logged as 2048 MB.
            logger.info("Maximum memory: " + 
                    Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");
        }
        //Below is for the case when the server starts a second time in the same 
        //JVM, e.g. in Oracle when shutting down and then starting up the database
        if (embedded){
            DirectoryImpl.disposeInstance();
        }
        DirectoryImpl.createRegisterInstance();
        // In a standalone process this thread waits until shutdown() or the shutdown hook calls
        // notifyAll on appDeath, and only then runs the cleanup below.
        if (!embedded) {  // this is needed to keep the process running (the server runs in another thread)
            synchronized (appDeath) {
                appDeath.wait();
            }
            WorkUnitManager.getInstance().shutdownNow();
            JccConnectionManager.getInstance().purgeCaches();
        }
    }
    
    /**
     * Does nothing unless distributed mode is enabled. Search over a connection defaults to true,
     * cache loading defaults to the search setting, and indexing uses a connection if either is
     * on. For example, distributed.nodes.use.connection=false with no cacheload key makes both
     * false, so indexing is false; adding cacheload=true turns indexing on.
     */
    private static void setupDistributedParameters() throws IOException {
        if (AdminProperties.isDistributedEnabled()) {
            DistributedParameters.INSTANCE.setDistributed(true);

            // search on nodes using connection handler by default
            boolean nodesUseConnectionForSearch = JccConfig.getInstance()
                    .getBoolean("distributed.nodes.use.connection", true);

            // load cache on nodes using connection handler by default
            boolean nodesUseConnectionForCacheLoad = JccConfig.getInstance()
                    .getBoolean("distributed.nodes.use.connection.cacheload",
                    nodesUseConnectionForSearch);
            
            DistributedParameters.INSTANCE.setLoadCacheUsesConnectionOnNodes(
                    nodesUseConnectionForCacheLoad);
            DistributedParameters.INSTANCE.setSearchUseConnection(
                    nodesUseConnectionForSearch);

            // currently we always index nodes together
            DistributedParameters.INSTANCE.setIndexingOnNodes(true);
            // we use just one flag for connection of distributed indexing
            DistributedParameters.INSTANCE.setIndexingUseConnection(
                    nodesUseConnectionForCacheLoad 
                    || nodesUseConnectionForSearch);

            DistributedNodeFactory nodeFactory;

            // In RMI mode the node list is refreshed now, and the factory gets a Callable rather
            // than a fixed list, so the nodes are read from SearchCloud each time the factory
            // calls it.
            if (AdminProperties.isDistributedWithRmi()) {
                SearchCloud.refreshNodeList();
                Callable<List<? extends SearchNode>> nodeListLoader = 
                        SearchCloud::getSearchNodes;
                nodeFactory = new DistributedNodeRmiFactory(nodeListLoader);
            } else {
                // In same-JVM mode the node count comes from distributed.cache.count and defaults
                // to 3; a non-numeric value throws NumberFormatException out of startServer.
                String nodeCountString = JccConfig.getInstance()
                        .getProperty("distributed.cache.count");
                int nodeCount;
                if (nodeCountString == null) {
                    nodeCount = 3;
                } else {
                    nodeCount = Integer.parseInt(nodeCountString);
                }
                nodeFactory = new DistributedNodeSameJvmFactory(nodeCount);
            }

            // Both the node factory and the connection handler factory are installed on the shared
            // DistributedNodeCache singleton.
            DistributedNodeCache.INSTANCE.setDistributedNodeFactory(nodeFactory);
            DistributedNodeCache.INSTANCE
                    .setConnectionHandlerFactory(new JccConnectionHandlerFactory());
        }
    }
    
    /**
     * structure.cache.id is required; without it a RuntimeException stops startServer before
     * licenses or distributed setup run. Row ids are always marked as needed.
     */
    private static void setStructureCacheId() throws IOException{
        String structureCacheId = 
            JccConfig.getInstance().getProperty("structure.cache.id");
        if (structureCacheId == null){
            throw new RuntimeException("Missing parameter: structure.cache.id");
        }
        CacheRegistrationUtil.setPermanentCacheID(structureCacheId);
        CacheRegistrationUtil.setRowIdNeeded(true);
        if (logger.isLoggable(Level.INFO)){
            logger.info("Cache id set to " + structureCacheId);
        }        
    }
    
    /**
     * The hook only wakes the thread blocked on appDeath, so a standalone startServer can run its
     * cleanup while the JVM shuts down, for example after Ctrl+C or the System.exit in main.
     */
    private static synchronized void addShutdownHook() {
        if (shutdownHookAdded) {
            return;
        }
        shutdownHookAdded = true;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("\nShutting down...");
                }
                synchronized (appDeath) {
                   appDeath.notifyAll();
                }
            }
        });
    }

    /**
     * Only notifies appDeath; in embedded mode nothing in this class waits on it, so "stop" then
     * just logs.
     */
    private void shutdown(){
        System.err.println("AdminImpl: shutdown called...");
        logger.info("shutdown called");

        synchronized (appDeath) {
           appDeath.notifyAll();
        }
    }

    /**
     * Re-reads JccConfig and the java.util.logging configuration, then registers licenses again;
     * reached remotely through execute "reload" as well as directly.
     */
    public void reload() throws Exception{
        System.err.println("AdminImpl: reload called...");
        if (logger.isLoggable(Level.INFO)){
            logger.info("reload called");
        }

        JccConfig.getInstance().load();
        LogManager.getLogManager().readConfiguration();

        loadLicenses();
     }

    /**
     * The password is stored only in JccCmdUtil.encrypt form and written back to the properties
     * file, so checkAdminPassword sees the new value on the next call.
     */
    private void setNewPassword(String newpassword) throws IOException {
        String encryptedPwd = JccCmdUtil.encrypt(newpassword);
        JccConfig.getInstance().setProperty("admin.password", encryptedPwd);
        JccConfig.getInstance().store();
    }

    /**
     * "--no-pwprompt" turns off the password prompt, "--config-file" takes the next argument as
     * the props file, and "setpassword" prompts for the new password and appends it to the
     * command. Any other argument becomes the command, and the last one wins. For example,
     * ["--config-file","x.props","stop"] sets x.props and returns "stop". No command at all throws
     * IllegalArgumentException.
     */
    private static String processArgs(String args[]) throws IOException{

        String command = null;

        for (int ix = 0; ix < args.length; ix ++) {
          if (args[ix].equals("--no-pwprompt"))
              promptForPassword = false;
          else if (args[ix].equals("--config-file")) {
            ++ix;
            // Must happen before any JccConfig property read; mainNoSysExit reads host and port
            // only after processArgs returns.
            JccConfig.getInstance().setPropsFileName(args[ix]);
          }
          else if (args[ix].equals("setpassword")) {
            char[] newPassword = 
                    MaskingCmdLinePasswdReader.getPassword(System.in, "New password: ");
            command = args[ix] + new String(newPassword);

          }
          else
              command = args[ix];

        }

        if (command == null)
            throw new IllegalArgumentException("Missing command");
        return command;

    }

    /**
     * Locates the RMI directory and looks up the object bound as "AdminServer"; any failure is
     * logged at FINE and rethrown with the server description in the message.
     */
    private static Admin getAdminServer(RmiServerDesc srvDesc) throws Exception {
        Admin admin;
        try {
            Directory directory = new RmiDirectory(rmiServerDesc).locate();
            admin = (Admin) directory.get("AdminServer");
        }
        catch (Exception exception) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Error", exception);
            }
            throw new Exception("Unable to connect to JChem Server at " + srvDesc, exception);
        }
        return admin;

    }

    /**
     * Returns null without prompting when --no-pwprompt was given.
     */
    private static char[] getAdminPassword() throws IOException {
        if (promptForPassword)
            return MaskingCmdLinePasswdReader.getPassword(System.in, "Password: ");
        else
            return null;
    }

    /**
     * Arguments are processed before logging and configuration are touched, so a --config-file
     * argument takes effect. A missing jchem.server.port makes Integer.parseInt throw
     * NumberFormatException. "start" runs the server in this process, and "thread-dump" prints the
     * remote dump with no password. Any other command gets up to three attempts, each reconnecting
     * and prompting again; it returns 0 on success and 1 after three WrongPassword replies, while
     * other exceptions propagate.
     */
    public static int mainNoSysExit(String args[]) throws Exception {

        String command = processArgs(args);

        new LoggingConfigurator();
        logger = Logger.getLogger(AdminImpl.class.getName());

        String serverHost = JccConfig.getInstance().getProperty("jchem.server.host");
        if (serverHost == null) {
            serverHost = "localhost";
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("jchem.server.host is not set -- assuming localhost");
            }
        }
        
        String serverPortStr = JccConfig.getInstance().getProperty("jchem.server.port");
        int serverPort = Integer.parseInt(serverPortStr);

        // For example, host "localhost" and port 1099 give "localhost:1099".
        String connectString = serverHost + ":" + serverPort;

        rmiServerDesc = new RmiServerDesc(connectString);

        if (command.equals("start")) {
            startServer(null);
            return 0;
        }
        else if (command.equals("thread-dump")){
            System.err.println(getAdminServer(rmiServerDesc).threadDump());
            return 0;
        }
        else {
            boolean passwdOk = false;
            for (int ix = 0; ix < 3; ix++) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Connecting to " + connectString);
                }

                Admin admin = getAdminServer(rmiServerDesc);

                char[] password = getAdminPassword();
                try {
                    admin.execute(password, command);
                    passwdOk = true;
                    break;
                }
                catch (WrongPassword wp) {
                    System.err.println("Wrong password");
                }
            }

            return passwdOk ? 0 : 1;
        }

    }

    /**
     * The license environment is set before any work, and embedded is cleared so startServer
     * blocks. Any Throwable gives exit code 1, and the logger null check covers failures before
     * mainNoSysExit assigned it. System.exit runs on every path, which also fires the shutdown
     * hook.
     */
    public static void main(String args[]) {

        System.err.println("Started AdminImpl, classpath: " + System.getProperty("java.class.path"));


        int exitCode = 0;
        try {
            JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JOC);
            LicenseHandler.getInstance().setGlobalLicenseEnvironment("JChemOracleCartridgeLicenseEnvironment");
            embedded = false;
            exitCode = mainNoSysExit(args);
        }
        catch (Throwable t) {
            t.printStackTrace();
            exitCode = 1;
            if (logger != null && logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
        }

        System.err.println("Exiting with exit code " + exitCode + "...");
        System.exit(exitCode);
    }
    
    /**
     * A new CacheIdManagement is made per call; the result is null if RmiExceptionHandler returns
     * instead of throwing.
     */
    public String getMyCacheId() throws RemoteException{
        try{
            CacheIdManagement cacheIdMgmt = new CacheIdManagement();
            return cacheIdMgmt.getMyCacheId();
        }
        catch(Throwable t){
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
    
    /**
     * Copies the ArrayList into an exactly sized array for the remote caller; null is returned if
     * RmiExceptionHandler returns normally.
     */
    public String[] getAllJccCacheIds(
            UserInfo userInfo, String jccOwner) throws RemoteException {
        try{
            CacheIdManagement cacheIdMgmt = new CacheIdManagement();
            ArrayList<String> cacheIds = 
                    cacheIdMgmt.getAllJccCacheIds(userInfo, jccOwner);
            String[] ret = new String[cacheIds.size()];
            cacheIds.toArray(ret);
            return ret;
        }
        catch (Throwable t){
            RmiExceptionHandler.handleError(logger, t);
            return null;
        }
    }
    
    /**
     * Registers cache ids through CacheIdManagement for the given owner and properties table;
     * errors go to RmiExceptionHandler.
     */
    public void registerCacheIds(UserInfo userInfo, 
                                 String jccOwner,
                                 String jchemPropertiesTableName) 
                                                            throws RemoteException{
        try{
            CacheIdManagement cacheIdMgmt = new CacheIdManagement();
            cacheIdMgmt.registerCacheIdsForJcb(userInfo,
                    jccOwner, jchemPropertiesTableName);
        } catch (Throwable t){
            RmiExceptionHandler.handleError(logger, t);
        }
    }
    
    /**
     * Only the listed names are answered; any other name throws IllegalArgumentException after the
     * try block. The boolean settings default to true. The string settings go through
     * String.valueOf, so an unset one is returned as the text "null". "search.node.list.file"
     * answers whether that key is set ("true"/"false"), not its value. On IOException the handler
     * runs and result is returned, which may still be null.
     */
    public String getProperty(String propertyName) throws RemoteException {
        String result = null;
        boolean unpublished = false;

        try {
            if (propertyName.equals("markush.screening.enabled")) {
                result = String.valueOf(JccConfig.getInstance()
                        .getBoolean("markush.screening.enabled", true));
            } else if (propertyName
                    .equals("beldetia.jchem.cartridge.indexingIsAsynch")) {
                result = String.valueOf(JccConfig.getInstance()
                        .getBoolean(
                        "beldetia.jchem.cartridge.indexingIsAsynch", true));
            } else if (propertyName.equals("serverSideJspLogEnabled")) {
                result = String.valueOf(JccConfig.getInstance()
                        .getBoolean("serverSideJspLogEnabled", true));
            } else if (propertyName
                    .equals("beldetia.jchem.cartridge.resultset.cdid2rowidconverter")) {
                result = String.valueOf(JccConfig.getInstance()
                        .getProperty(
                        "beldetia.jchem.cartridge.resultset.cdid2rowidconverter"));
            } else if (propertyName
                    .equals("beldetia.jchem.cartridge.resultset.maxFetchSize")) {
                result = String.valueOf(JccConfig.getInstance()
                        .getProperty(
                        "beldetia.jchem.cartridge.resultset.maxFetchSize"));
            } else if (propertyName.equals("distributed.in.same.jvm")) {
                result = String.valueOf(isDistributedInSameJvm());
            } else if (propertyName.equals("search.node.list.file")) {
                result = String.valueOf(isDistributedWithRmi());
            } else {
                unpublished = true;
            }
            
        } catch(IOException e) {
            RmiExceptionHandler.handleError(logger, e);
            return result;
        }
        
        if (unpublished) {
            throw new IllegalArgumentException(
                    "Property not published: " + propertyName);
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning " + result +  " for "
                        + propertyName);
            }
            return result;
        }
    }

    /**
     * Defaults to false; a configuration read failure is logged at WARNING and also yields false.
     */
    public static boolean isDistributedInSameJvm() {
        boolean isDistributed = false;
        try {
            isDistributed = JccConfig.getInstance()
                    .getBoolean("distributed.in.same.jvm", false);
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error at getting distributed flag: "
                        + ioe.getMessage());
            }
        }
        return isDistributed;
    }

    /**
     * RMI distribution counts as on whenever search.node.list.file is present in the
     * configuration; its value is not read here, and a read failure returns false.
     */
    public static boolean isDistributedWithRmi() {
        try {
            return JccConfig.getInstance()
                    .getProperty("search.node.list.file") != null;
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Error at getting distributed with rmi flag: "
                        + ioe.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Each license becomes a map from its field names to their values, plus a "Restrictions" entry
     * added last, which replaces any field of that name.
     */
    public LicenseInfo getLicenses() throws RemoteException {
        LicenseInfo lInfo = new LicenseInfo();
        
        Collection<License> licenses = LicenseProvider.getAvailableLicenses();

        List<Map<String,String>> licenseMap = new ArrayList<Map<String,String>>();
        if (logger.isLoggable(Level.FINE)){
            logger.fine(Integer.toString(licenseMap.size()));    
        }        
        
        for (License licenseRow : licenses) {
            if (logger.isLoggable(Level.FINEST)){
                logger.finest(licenseRow.toString());
            }
            Map<String,String> licenseMapRow = new HashMap<>();
            
            Set<String> fieldNames = licenseRow.getFieldNames();
            for (String fieldName : fieldNames) {
                licenseMapRow.put(fieldName, licenseRow.getFieldValue(fieldName));
            }
            
            licenseMapRow.put("Restrictions", licenseRow.getRestrictions());
            
            licenseMap.add(licenseMapRow);
        }

        lInfo.licenseMapList = licenseMap;
        
        return lInfo;   
    }
    
    /**
     * Does nothing when cachedValues is null. Event 1 adds the structure string, and event 3
     * removes its first equal entry through List.remove(Object). Any other event, and the
     * tableName and cdId arguments, are ignored.
     */
    public void changeCache(String tableName, long cdId, String cdStructure, long event) throws RemoteException {
        
        if (cachedValues != null) {
            if (event == 1L) {
                cachedValues.add(cdStructure);
            }
            if (event == 3L) {
                cachedValues.remove(cdStructure);
            }
        }
    }

    /**
     * The connection handler is tagged with this class's simple name. In distributed mode
     * getDistributedNodes is called only for its effect of loading the nodes, and its result is
     * discarded. Otherwise a JChem table loads by its own name, while an indexed table also passes
     * the base table as "schema.table", for example "APP" and "MOLS" give "APP.MOLS", plus the
     * indexed column. The commit runs only on success, and closeFix in the finally block releases
     * the handler on both paths.
     */
    public void loadCache(TableOpInfo tableOpInfo, boolean haltOnError, boolean pinCache) throws RemoteException {
        try {
            ConnectionHandler ch = 
                    JccConnectionManager.getInstance()
                        .getConnectionHandler(tableOpInfo, 
                            this.getClass().getSimpleName());
            try {
                if (AdminProperties.isDistributedEnabled()) {
                    // load caches to the nodes
                    DistributedNodeCache.INSTANCE.getDistributedNodes(
                            tableOpInfo.getDistributedTableInfo(), 
                            tableOpInfo.getSessionInfo(),
                            tableOpInfo.getJcpropTableName());
                } else {
                    if (tableOpInfo.isJchemTable()) {
                        CacheManager.INSTANCE.loadCache(ch, 
                                tableOpInfo.getTableQName(), haltOnError, pinCache);
                    } else { // indexed table
                        CacheManager.INSTANCE.loadCache(ch, 
                                tableOpInfo.getIndexTableQName(), 
                                tableOpInfo.getBaseSchemaName()+"."+tableOpInfo.getBaseTableName(),
                                tableOpInfo.getIndexedColumn(), 
                                haltOnError, pinCache);
                    }
                }
                ch.getConnection().commit();
            } catch (Exception e) {
                // Inner failures from loading or commit are reported here; the outer catch covers
                // failing to get the connection handler.
                RmiExceptionHandler.handleError(logger, e);
            } finally {
                JccConnectionManager.getInstance().closeFix(ch); // release connection
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }

    /**
     * Uses the same acquire, commit and release pattern as loadCache, and delegates the actual
     * unload to the static overload.
     */
    public void unLoadCache(TableOpInfo tableOpInfo) throws RemoteException {
        try {
            ConnectionHandler ch = 
                    JccConnectionManager.getInstance()
                        .getConnectionHandler(tableOpInfo, 
                            this.getClass().getSimpleName());
            try {
                unLoadCache(ch, tableOpInfo);
                ch.getConnection().commit();
            } catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            } finally {
                JccConnectionManager.getInstance().closeFix(ch); // release connection
            }
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * In distributed mode the nodes for the table are deleted. Otherwise CacheManager unloads by
     * the index table name for both table kinds, with the third argument true only for indexed,
     * non-JChem tables.
     */
    public static void unLoadCache(ConnectionHandler ch, TableOpInfo tableOpInfo)
            throws Exception {        
        if (AdminProperties.isDistributedEnabled()) {
            DistributedNodeCache.INSTANCE.deleteDistributedNodes(
                    tableOpInfo.getDistributedTableInfo());
        } else {
            CacheManager.INSTANCE.unloadCache(ch, tableOpInfo.getIndexTableQName(),
                    !tableOpInfo.isJchemTable(), false);
        }
    }
    
    /**
     * Unlike getTaskInfos, this is not wrapped, so exceptions reach the RMI caller directly
     * instead of going through RmiExceptionHandler.
     */
    public int removeZombies(String userId) throws Exception {
        return TimeWatchedTask.removeZombies(userId);
    }
    
    /**
     * Passes both configuration strings to SearchCloud unchanged; failures go to
     * RmiExceptionHandler.
     */
    public void changeNode(String oldNodeConfig, String newNodeConfig)
            throws RemoteException {
        if (logger.isLoggable(Level.FINEST)){
            logger.finest("changeNode called, old config:" + oldNodeConfig 
                    + ", new config: " + newNodeConfig);
        }
        try {
            SearchCloud.changeNodeConfig(oldNodeConfig, newNodeConfig);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
    
    /**
     * Restarts changed nodes against the node list SearchCloud currently holds; failures go to
     * RmiExceptionHandler.
     */
    public void restartNewNodes(UserInfo userInfo) throws RemoteException {
        if (logger.isLoggable(Level.FINEST)){
            logger.finest("restartNewNodes called");
        }
        try {
            DistributedNodeCache.INSTANCE.restartChangedNodes(userInfo, 
                    SearchCloud.getSearchNodes());
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
