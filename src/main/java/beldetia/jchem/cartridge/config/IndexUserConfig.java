/*
 * Interactive command-line setup that grants a user access to an existing JChem index. The
 * constructor asks for connection and account values, then connects as the index owner to list its
 * indexes and ask which one to use. main then builds grant statements, grouped in sqlMap by the
 * login that must run them, prints them, and runs them if the user agrees, using each login's
 * password. After that it can run a test search as the new user. idxName must be set before the
 * index grant and the test SQL are built, and the lists must be filled before they are printed or
 * run.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.util.connection.ConnectionString;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Meant to grant access privileges to users of an existing JChem
 * search index.
 */
public class IndexUserConfig {

    private static final Logger logger = Logger.getLogger(IndexUserConfig.class.getName());

    private final UserIO cmdLine = new CmdLineUserIO();

    private final InstallParameters iparams = new InstallParameters();

    /**
     * The parameters are created in instance initializers, which run before the constructor body,
     * so query() can already ask for them.
     */
    private final ConfigurationParameter idxOwner;
    {
        idxOwner = ConfigurationParameter.create(
                "idx.owner",
                "The owner of the index",
                "The owner of the index",
                null, // allowed values
                null // default value
        );
    }

    private final ConfigurationParameter idxOwnerPassword;
    {
        idxOwnerPassword = ConfigurationParameter.create(
                "idx.owner.password",
                true, // hidden?
                "The password of the index owner",
                "The password of the index owner",
                null, // allowed values
                null // default value
        );
    }

    private final ConfigurationParameter idxUser;
    {
        idxUser = ConfigurationParameter.create(
                "idx.user",
                "The user of the index",
                "The user of the index",
                null, // allowed values
                null // default value
        );
    }

    private String idxName;

    /**
     * Keyed by login name; each list keeps its statements in the order they were added.
     */
    private final Map<String, List<String>> sqlMap = new HashMap<String, List<String>>();

    public IndexUserConfig() throws Exception {
        // query must run first because getIdxName connects with the owner credentials it collects.
        this.query();
        this.getIdxName();
    }

    private void query() throws Exception {

        ConfigurationParameter[] params = new ConfigurationParameter[]{
            iparams.oracleConnectionType,
            iparams.oracleHost,
            iparams.oracleListenerPort,
            iparams.oracleInstanceName,
            iparams.jccOwnerLogin,
            iparams.jccOwnerPassword,
            iparams.basicJccRole,
            idxOwner,
            idxOwnerPassword,
            idxUser,};

        for (ConfigurationParameter p : params) {
            // The connection type was answered earlier in the array, so the host and port prompts
            // can be skipped and replaced by an empty string when that type needs neither.
            if (p == iparams.oracleHost && !ConnectionString
                    .getConnectionType(iparams.oracleConnectionType.getUserInput()).askForHost()) {
                iparams.oracleHost.setUserInput("");
            } else if (p == iparams.oracleListenerPort && !ConnectionString
                    .getConnectionType(iparams.oracleConnectionType.getUserInput()).askForPort()) {
                iparams.oracleListenerPort.setUserInput("");
            } else {
                cmdLine.queryParameterValue(p);
            }
        }
    }

    /**
     * Grant direct privileges to the index owner.
     */
    private void grantDirectPrivilegesToIndexOwner() throws IOException,
            NumberFormatException, ClassNotFoundException, SQLException {

        // Queued under the JCC owner login; the entered names go directly into the statement text.
        String sql = "call privman_pkg.grants_on_jcobjs('"
                + iparams.jccOwnerLogin.getUserInput()
                + "', '"
                + idxOwner.getUserInput()
                + "')";

        this.addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
    }

    /**
     * Grant basic_jcc role to the index user.
     */
    private void grantBasicJccRoleToIndexUser() throws SQLException,
            NumberFormatException, ClassNotFoundException {

        String sql = "grant " + iparams.basicJccRole.getUserInput() + " to "
                + this.idxUser.getUserInput();

        this.addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
    }

    /**
     * Grant search, insert, update and/or delete privileges on a JCC index to
     * the index user.
     */
    private void grantIdxPrivilegeToIndexUser() throws SQLException,
            NumberFormatException, ClassNotFoundException, IOException {

        String privFlags = this.getPrivFlags();

        // The package is qualified with the JCC owner schema because this statement runs as the
        // index owner; privFlags adds four 0/1 arguments, for example "1, 0, 0, 1".
        String sql = "call " + iparams.jccOwnerLogin.getUserInput()
                + ".privman_pkg.grants_on_jcidx('" + this.idxUser.getUserInput()
                + "', '"
                + this.idxOwner.getUserInput() + "', '"
                + this.idxName + "', "
                + privFlags + ")";

        this.addToMap(this.idxOwner.getUserInput(), sql);
    }

