package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.PropertiesUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.io.UserIOFactory;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.jchem.cartridge.util.connection.ConnectionType;
import beldetia.util.RuntimeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstallCmdLine {

    private static final Logger logger = Logger.getLogger(InstallCmdLine.class
            .getName());

    public static final boolean PROMPT_FOR_WSERVICE_PARAMS = true;

    protected String unattendedParamFile;

    protected ArrayList<String> postInstallTasks = new ArrayList<String>();

    protected boolean skipPrivilegeChecks;

    protected boolean jcServerOnly;

    protected boolean serviceOnly;

    protected UserIO userIO = new CmdLineUserIO();

    private ServerCtrl serverCtrl;

    /**
     * Arguments are parsed before the properties IO is created, because that step depends on
     * unattendedParamFile.
     */
    public InstallCmdLine(String[] args) throws IOException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        processArgs(args);
        createPropertiesConfigIO(defaultUserIOFactory());
    }

    public InstallCmdLine(String[] args, UserIOFactory userIOFactory)
            throws IOException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        processArgs(args);
        createPropertiesConfigIO(userIOFactory);
    }

    /**
     * 
     * @param args
     */
    private void processArgs(String[] args) {
        // --unattended-params takes the next argument as its value and skips over it. Any
        // unrecognised argument aborts with IllegalArgumentException, and flags may repeat.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--unattended-params")) {
                unattendedParamFile = args[++i];
            } else if (args[i].equals("--jcserver-only")) {
                jcServerOnly = true;
            } else if (args[i].equals("--service-only")) {
                serviceOnly = true;
            } else if (args[i].equals("--skip-privilege-checks")) {
                skipPrivilegeChecks = true;
            } else {
                throw new IllegalArgumentException("Invalid argument: "
                        + args[i]);
            }

        }
        // Checked after all arguments are read, so server-only and unattended mode are rejected
        // together in any order.
        if (jcServerOnly && unattendedParamFile != null) {
            throw new IllegalArgumentException(
                    "JChem Server-only installation is not supported in the unattended mode.");
        }
    }

    /**
     * Factor method for the creation of a PropertiesConfigIO instance used to
     * obtain the user response from a property file.
     * 
     * @param userIOFactory
     *            this factory is used to instantiate a specific PropertiesUserIO.
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private void createPropertiesConfigIO(UserIOFactory userIOFactory)
            throws IOException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {

        // Without a parameter file, userIO stays the interactive CmdLineUserIO set at field
        // initialisation.
        if (unattendedParamFile == null) {
            return;
        }

        Properties properties = new Properties();

        // The value is a comma-separated list of files loaded into one Properties. A key in a
        // later file overrides the same key from an earlier one, and StringTokenizer skips empty
        // entries between adjacent commas.
        StringTokenizer tokizer = new StringTokenizer(unattendedParamFile, ",");
        while (tokizer.hasMoreTokens()) {
            String paramFile = tokizer.nextToken().trim();
            try (InputStream inputStream = new FileInputStream(paramFile);) {
                properties.load(inputStream);
            }
        }

        // A null factory falls back to PropertiesUserIO.
        if (userIOFactory == null) {
            userIO = defaultUserIOFactory().create(properties);
        } else {
            userIO = userIOFactory.create(properties);
        }

    }

    private UserIOFactory defaultUserIOFactory() {

        return (Properties properties) -> {
            return new PropertiesUserIO(properties);
        };
    }

    public void install() throws Exception {
        InstallParameters ip = new InstallParameters();
        ip.skipPrivilegeChecks = skipPrivilegeChecks;

        // serverCtrl is created before the try, so the finally block always has a controller to
        // stop.
        serverCtrl = new ServerCtrl(ip);

        try {
            // Service-only mode only collects server parameters and registers the service, with no
            // confirmation and no database install.
            if (serviceOnly) {
                getCheckJChemServerParams(ip);
                installJChemServerAsAService(ip);
                return;
            }
            getParams(ip);
            if (!confirmUserInput("Install")) {
                throw new InstallationException(
                        InstallationStatus.USER_CANCELLED);
            }
            install(ip);
            installJChemServerAsAService(ip);
            // Parameters are stored before deferred tasks are reported, because reporting them is
            // done by throwing.
            ip.store();
            if (!postInstallTasks.isEmpty()) {
                throw new InstallationException(InstallationStatus.COMPLETED_WITH_DEFERRED_TASKS);
            }
        } finally {
            // Any JChem Server started during the run, by this controller or by a replacement from
            // createFreshServerCtrl, is stopped on every exit path.
            stopJChemServer();
        }
    }

    private void install(InstallParameters ip) throws Exception {
        // Server-only mode skips the database installation entirely and adds no tasks.
        if (jcServerOnly) {
            return;
        }

        Installer installer = new Installer(ip);
        installer.install();
        postInstallTasks.addAll(installer.tasksLeftForUser);
    }

    protected void getParams(InstallParameters ip) throws Exception {

        // Order matters here. The JChem Server is located or started before any database login is
        // checked, and the owner login is known before the role question, whose text includes it.
        getOracleParams(ip);
        getXclassPath(ip);
        getCheckJChemServerParams(ip);

        checkStartNewJChemServer(ip, false);

        if (!jcServerOnly) {
            getCheckDbaLogin(ip);
            // True means the owner login worked, so the schema exists and may hold objects; false
            // means the schema will be created.
            if (checkJccOwnerSchema(ip)) {
                makeSureJccOwnerSchemaIsEmpty(ip);
            }

            getBasicJccRoleName(ip);
            confirmCreatePublicSynonyms(ip);
        }
    }

    protected void getXclassPath(InstallParameters ip) throws IOException {
        // The classpath is only taken from a parameter file; interactive runs never ask for it.
        if (unattendedParamFile != null) {
            userIO.queryParameterValue(ip.xclasspath);
        }
    }

    private void confirmCreatePublicSynonyms(InstallParameters ip)
            throws IOException, SQLException {

        // Only asked when the DBA login has the privilege to create public synonyms.
        if (ip.hasDbaWithCreatePublicSynonymPrivs()) {
            userIO.promptForYesNo(ip.createPublicSynonyms);
        }

    }

    protected void getOracleParams(InstallParameters ip) throws IOException,
            InterruptedException, InstantiationException,
            IllegalAccessException, ClassNotFoundException, SQLException {

        userIO.queryParameterValue(ip.oracleConnectionType);

        ConnectionType cType = ConnectionString.getConnectionType(ip.oracleConnectionType
                .getUserInput());

        if (cType.askForHost()) {
            userIO.queryParameterValue(ip.oracleHost);
        } else {
            // no specific value is set for those ConnectionTypes which don't
            // need a host name
            ip.oracleHost.setUserInput("");
        }

        // Loops until the port parses as an int. getPort is called with the connection type as a
        // further check, and anything it throws other than NumberFormatException leaves this
        // method.
        if (cType.askForPort()) {
            while (true) {
                try {
                    userIO.queryParameterValue(ip.oracleListenerPort);
                    Integer.parseInt(ip.oracleListenerPort.getUserInput());
                    ConnectionString.getPort(ip.oracleListenerPort
                            .getUserInput(), cType);
                    break;
                } catch (NumberFormatException nfe) {
                    warn(ip.oracleListenerPort.getUserInput()
                            + " is not a number");
                }
            }
        } else {
            // no specific value is set for those ConnectionTypes which don't
            // need a port
            ip.oracleListenerPort.setUserInput("");
        }

        userIO.queryParameterValue(ip.oracleInstanceName);
    }

    protected void getCheckJChemServerParams(InstallParameters ip)
            throws Exception {

        userIO.queryParameterValue(setOptionalInterfaces(ip.jchemServerHost));
        userIO.queryParameterValue(ip.jchemServerPort);
        // Max memory is only asked for a server that runs on this machine.
        if (ip.isJCServerLocal()) {
            userIO.queryParameterValue(ip.jchemServerMaxmem);
        }

        getStructureCacheId(ip);
        // Parameters are stored here already, before any of the later install steps.
        ip.store();
    }

    private ConfigurationParameter setOptionalInterfaces(
            ConfigurationParameter jchemServerHost) {
        // If listing local addresses fails, the stack trace is printed and the host is still
        // queried, just without optional values.
        try {
            jchemServerHost.setOptionalValues(InstallUtil.getLocalIpAddresses());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return jchemServerHost;
    }

    /**
     * Asks for structureCacheId.
     * 
     * @param ip
     * @throws Exception
     */
    protected void getStructureCacheId(InstallParameters ip) throws Exception {
        userIO.queryParameterValue(ip.structureCacheId);
    }

    /**
     * Queries the DBA login and password from the user and checks the
     * database-access to the host, port, instance and DBA.
     * 
     * @param ip
     * @throws IOException
     */
    protected void getCheckDbaLogin(InstallParameters ip) throws IOException,
            SQLException {
        userIO.queryParameterValue(ip.dbaLogin);
        // An empty DBA login skips the check altogether. On a rejected login, login and password
        // are asked again, and an empty login then ends the loop with no DBA.
        while (ip.dbaLogin.hasUserInput()) {
            userIO.queryPassword(ip.dbaPassword);
            try {
                ip.checkDbaLogin();
                break;
            } catch (IllegalArgumentException iae) {
                warn("Error: " + iae.getMessage());
                userIO.queryParameterValue(ip.dbaLogin);
            }
        }
    }

    /**
     * Checks the jcc_owner login and password. If there is a problem (e.g the
     * user does not exist) a further checks are executed: - no DBA login
     * specified: the program tries to ask the user to re-enter the jcc_owner
     * (catching the error). - DBA login specified: the program tries to
     * distinguish between the two types of login failure (no such user / wong
     * password) by querying those in the database
     * 
     * @param ip
     * @throws SQLException
     * @throws IOException
     */
    protected boolean checkJccOwnerSchema(InstallParameters ip)
            throws SQLException, IOException {

        // Repeats until the login works (true) or the failure handler decides the schema will be
        // created (false).
        while (true) {
            try {
                userIO.queryParameterValue(ip.jccOwnerLogin);
                userIO.queryPassword(ip.jccOwnerPassword);
                ip.checkJCartOwnerLogin();
                // OK
                return true;
            } catch (IllegalArgumentException iae) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, " - ", iae);
                }
                if (handleJCartOwnerLoginCheckFailure(ip, iae)) {
                    // the schema does not exist, it will be created
                    return false;
                }
            }
        }
    }

    /**
     * Checks whether the JChem Cartridge Owner Schema is empty.
     * 
     * If not, a further question is asked:
     * <br/>
     * If there is DBA login with create-role privileges, the user is asked for
     * confirmation to drop and re-create the schema. <br/>
     * If there is no such DBA login, then the user is asked whether (s)he
     * wants to make the schema empty.
     */
    private void makeSureJccOwnerSchemaIsEmpty(InstallParameters ip)
            throws SQLException, IOException, InstallationException {

        // Connects as the owner; the finally block disconnects whether the check passes or throws.
        Schema jccOwnerSchema = InstallUtil.createSchema(ip, ip.jccOwnerLogin,
                ip.jccOwnerPassword, false);
        try {
            if (!jccOwnerSchema.isEmpty()) {
                // With create-role privileges the schema can be dropped and re-created; otherwise
                // the user can only agree to empty it. Refusing either aborts with
                // INSTALL_SCHEMA_IS_NOT_EMPTY.
                if (ip.hasDbaWithCreateRolePrivs()) {
                    confirmToDropRecreateSchema(
                            ip.dropRecreateJccOwnerSchema,
                            jccOwnerSchema.getUsername(),
                            InstallationStatus.INSTALL_SCHEMA_IS_NOT_EMPTY);
                } else {
                    confirmToEmptySchema(ip.makeTheJccOwnerSchemaEmpty,
                            jccOwnerSchema,
                            InstallationStatus.INSTALL_SCHEMA_IS_NOT_EMPTY);
                }
            }
        } finally {
            jccOwnerSchema.disconnect();
        }

    }

    /**
     * Asks for confirmation to drop and re-create the schema; throws an
     * InstallationException with the given status if refused.
     */
    protected void confirmToDropRecreateSchema(
            ConfigurationParameter dropRecreateJccOwnerSchema, String username,
            InstallationStatus errorStatus) throws IOException,
            InstallationException {

        // installation
        if (!userIO.promptForYesNo(dropRecreateJccOwnerSchema)) {
            throw new InstallationException(errorStatus);
        }
    }

    /**
     * Asks for confirmation to make the schema empty; throws an
     * InstallationException with the given status if refused.
     */
    protected void confirmToEmptySchema(
            ConfigurationParameter makeItEmpty,
            Schema jccOwnerSchema,
            InstallationStatus errorStatus)
            throws IOException, SQLException, InstallationException {

        // installation
        if (!userIO.promptForYesNo(makeItEmpty)) {
            throw new InstallationException(errorStatus);
        }
    }

    /**
     * In the case of a wrong login credentials (jcc_owner's password), it
     * tries to distinguish whether the jcc_owner does not exist or it does
     * exist but a wrong password was entered.
     * <p/>
     * True return value indicates that the jcc_owner schema will be created.
     * 
     * @return
     * @throws SQLException
     */
    protected boolean handleJCartOwnerLoginCheckFailure(
            InstallParameters ip, IllegalArgumentException iae)
            throws SQLException {

        Throwable cause = iae.getCause();
        // Only an SQLException cause with error code 1017 counts as a login fault. Any other
        // failure just shows its message, and the caller asks again.
        boolean loginFault = cause instanceof SQLException
                && ((SQLException) cause).getErrorCode() == 1017;

        // Without a DBA login the user cannot be looked up, so the fault is only reported and the
        // owner credentials are asked again.
        if (loginFault && ip.dbaLogin.hasUserInput()) {
            // wrong password or jcc_owner login does not exist
            if (InstallUtil.userExists(ip, ip.jccOwnerLogin)) {
                err("Wrong password");
                return false;
            }

            warn("Schema " + ip.jccOwnerLogin.getUserInput()
                    + " doesn't exist. It will be created");
            ip.createJccOwnerSchema = true;
            return true;
        }

        err(iae.getMessage());
        return false;
    }

    /**
     * Asks the user whether (s)he wants to create a role to be used for the
     * basic JChem Cartridge privileges. Asks for a role name if previously
     * confirmed.
     * 
     * If the user gives a role name which does not exist, and there is a DBA
     * login with create-role privileges, then the role will be created during
     * installation
     * 
     * @throws SQLException
     * @throws IOException
     */
    protected void getBasicJccRoleName(InstallParameters ip)
            throws SQLException, IOException {

        ConfigurationParameter param = ConfigurationParameter
                .createYesNo(
                        "use.role.for.basic.privileges",
                        "Do you want a role for basic JChem Cartridge user privileges to be created? (This role will be granted to "
                                + ip.jccOwnerLogin.getUserInput()
                                + " WITH ADMIN OPTION. DataVault users, please, answer with \"n\")",
                        true);
        // This prompt defaults to yes.
        if (!userIO.promptForYesNo(param)) {
            return;
        }
        // Loops until the role exists or can be created. Without a DBA able to create roles, only
        // an existing role ends the loop.
        while (true) {
            userIO.queryParameterValue(ip.basicJccRole);
            if (ip.basicJccRoleExists()) {
                break;
            }
            if (ip.hasDbaWithCreateRolePrivs()) {
                // create role
                ip.createJccBasicRole = true;

                warn("Role " + ip.basicJccRole.getUserInput()
                        + " doesn't exist, it will be created");
                break;
            } else {
                warn("Role "
                        + ip.basicJccRole.getUserInput()
                        + " doesn't exist and you didn't specify a DBA login that could be used to create it. "
                        + "Please, specify an existing role to be used for JChem Cartridge users.");
            }
        }
    }

    public void checkStartNewJChemServer(InstallParameters ip,
            boolean stickWithCurrentLocator) throws Exception {
        // The two-argument form is interactive: an incompatible server makes it wait for the user
        // instead of throwing.
        checkStartNewJChemServer(ip, stickWithCurrentLocator, true);
    }

    /**
     * For a incompatible version: prompts the user to stop the old server (or
     * to start a compatible version somewhere) For other conditions: starts a
     * new server if so configured, otherwise asks the user to start it
     * somwehere, then press &lt;return&gt;
     * 
     * @param ip
     * @param stickWithCurrentLocator
     *            if the current RMI locator is supposed to be used, do not
     *            start JChem Server.
     * 
     */
    public void checkStartNewJChemServer(InstallParameters ip,
            boolean stickWithCurrentLocator, boolean interactive)
            throws Exception {

        final String msgTryingToStartServer = "Trying to start JChem Server...";

        final String msgNotLocalServer = "JChem Server is configured to run on "
                + ip.jchemServerHost.getUserInput()
                + ". Please, start JChem Server on "
                + ip.jchemServerHost.getUserInput() + ". Press <Enter>, when started.";

        // verCode is compared by identity below, so this relies on checkJChemServer returning the
        // InstallUtil constants themselves. Any other string, even an equal one, goes to the
        // incompatible-version branch.
        String verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());

        int attCount = 0;

        while (true) {
            // Post-increment: the body runs 121 times and the 122nd pass throws, whatever state
            // the server is in.
            if (attCount++ > 120) {
                throw new RuntimeException("Has been attempting too many times to locate server.");
            }
            if (verCode == InstallUtil.RUNNING_JCSRV_NONE) {
                // Either there is no service running or the locator is not in
                // the correct form.
                // Try to start it if so configured or ask the user to do so.

                createFreshServerCtrl(ip);

                // A local server is started here; for a remote host the installer can only wait
                // for the user to start it.
                if (ip.isJCServerLocal()) {
                    msg(msgTryingToStartServer);
                    serverCtrl.start();
                } else {
                    msg(msgNotLocalServer);
                    userIO.waitForUserToContinue();
                }
            } else if (verCode == InstallUtil.RUNNING_JCSRV_CURRENT) {
                // running version is compatible with this installer: done
                return;
            } else if (verCode == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE) {
                String msgUnknownService = "An unknown service is running at "
                        + ip.getRmiLocator() + ".";

                // With a fixed locator, an unknown service there cannot be worked around, so this
                // fails instead of prompting.
                if (stickWithCurrentLocator) {
                    // The current RMI locator has to be used, so starting
                    // another JChem Server is not an option.
                    throw new IllegalArgumentException(msgUnknownService
                            + " Please, specify another hostname:port combination.");
                }

                msg(msgUnknownService);

                if (ip.isJCServerLocal()) {
                    msg(msgTryingToStartServer);
                    // try to start another server
                    createFreshServerCtrl(ip);
                    serverCtrl.startCheckPort();
                    msg("JChem Server has been started at port "
                            + ip.jchemServerPort.getUserInput() + ".");
                } else {
                    msg(msgNotLocalServer);
                    userIO.waitForUserToContinue();
                }

            } else {
                // incompatible version is running
                String errorMessage = "Incompatible JChem Server version "
                        + "is running at " + ip.getRmiLocator() + ": "
                        + verCode;
                // Non-interactive callers get an exception instead of a prompt.
                if (!interactive) {
                    throw new IllegalArgumentException(errorMessage);
                }
                warn(errorMessage);
                warn("Please, stop the incompatible JChem Server "
                        + "version and press <Enter>, when stopped.");
                userIO.waitForUserToContinue();
            }
            // Re-checked after every action, so the loop ends only when a current-version server
            // answers, an exception is thrown, or the attempt limit is hit.
            verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
        }

    }

    private void createFreshServerCtrl(InstallParameters ip) throws IOException,
            InterruptedException {
        // The previous controller is stopped before it is replaced, so a server it started is not
        // left running without a handle.
        stopJChemServer();
        serverCtrl = new ServerCtrl(ip);
    }

    protected void stopJChemServer() throws IOException, InterruptedException {
        if (serverCtrl != null) {
            serverCtrl.stop();
        }
    }

    private void installJChemServerAsAService(InstallParameters ip)
            throws IOException, InterruptedException {
        // Service installation is offered only for a local server and only on Windows; otherwise
        // this does nothing.
        if (!ip.isJCServerLocal()) {
            return;
        }
        String question = "Do you want to install JChemServer as an operating system service?";

        if (RuntimeUtils.isWindows()) {

            if (promptForYesNo("install.jcc.server.as.service", question, true)) {
                while (true) {
                    userIO.queryParameterValue(ip.serviceName);
                    try {
                        ip.checkServiceName();
                        break;
                    } catch (IllegalArgumentException iae) {
                        // Clears the rejected name before it is queried again.
                        ip.serviceName.setUserInput(null);
                        msg(iae.getMessage());
                    }
                }
                userIO.queryParameterValue(ip.serviceDisplayName);
                WindowsServiceInstaller wsi = new WindowsServiceInstaller(ip);
                wsi.installService();
                msg("Service successfully created. Check the settings in the \"Services\" Microsoft Management Console");
                return;
            }
        }
    }

    protected boolean confirmUserInput(String message) throws IOException {
        getUserIO().displayUserInput(message);
        String question = "Proceed with the " + message + "?";
        // Defaults to no, so the install proceeds only on an explicit yes.
        return promptForYesNo("confirm.user.input", question, false);
    }

    protected boolean promptForYesNo(String configParamName, String message,
            boolean def) throws IOException {
        ConfigurationParameter param = ConfigurationParameter.createYesNo(
                configParamName, message, def);
        return userIO.promptForYesNo(param);
    }

    protected void warn(String text) {
        getUserIO().displayMessage(UserIO.MessageType.WARNING, text);
    }

    protected void err(String text) {
        getUserIO().displayMessage(UserIO.MessageType.ERROR, text);
    }

    protected void msg(String text) {
        getUserIO().displayMessage(UserIO.MessageType.INFO, text);
    }

    protected UserIO getUserIO() {
        return userIO;
    }

    public static void main(String[] args) {
        // Command-line IO reports errors thrown before the installer exists; after that, the
        // installer's own IO, which may be properties-based, is used.
        UserIO userIO = new CmdLineUserIO();
        try {

            InstallCmdLine i = new InstallCmdLine(args);
            userIO = i.getUserIO();

            try {
                i.install();
                userIO.displayStatusMessage("Installation",
                        InstallationStatus.COMPLETED);
            } catch (InstallationException installationException) {
                InstallationStatus status = installationException.getStatus();
                switch (status) {
                // Deferred tasks arrive as an exception, and the list of tasks is shown instead of
                // a status.
                case COMPLETED_WITH_DEFERRED_TASKS:
                    userIO.displayStatusMessage("Installation", i.postInstallTasks);
                    break;
                default:
                    userIO.displayStatusMessage("Installation", status);
                    break;
                }
            }

        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", throwable);
            }
            userIO.displayError(throwable);
            // The exit code is the ordinal of UNKNOWN, so reordering InstallationStatus changes
            // it. Only unexpected throwables exit here; cancellation and other statuses return
            // from main without System.exit.
            System.exit(InstallationStatus.UNKNOWN.ordinal());
        }
    }

}
