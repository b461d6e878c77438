/*
 * Command-line tool that builds and prints the SQL scripts a DBA or the JChem Cartridge owner runs
 * to set up a database, chosen by the command word in args[0]. The main method dispatches each
 * command to a method that fills an InstallParameters from the command-line flags, prompts through
 * the shared UserIO only for values still missing, then builds the statement list and prints it.
 * The static builders and printSqlList take their inputs as arguments, so ServerConnectionConfig
 * can reuse them. Two commands print a fixed template without prompting, and two hand control to
 * other configuration classes.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.InstallUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tool for creating some of the SQL statements needed for configuring a database instance
 * for using JChem Cartridge.
 * 
 * It is expected to be used interactively by the user.
 */
public class JccConfigUtilCmdLine {
    
    /**
     * Used only by main, to log any Throwable that ends a command.
     */
    private static final Logger logger = Logger.getLogger(JccConfigUtilCmdLine.class.getName());

    /**
     * Console IO used by every instance method for prompts and printed SQL; the static helpers
     * take a UserIO argument instead.
     */
    private final UserIO userIO;
    
    public JccConfigUtilCmdLine() {
        userIO = new CmdLineUserIO();
    }
    
    /**
     * Unlike the other interactive commands, this one is not passed the command-line arguments, so
     * the staging schema name always comes from the prompt.
     */
    private void listPrivilegesRequiredForStagingSchemaInterActive() throws Exception {
        UpgradeParameters up = new UpgradeParameters();
        up.stagingSchema.setUserInput(null);

        userIO.queryParameterValue(up.stagingSchema);
        printSqlList(listPrivilegesRequiredForStagingSchema(up));
    }
    
    /**
     * Returns privileges required for a staging schema.
     * Grants are for the schema directly.
     * @throws Exception if any.
     */
    public static List<String> listPrivilegesRequiredForStagingSchema(UpgradeParameters up) throws Exception {
        // Builds one grant statement per entry in JCHEM_OWNER_PRIVILEGES, in array order, each
        // naming the staging schema as returned by InstallUtil.trimSYSLogin; an empty privilege
        // array gives an empty list.
        List<String> sqlList = new ArrayList<String>();
        String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
        for (int ix = 0; ix < privs.length; ix++) {
            String priv = privs[ix];
            sqlList.add("grant " + priv + " to " + InstallUtil.trimSYSLogin(up.stagingSchema.getUserInput()));
        }
        return sqlList;
    }
    
