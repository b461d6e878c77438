/*
 * Interactively moves the JChem server connection settings to new values and applies the matching
 * database-side changes. It loads the current values from the properties file, shows them, and
 * asks for new ones. It writes them into JccConfig, then prints the Java permission grants for the
 * JCC owner and, optionally, for the basic role. On confirmation it runs those grants as DBA. For
 * the owner only, it then updates the stored RMI locator and can test the result against an
 * embedded server. A single InstallParameters instance carries every value between these steps,
 * and the yes/no parameter confirmGoAhead is reused for each confirmation.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.InstallationException;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.license.LicenseProcessingException;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnectionConfig {

    private static final Logger logger = Logger.getLogger(ServerConnectionConfig.class.getName());

    /**
     * Filled step by step during configure and read by every later step; init replaces it with a
     * fresh instance.
     */
    private InstallParameters parameters;

    /**
     * Configurable server connection properties (names, values)
     */
    private ConfigurationParameter[] connectionConfiguration;

    /**
     * The default console IO is replaced by the constructor argument.
     */
    private UserIO userIO = new CmdLineUserIO();

    /**
     * Shared by every confirmation step, so it may already carry an answer from an earlier step.
     */
    private final ConfigurationParameter confirmGoAhead = ConfigurationParameter.createYesNo(
            "confirm.go.ahead", "Do you want to proceed", true);

    public ServerConnectionConfig(UserIO userIO) throws Exception {
        this.userIO = userIO;
        init();
    }

    private void init() throws Exception {
        parameters = new InstallParameters();
        connectionConfiguration = new ConfigurationParameter[]{
                parameters.oracleConnectionType,
                parameters.oracleHost,
                parameters.oracleListenerPort,
                parameters.oracleInstanceName,
                parameters.jchemServerHost,
                parameters.jchemServerPort
        };

    }

    /**
     * The order matters: current values must be loaded before they are printed, and new values
     * must be entered before they are written or used to build the grants. The basic role is
     * handled with a null password, which skips the RMI locator update and the test.
     */
    public void configure() throws Exception {
        getCurrentConnectionParameters();
        printServerConnectionParameters();
        getNewServerConnectionParameters();
        fixJccServerConfig();
        fixSQLs(parameters.jccOwnerLogin, parameters.jccOwnerPassword);
        if (getJccBasicRole()) {
            fixSQLs(parameters.basicJccRole, null);
        }
    }

    /**
     * Entering ! returns false; for example, a role name of JCC_BASIC_ROLE returns true and the
     * role's grants are then handled by fixSQLs.
     */
    private boolean getJccBasicRole() throws IOException {
        msg("Please, enter the name of the \"basic JCC role\", (" +
                parameters.basicJccRole.getDefaultValue() +
                " by default)." +
                "Give !, there is no such role or you want to skip adjusting the role's privileges.");
                userIO.queryParameterValue(parameters.basicJccRole);
          return !parameters.basicJccRole.getUserInput().equals("!");
    }

    private void fixJccServerConfig() throws IOException {

        // Each parameter's name is used as the property key and its user input as the value; store
        // then writes all six at once.
        JccConfig jccConfig = JccConfig.getInstance();

        for (ConfigurationParameter p : connectionConfiguration) {
            String name = p.getName();
            String value = p.getUserInput();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Setting '" + name + "' to '" + value + "'");
            }
            jccConfig.setProperty(name, value);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("storing new values to " + jccConfig.getServerConfigFileName());
        }
        jccConfig.store();
    }

    /**
     * Asks for the login or role name, builds the Java permission grants for it from the newly
     * entered JChem host and port, and prints them. The DBA credentials are asked for only if the
     * user confirms, and the DBA connection is closed even when a grant fails.
     */
    private void fixSQLs(ConfigurationParameter user, ConfigurationParameter password) throws Exception {
        userIO.queryParameterValue(user);
        List<String> javaPermGrantStmts = InstallUtil.getJavaPermGrantStmts(
                user.getUserInput(),
                parameters.jchemServerHost.getUserInput(),
                parameters.jchemServerPort.getUserInput());
        msg("The following SQLs need to be executed (as DBA):");
        JccConfigUtilCmdLine.printSqlList(userIO, javaPermGrantStmts, true);
        if (userIO.promptForYesNo(confirmGoAhead)) {
            userIO.queryParameterValue(parameters.dbaLogin);
            userIO.queryParameterValue(parameters.dbaPassword);
            Schema dba = createDBASchema();
            try {
                dba.executeSqls(javaPermGrantStmts);
            } finally {
                dba.disconnect();
            }
        }
        // Only the owner call passes a password, so only the owner gets the RMI locator update and
        // the optional test.
        if (password != null) {
            String updateRMILocatorStmt = getRmiLocatorStmt();
            if (executeSqlAsJccOwnerMaybe(updateRMILocatorStmt)) {
                if (prepareTest()) {
                    doTest();
                } else {
                    msg("Skipping test");
                }
            }
        }

    }

    /**
     * Returns true only when the update was actually run and committed, and that result decides
     * whether a test is offered; the owner password is asked for only after confirmation.
     */
    private boolean executeSqlAsJccOwnerMaybe(String updateRMILocatorStmt) throws IOException, SQLException {
        msg("The following SQLs need to be executed as " + parameters.jccOwnerLogin.getUserInput() + ":");
        msg(updateRMILocatorStmt);
        userIO.queryParameterValue(confirmGoAhead);
        if (confirmGoAhead.isConfirmed()) {
            userIO.queryParameterValue(parameters.jccOwnerPassword);
            Schema s = createJccOwnerSchema();
            try {
                s.executeSql(updateRMILocatorStmt);
                s.getConnection().commit();
            } finally {
                s.disconnect();
            }
            return true;
        }
        return false;
    }

    /**
     * Composes an Sql the user should execute in order to tell the index user
     * the RMI locator (connection) parameters of the JCC server.
     */
    private String getRmiLocatorStmt() {
        // The locator is inserted as a quoted literal into the row whose key is rmi.server.1.
        return "UPDATE JC_IDX_PROPERTY SET prop_value = '" +
                parameters.getRmiLocator().toString() +
                "' where prop_name = 'rmi.server.1'";
    }

    /**
     * Asks for the owner password again through queryPassword, and entering ! returns false, which
     * skips the test.
     */
    private boolean prepareTest() throws IOException {
        msg("Please, enter the JCC owner password, so the new configuration can be tested." +
                "Give ! as the password, if you want to skip testing");
        userIO.queryPassword(parameters.jccOwnerPassword);
        return !parameters.jccOwnerPassword.getUserInput().equals("!");
    }

    /**
     * Starts an embedded JChem server before connecting, and shuts it down in the outer finally
     * even if connecting or the query fails. The test passes only when the first column of the
     * first row contains JChem; otherwise it throws InstallationException with status UNKNOWN.
     */
    private void doTest() throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException, InstallationException {
        String testSQL = "select jchem_core_pkg.getenvironment from dual";
        EmbeddedJccServer server = new EmbeddedJccServer();
        server.start();
        try {
            Schema s = createJccOwnerSchema();
            try {
                // quotes in the password are doubled to keep the SQL literal intact
                s.executeSql("call jchem_core_pkg.use_password('" + s.getPassword().replace("'", "''") + "')");
                try (Statement stmt = s.getConnection().createStatement();
                     ResultSet rs = stmt.executeQuery(testSQL)) {
                    rs.next();
                    if (!rs.getString(1).contains("JChem")) {
                        throw new InstallationException(InstallationStatus.UNKNOWN);
                    }
                    msg("TEST OK!");
                }
            } finally {
                s.disconnect();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The DBA and owner factories differ only in the login and password pair and in the boolean
     * passed to InstallUtil.createSchema.
     */
    private Schema createDBASchema() {
        return InstallUtil.createSchema(parameters, parameters.dbaLogin, parameters.dbaPassword, true);
    }

    private Schema createJccOwnerSchema() {
        return InstallUtil.createSchema(parameters, parameters.jccOwnerLogin, parameters.jccOwnerPassword, false);
    }

    private void getNewServerConnectionParameters() throws IOException {

        userIO.displayMessage(UserIO.MessageType.INFO,
                "Please, specify the new server connection configuration:");
        for (ConfigurationParameter p : connectionConfiguration) {
            userIO.queryParameterValue(p);
        }
    }

    private void printServerConnectionParameters() {
        userIO.displayMessage(UserIO.MessageType.INFO,
                "Current server connection configuration:");
        for (ConfigurationParameter p : connectionConfiguration) {
            printParam(p);
        }
    }

    /**
     * Shows the parameter's prompt text followed by its current user input.
     */
    private void printParam(ConfigurationParameter p) {
        userIO.displayMessage(UserIO.MessageType.INFO,
                p.getPromptMessage() + ": " + p.getUserInput());
    }


    private void getCurrentConnectionParameters() throws Exception {
        // Loads user input for the shared parameters from the file named by JccConfig, so the
        // current values shown next reflect that file.
        parameters.loadUiFromFiles(JccConfig.getPropsFileName());
    }

    /**
     * These helpers go through getUserIO, so a subclass that overrides it also redirects every
     * message.
     */
    protected void warn(String w) {
        getUserIO().displayMessage(UserIO.MessageType.WARNING, w);
    }

    protected void err(String w) {
        getUserIO().displayMessage(UserIO.MessageType.ERROR, w);
    }

    protected void msg(String w) {
        getUserIO().displayMessage(UserIO.MessageType.INFO, w);
    }

    protected UserIO getUserIO() {
        return userIO;
    }
}