    private void getIdxName() throws IOException, SQLException,
            NumberFormatException, ClassNotFoundException {

        try (Connection conn = iparams.createConnection(
                this.idxOwner.getUserInput(),
                this.idxOwnerPassword.getUserInput())) {

            List<String> jccIndices = this.getUserJccIndices(conn);

            ConfigurationParameter idxNameParam = ConfigurationParameter.create(
                    "idx.name",
                    "The name of the index",
                    "The name of the index",
                    jccIndices,
                    jccIndices.get(0)); // default value

            this.cmdLine.queryParameterValue(idxNameParam);
            this.idxName = idxNameParam.getUserInput();
        }
    }

    /**
     * Query the index owner's schema and get the names of all JCC search
     * indices.
     */
    private List<String> getUserJccIndices(Connection conn) throws SQLException {

        List<String> l = new ArrayList<>();
        // user_indexes shows only the indexes of the connected user, so this must run on the index
        // owner's connection.
        String sql = "select index_name from user_indexes where ityp_name = 'JC_IDXTYPE'";

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                l.add(rs.getString(1));
            }
        }

        // This exception leaves the constructor, and main then logs it and exits with status 1.
        if (l.isEmpty()) {
            throw new IllegalArgumentException(this.idxOwner.getUserInput()
                    + " has no JChem index");
        }

        return l;
    }

    private String getPrivFlags() throws IOException {

        StringBuilder sb = new StringBuilder();
        String[] privTypes = new String[]{"search", "insert", "update", "delete"};

        // One yes/no prompt per privilege, in the fixed order search, insert, update, delete, each
        // defaulting to no; answering yes only to search gives "1, 0, 0, 0".
        for (String p : privTypes) {
            boolean give = cmdLine.promptForYesNo(ConfigurationParameter.createYesNo(
                    "grant.index.permissions",
                    "Give " + p + " permission to " + this.idxUser.getUserInput() + " on " + this.idxName,
                    false // default value
            ));

            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(give ? "1" : "0");
        }

        return sb.toString();
    }

    private void addToMap(String login, String sql) {
        // The list for a login is created on first use, so a login with no statements has no entry
        // at all.
        List<String> l = sqlMap.get(login);

        if (l == null) {
            l = new ArrayList<>();
            sqlMap.put(login, l);
        }

        l.add(sql);
    }

    private void listSqls() {

        // Logins come in the order JCC owner, then index owner; main queues statements for both
        // before this runs, so each has a list.
        String[] logins = getLoginsToExecuteWith();

        for (int idx = 0; idx < logins.length; ++idx) {
            List<String> sqls = this.sqlMap.get(logins[idx]);
            System.out.println("-- ---- SQLs to execute as " + logins[idx] + ":");

            for (String sql : sqls) {
                System.out.println(sql);
            }
        }
    }

    private boolean executeSqls() throws NumberFormatException,
            ClassNotFoundException, SQLException, IOException {

        ConfigurationParameter wantToExec = ConfigurationParameter.createYesNo(
                "index.user.config.execute.sql",
                "Do you want to execute the SQL statements",
                true // default value
        );

        // Defaults to yes; a no returns false, and main then skips the test.
        if (cmdLine.promptForYesNo(wantToExec)) {
            String[] logins = getLoginsToExecuteWith();
            String[] passwords = getPasswordsToExecuteWith();

            // logins and passwords are index-aligned, so the JCC owner's statements run before the
            // index owner's.
            for (int idx = 0; idx < logins.length; ++idx) {
                executeAs(logins[idx], passwords[idx]);
            }

            return true;
        } else {
            return false;
        }
    }

    private void executeAs(String login, String password) throws NumberFormatException, ClassNotFoundException, SQLException {

        List<String> sqls = this.sqlMap.get(login);

        try (Connection conn = iparams.createConnection(login, password)) {
            // Declared outside the loop so the catch block can log the statement that failed; it
            // is still null if createStatement itself fails.
            String sql = null;

            try (Statement stmt = conn.createStatement()) {
                for (String s : sqls) {
                    sql = s;
                    stmt.execute(sql);
                }
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error while executing `" + sql + "` as "
                            + login);
                }

                // Rethrown after logging so main sees the failure; statements that ran earlier in
                // the list are not undone here.
                throw sqlException;
            }
        }
    }

    private String[] getLoginsToExecuteWith() {

        return new String[]{
            this.iparams.jccOwnerLogin.getUserInput(),
            this.idxOwner.getUserInput()
        };
    }

    private String[] getPasswordsToExecuteWith() {

        return new String[]{
            this.iparams.jccOwnerPassword.getUserInput(),
            this.idxOwnerPassword.getUserInput()
        };
    }

    private boolean test() throws Exception {

        String[] testSqls = this.getTestSqls();

        System.out.println();
        System.out
                .println("The following SQL statements will be used to test the new configuration:");

        for (String sql : testSqls) {
            System.out.println(sql);
        }

        ConfigurationParameter p;

        // Defaults to yes; the index user's password is asked for only when the test will run.
        if (cmdLine.promptForYesNo(ConfigurationParameter.createYesNo(
                "do.index.config.test",
                "Do you want to execute the test? (The password of the newly configured index user will be required.)",
                true))) {
            p = ConfigurationParameter.create(
                    "idxUser.pwd",
                    true, // hidden?
                    "Password of the newly configured index user",
                    "Password of the newly configured index user",
                    null, // allowed values
                    null // default value
            );

            this.cmdLine.queryPassword(p);
            this.execTest(p.getUserInput(), testSqls);
            return true;
        }
        return false;
    }

    private void execTest(String idxUserPassword, String[] testSqls) throws SQLException, NumberFormatException, ClassNotFoundException {
        // Connecting as the index user checks that the new grants work for that account.
        try (Connection conn = iparams.createConnection(
                this.idxUser.getUserInput(),
                idxUserPassword)) {

            // Set jccowner_schema for the connection.
            this.setJccOwnerSchema(conn);

            // First call use_password with the index user's password.
            String pwdSql = testSqls[0];

            // The first test statement has one placeholder, which is bound to the index user's
            // password.
            try (PreparedStatement pstmt = conn.prepareStatement(pwdSql)) {
                pstmt.setString(1, idxUserPassword);
                pstmt.execute();
            }

            // Then execute search.
            try (Statement stmt = conn.createStatement()) {
                // Starts at 1 because element 0 is the password call; each query's rows are read
                // and thrown away, so the test passes when nothing throws.
                for (int ix = 1; ix < testSqls.length; ++ix) {
                    String sql = testSqls[ix];

                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        while (rs.next()) {
                            rs.getInt(1);
                        }
                    }
                }
            }
        }
    }

    private void setJccOwnerSchema(Connection conn) throws SQLException {

        String jccOwner = this.iparams.jccOwnerLogin.getUserInput();

        try (Statement stmt = conn.createStatement()) {
            // Passes the JCC owner login both as the package schema and as the argument.
            String sql = "call " + jccOwner
                    + ".jchem_core_pkg.set_jccowner_schema('" + jccOwner + "')";

            stmt.execute(sql);
        }
    }

    private String[] getTestSqls() throws Exception {

        // Reads the index metadata as the index owner to find the base table and column being
        // searched.
        try (Connection conn = iparams.createConnection(
                this.idxOwner.getUserInput(),
                this.idxOwnerPassword.getUserInput())) {

            String jccOwner = this.iparams.jccOwnerLogin.getUserInput();
            DbSession dbSession = new ClientSideSession(conn, jccOwner);
            // Names are upper-cased to form the qualified name, so owner "owner1" and index "idx1"
            // become "OWNER1.IDX1".
            String idxQName = this.idxOwner.getUserInput().toUpperCase()
                    + "." + this.idxName.toUpperCase();
            JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession, idxQName);

            // Counts base-table rows where jc_compare against a fixed query structure with option
            // string 't:s' returns 1.
            String searchSql = "select count(*) from "
                    + idxDesc.getBaseTableSchema() + "."
                    + idxDesc.getBaseTableName() + " where "
                    + jccOwner + ".jc_compare("
                    + idxDesc.getColName() + ", "
                    + "'CN1CC[C@@]23[C@H]4OC5=C2C(C[C@@H]1[C@@H]3C=C[C@@H]4O)=CC=C5O', 't:s') = 1";

            // The order is fixed: execTest treats element 0 as the password call and the rest as
            // queries.
            return new String[]{
                "call " + jccOwner + ".jchem_core_pkg.use_password(?)",
                searchSql
            };
        }
    }

    public static void main(String[] args) {

        try {
            IndexUserConfig iuc = new IndexUserConfig();

            // Grant permissions.
            iuc.grantDirectPrivilegesToIndexOwner();
            iuc.grantBasicJccRoleToIndexUser();
            iuc.grantIdxPrivilegeToIndexUser();

            // List and execute SQLs to configure index user.
            System.out.println();
            iuc.listSqls();

            if (iuc.executeSqls()) {
                System.out.println();
                System.out.println("Configuration done");

                // Test privileges
                System.out.println();
                if (iuc.test()) {
                    System.out.println();
                    System.out.println("Test successful");
                }
            }
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
            }

            System.exit(1); // indicate failure
        }
    }
}