    /**
     * Values given with --jcc-owner, --jchem-server-host or --jchem-server-port are kept, and only
     * the missing ones are asked for; the database version is prompted for only when
     * --oracle-version was absent.
     */
    private void printPrivilegesRequiredForJccOwner(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        parseCmdLine(args, iparams);

        ConfigurationParameter params[] = {
                iparams.jccOwnerLogin,
                iparams.jchemServerHost,
                iparams.jchemServerPort
        };
        
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                userIO.queryParameterValue(p);
            }
        }

        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }
        
        // The parameters and version were completed above before the statements are built, so the
        // builder sees either command-line or prompted values.
        List<String> sqlList = iparams.stmtsToSetupJccOwnerPrivilegesAsDba();
        printSqlList(sqlList);
    }

    /**
     * Prints a two-part script: Java permission grants for the target user, to run as DBA, then
     * the role statements for the same user, to run as the JCC owner.
     */
    private void printPrivilegesRequiredForJccUser(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        parseCmdLine(args, iparams);

        // The command word in args[0] is also scanned, but it matches no flag, so only
        // --user-to-configure counts.
        String userToConfigure = parseUserToConfigre(args);
        
        ConfigurationParameter params[] = {
                iparams.jccOwnerLogin,
                iparams.jchemServerHost,
                iparams.jchemServerPort
        };
        
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                userIO.queryParameterValue(p);
            }
        }
        
        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }

        // The user comes from the prompt only when --user-to-configure was not given.
        if (userToConfigure == null) {
            userToConfigure = promptForUserToConfigure(iparams);
        }

        List<String> sqlList = new ArrayList<String>();
        sqlList.add("-- To be executed as DBA:");
        sqlList.addAll(InstallUtil.getJavaPermGrantStmts(userToConfigure, iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput()));
        // The empty line is printed unchanged by printSqlList, so it separates the two sections
        // without a semicolon.
        sqlList.add("");
        sqlList.add("-- To be executed as " + iparams.jccOwnerLogin.getUserInput() + ":");
        sqlList.addAll(iparams.stmtsToConfigureBasicJccRoleAsJccOwner(userToConfigure));
        printSqlList(sqlList);
    }

    /**
     * Asks again whenever the query throws IllegalArgumentException, and returns the input of the
     * first query that completes normally.
     */
    protected String promptForUserToConfigure(InstallParameters iparams) throws IOException {
        ConfigurationParameter jccUser = ConfigurationParameter.create(
                "jcc.user",
                "The Oracle user to be configured for using JChem Cartridge installed in " + iparams.jccOwnerLogin.getUserInput(),
                "The target Oracle user",
                null,
                "zazie");
        while (!jccUser.hasUserInput()) {
            try {
                userIO.queryParameterValue(jccUser);
                return jccUser.getUserInput();
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
        // Reached only if the loop condition finds input present without a query having returned
        // normally.
        throw new RuntimeException("No user to configure");
    }

    /**
     * Same prompting as the owner command, plus the basic role name, which the before-install
     * script uses as the role to create.
     */
    private void listDbaSqlsInterActive(String[] args) throws Exception {
        InstallParameters iparams = new InstallParameters();
        parseCmdLine(args, iparams);

        ConfigurationParameter params[] = {
                iparams.jccOwnerLogin,
                iparams.jchemServerHost,
                iparams.jchemServerPort,
                iparams.basicJccRole
        };
        
        for (ConfigurationParameter p : params) {
            if (!p.hasUserInput()) {
                userIO.queryParameterValue(p);
            }
        }
        
        if (iparams.databaseVersion == null) {
            promptForDbVersion(iparams);
        }

        List<String> dbaSqls = listDbaSqlsBeforeInstall(iparams);
        // The after-install statements are appended to the same list, so one printout covers both
        // phases.
        dbaSqls.addAll(listDbaSqlsAfterInstall(iparams));
        
        // Printed without the cut-line markers; the section headers in the list are comment lines
        // and are shown as they are.
        printSqlList(dbaSqls, false);
    }

    /**
     * The basic role is created, given the Java permissions for the JChem server host and port,
     * and granted to the JCC owner with admin option; the owner's password appears as the literal
     * placeholder <password> for the DBA to replace.
     */
    public static List<String> listDbaSqlsBeforeInstall(InstallParameters iparams) {
        String userToConfigure = iparams.basicJccRole.getUserInput();
        
        List<String> sqlList = new ArrayList<String>();
        sqlList.add("");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("-- Before installation:");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("");
        sqlList.add("-- -------------------------- JChem Owner -----------------------------");
        sqlList.add("create user " + iparams.jccOwnerLogin.getUserInput() + " identified by <password>");
        sqlList.add("--   For simplicity, UNLIMITED TABLESPACE is granted by default, but 100MB should be enough");
        sqlList.add("--   on the tablespace which is made the JChem owner's default tablespace");
        sqlList.addAll(iparams.stmtsToSetupJccOwnerPrivilegesAsDba());
        sqlList.add("");
        sqlList.add("-- -------------- Basic JChem Cartridge user role ---------------------");
        sqlList.add("create role " + userToConfigure);
        sqlList.addAll(InstallUtil.getJavaPermGrantStmts(userToConfigure, iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput()));
        sqlList.add("grant " + userToConfigure + " to " + iparams.jccOwnerLogin.getUserInput() + " with admin option");
        return sqlList;
    }
    
    public static List<String> listDbaSqlsAfterInstall(InstallParameters iparams) {
        List<String> sqlList = new ArrayList<String>();
        sqlList.add("");
        sqlList.add("-- --------------------------------------------------------------------");
        sqlList.add("-- After installation:");
        sqlList.add("-- --------------------------------------------------------------------");
        // The owner login is used both as the schema that owns privman_pkg and as the argument,
        // e.g. owner JCC gives call JCC.privman_pkg.public_syns_for_jcobjs('JCC').
        sqlList.add("call " + iparams.jccOwnerLogin.getUserInput() + ".privman_pkg.public_syns_for_jcobjs('" + iparams.jccOwnerLogin.getUserInput() + "')");
        return sqlList;
    }
    
    /**
     * Each recognised flag must be followed by its value; the loop index is advanced past that
     * value so it is not itself tested as a flag. Unrecognised arguments, including the command
     * word, are skipped, and a repeated flag leaves the last value in place.
     */
    public static void parseCmdLine(String[] args, InstallParameters iparams) {
        for (int ix = 0; ix < args.length; ix++) {
            if (args[ix].equals("--jcc-owner")) {
                ++ix;
                iparams.jccOwnerLogin.setUserInput(args[ix]);
            } else if (args[ix].equals("--jchem-server-host")) {
                ++ix;
                iparams.jchemServerHost.setUserInput(args[ix]);
            } else if (args[ix].equals("--jchem-server-port")) {
                ++ix;
                iparams.jchemServerPort.setUserInput(args[ix]);
            } else if (args[ix].equals("--oracle-version")) {
                ++ix;
                iparams.databaseVersion = InstallParameters.parseDbVersion(args[ix]);
            }
        }
    }
    
    /**
     * Parses the user to configure for using JChem Cartridge.
     * @param args Command line arguments to search the user in
     * @return The configured user. Null if not found.
     */
    public static String parseUserToConfigre(String[] args) {
        // Returns the argument right after the first --user-to-configure, so a later repetition is
        // ignored.
        for (int ix = 0; ix < args.length; ix++) {
            if (args[ix].equals("--user-to-configure")) {
                ++ix;
                return args[ix];
            }
        }
        return null;
    }

    /**
     * Prints a SQL script (list of SQL statements) in a cut-and-paste friendly way via the {@link UserIO}.
     * @param withCutLines Whether to surround the list with lines of dashes instructing the user where to cut the SQL script.
     */
    private void printSqlList(List<String> sqlList, boolean withCutLines) {
        printSqlList(userIO, sqlList, withCutLines);
    }
    
    private void printSqlList(List<String> sqlList) {
        printSqlList(sqlList, true);
    }
    
    /**
     * Every non-empty line that does not start with -- gets a trailing semicolon, while blank
     * lines and SQL comment lines are printed as they are.
     */
    public static void printSqlList(UserIO userIO, List<String> sqlList, boolean withCutLines) {
        userIO.displayMessage(UserIO.MessageType.INFO, "");
        if (withCutLines) {
            userIO.displayMessage(UserIO.MessageType.INFO, "-------------------------- CUT HERE ----------------------------");
        }
        for (String cmd : sqlList) {
            // For example, create role R becomes create role R; while -- Before installation: and
            // the empty string stay unchanged.
            userIO.displayMessage(UserIO.MessageType.INFO, cmd + ((!cmd.isEmpty() && !cmd.startsWith("--")) ? ";" : ""));
        }
        if (withCutLines) {
            userIO.displayMessage(UserIO.MessageType.INFO, "-------------------------- CUT HERE ----------------------------");
        }
        userIO.displayMessage(UserIO.MessageType.INFO, "");
    }

    /**
     * Loops until a version parses; when the query or parseDbVersion throws
     * IllegalArgumentException, the input is cleared so the loop condition asks again.
     */
    private void promptForDbVersion(InstallParameters iparams) throws IOException {
        ConfigurationParameter pDbVer = ConfigurationParameter.create(
                "oracle.version",
                "Target Oracle version specified as <major-version>.<minor-version>",
                "Target Oracle version",
                null,
                "11.2");
        while (!pDbVer.hasUserInput()) {
            try {
                userIO.queryParameterValue(pDbVer);
                iparams.databaseVersion = InstallParameters.parseDbVersion(pDbVer.getUserInput());
                break;
            } catch (IllegalArgumentException ex) {
                // ignore illegal input
                pDbVer.setUserInput(null);
            }
        }
    }
    
    private static void printUsageAndExit() {
        System.err.println();
        System.err.println("Arguments: command [options]");
        System.err.println();
        System.err.println("   where command may be list-sqls-for-jcc-owner-privs, list-sqls-for-jcc-user-privs, list-sqls-for-creating-pub-syns, list-sqls-for-dropping-pub-syns, list-dba-sqls, list-sqls-for-staging-schema, config-index-user, config-server-connection");
        System.err.println();

        // Exits with status 1, so callers never continue past this call.
        System.exit(1);
    }
    
    public static void main(String[] args) {

        try {
            // With no arguments, the usage exit happens before args[0] is read.
            if (args.length == 0) {
                printUsageAndExit();
            }
            
            JccConfigUtilCmdLine cmd = new JccConfigUtilCmdLine();
            
            if (args[0].equals("list-sqls-for-jcc-owner-privs")) {

                cmd.printPrivilegesRequiredForJccOwner(args);
            } else if (args[0].equals("list-sqls-for-jcc-user-privs")) {

                cmd.printPrivilegesRequiredForJccUser(args);
            } else if (args[0].equals("list-sqls-for-creating-pub-syns")) {

                // This and the next command print a template with <jcc-owner-schema> placeholders
                // to standard error, with no prompting.
                System.err.println("call <jcc-owner-schema>.privman_pkg.public_syns_for_jcobjs('<jcc-owner-schema>')");

            } else if (args[0].equals("list-sqls-for-dropping-pub-syns")) {

                System.err.println("call <jcc-owner-schema>.privman_pkg.drop_public_syns_for_jcobjs('<jcc-owner-schema>')");
            } else if (args[0].equals("list-dba-sqls")) {

                cmd.listDbaSqlsInterActive(args);
            } else if (args[0].equals("list-sqls-for-staging-schema")) {                
                
                cmd.listPrivilegesRequiredForStagingSchemaInterActive();
            } else if (args[0].equals("config-index-user")) {
                
                // Delegates the whole command to IndexUserConfig, passing no arguments on.
                IndexUserConfig.main(null);
            } else if (args[0].equals("config-server-connection")) {
                
                // This command gets its own console IO rather than the one held by cmd.
                new ServerConnectionConfig(new CmdLineUserIO()).configure();
            } else {
                printUsageAndExit();
            }
            
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
            }
            System.exit(1);
        }
    }
}
