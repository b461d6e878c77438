package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.PlSqlLoader;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs BeldeTia JChem Cartridge into Oracle DB, using the JCartOwner login for connecting
 * to the JCart Oracle DB schema, and for installing into it.
 */
public class Installer {
    public static final Logger logger = Logger.getLogger(Installer.class.getName());

    public static final String HACKED_JCHEM_CART_SQL_FILE = "jchem_cart.sql_i";

    private static final String VERSION_STR = "-[0-9][0-9]\\.[0-9]+\\.[0-9]+.jar";
    private static final String JAR_PATH = "lib" + File.separator;

    private static final String[] JCART_SOURCES = new String[]{
            "jchem-cartridge-oraresident", "jchem-cartridge-shared", "jchem-cachereg-common",
            "jchem-persist-common"
    };

    /**
     * These are the PL/SQL script names, in the following order, which will be used in the installation
     */
    public static final String[] OTHER_PLSQL_SCRIPTS = new String[]{"jchem_util.sql", "jchem_opti.sql",
            "idx_analyse.sql", "privman.sql", "jchem_calibration.sql"};

    /**
     * These are the tasks that the Installer considers that a DBA has to do after the
     * installation.
     */
    protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();

    /**
     * Specification of installation options and parameters.
     */
    protected InstallParameters ip;

    protected Schema dbaSchema;
    /**
     * The Oracle SCHEMA into which we are installing,
     * corresponding to an Oracle USER having sufficient privileges
     * to access the database with it.
     */
    public Schema jcartOwnerSchema;

    public Installer(InstallParameters ip) {
        this.ip = ip;
        // A DBA schema exists only when a DBA login was given and it is not "!". Without it,
        // hasDba() is false, so DBA-only steps are skipped or rejected.
        if (ip.dbaLogin.hasUserInput() && !ip.dbaLogin.getUserInput().equals("!")) {
            dbaSchema = InstallUtil.createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        }
        jcartOwnerSchema = InstallUtil.createSchema(ip, ip.jccOwnerLogin, ip.jccOwnerPassword, false);
    }

    public void install() throws Exception {
        if (hasDba()) {
            dbaSchema.connect();
        }
        // Steps run in order. The schema is prepared first, then the server is checked, and only
        // then are objects loaded. The owner connection is closed in the inner finally and the DBA
        // connection in the outer one, so both close even when a step throws.
        try {
            makeSureHaveEmptyInstallationSchema();
            makeSureHaveJccBasicRole();

            patientlyCheckJChemServer();
            try {
                installIntoSchema();
                registerRmiLocator();

                registerCacheId();
                test();
                // grant inherit priv to user that can be revoked in finally block for safety
                grantInheritDBAPrivilegesMaybe();
                // The revoke sits in finally so that a failed synonym call never leaves the owner
                // holding INHERIT ANY PRIVILEGES.
                try {
                    createPublicSynonyms();
                } finally {
                    revokeInheritDBAPrivilegesMaybe();
                }
                grantBasicJccPrivilegesByJCartOwner(ip.basicJccRole.getUserInput());
                createLicenseDir();

            } finally {
                jcartOwnerSchema.disconnect();
            }
        } finally {
            if (hasDba()) {
                dbaSchema.disconnect();
            }
        }
    }

    private void createLicenseDir() throws Exception {
        // The path is relative to the working directory. Failure is only logged and does not abort
        // the install.
        String licenseDir = "licenses";
        if (licenseDir != null) {
            File f = new File(licenseDir);
            if (!f.exists()) {
                try {
                    f.mkdirs();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "license directory could not be created to " + licenseDir + ": "
                                + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Ensures that the schema into which we are installing has been set up properly.
     * This procedure is "patient" in the sense that it accepts an incorrect status
     * of the Oracle USER/SCHEMA into which we are installing, IF it can be fixed,
     * either by user confirmation, or by having the proper privileges to bring the
     * schema into a proper state.
     */
    private void makeSureHaveEmptyInstallationSchema() throws
            SQLException, InstallationException, IOException {
        // There are four outcomes. A new schema is created, which needs a DBA. A non-empty schema
        // is dropped and recreated, which needs a DBA and confirmation. A non-empty schema is
        // emptied in place when there is no DBA but confirmation was given. Otherwise an
        // ILLEGAL_PARAM_COMBO error is thrown. The owner connection is always closed on exit, and
        // loadPlSql reconnects it later.
        boolean jccOwnerSchemaEmpty;
        try {
            if (ip.createJccOwnerSchema) {
                setupConnectJCartOwnerSchema();
            } else {
                jccOwnerSchemaEmpty = jcartOwnerSchema.isEmpty();
                if (!jccOwnerSchemaEmpty) {
                    // Oracle refuses to drop a user that still has an open session, so the owner
                    // connection must be closed before the DBA drops it.
                    jcartOwnerSchema.disconnect();
                    if (hasDba()) {
                        if (ip.dropRecreateJccOwnerSchema.isConfirmed()) {
                            dbaSchema.executeSql("drop user " + jcartOwnerSchema.getUsername() + " cascade");
                            setupConnectJCartOwnerSchema();
                        } else {
                            throw new InstallationException(
                                    "Non-empty installation schema should be dropped and recreated, when DBA privileges are available",
                                    InstallationStatus.ILLEGAL_PARAM_COMBO);
                        }
                    } else {
                        if (ip.makeTheJccOwnerSchemaEmpty.isConfirmed()) {
                            jcartOwnerSchema.makeEmpty();
                        } else {
                            throw new InstallationException(
                                    "Non-empty installation schema should be emptied, when DBA privileges are not available",
                                    InstallationStatus.ILLEGAL_PARAM_COMBO);
                        }
                    }
                }
            }
        } finally {
            jcartOwnerSchema.disconnect();
        }
    }

    private void makeSureHaveJccBasicRole() throws SQLException {
        // A drop and recreate of the owner also drops an existing basic role. createJccBasicRole
        // is then forced to true so that the next block recreates the role.
        if (hasDba() && ip.dropRecreateJccOwnerSchema.isConfirmed() && ip.basicJccRoleExists()) {
            // still connected as DBA
            dbaSchema.executeSql("drop role " + ip.basicJccRole.getUserInput());
            ip.createJccBasicRole = true;
        }
        if (hasDba() && ip.createJccBasicRole && ip.basicJccRole.getUserInput() != null) {
            // still connected as DBA
            for (String sql : ip.stmtsToSetupBasicJccRoleAsDba()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(sql);
                }
                dbaSchema.executeSql(sql);
            }
            // The role statements run on the DBA connection and are committed here, before the
            // owner uses the role later.
            dbaSchema.getConnection().commit();
        }
    }

    private void installIntoSchema() throws Exception {
        loadJCartJar();
        loadCorePlSql(jcartOwnerSchema);
        loadOtherPlSql(jcartOwnerSchema);
        jcartOwnerSchema.buildFromDatabase();
        jcartOwnerSchema.verifyBasedOn(jcartOwnerSchema);
        jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
    }


    private void patientlyCheckJChemServer() throws Exception {
        int maxTryCount = 3;
        long sleepTime = 1000; //msec

        Exception checkFailed = null;
        int count = 0;
        // At most three tries, one second apart. Only NoSuchObjectException and NotBoundException
        // are retried, and the last one is rethrown. Any other failure, including a non-numeric
        // port, propagates at once.
        while (count < maxTryCount) {
            try {
                InstallUtil.checkJChemServer(new RmiServerDesc(ip.jchemServerHost.getUserInput(),
                        Integer.parseInt(ip.jchemServerPort.getUserInput())));
                checkFailed = null;
                break;
            } catch (NoSuchObjectException | NotBoundException nsoe) {
                checkFailed = nsoe;
                Thread.sleep(sleepTime);
                count += 1;
            }
        }
        if (checkFailed != null) {
            throw checkFailed;
        }
    }

    /**
     * Loads PL/SQL scripts into the Oracle database, for making the stored procedures available
     * that will be used by the Oracle Resident JChem Cartridge.
     *
     * @param schema
     */
    protected void loadCorePlSql(Schema schema) throws Exception {
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        /* Rewriting script jchem_cart.sql for the given JChem Cartridge user */
        File jchemCartFile = new File(cartHomeDir, InstallUtil.JCART_SQL_FILE_NAME);
        File hackedFile = new File(cartHomeDir, HACKED_JCHEM_CART_SQL_FILE);
        // The core script is rewritten for the upper-cased owner name into jchem_cart.sql_i next
        // to the original, and that copy is what gets loaded. The cartridge directory must
        // therefore be writable.
        ChUrl.prepareSqlScript(jcartOwnerSchema.getUsername().toUpperCase(),
                jchemCartFile, hackedFile);
        loadPlSql(schema, hackedFile.getCanonicalPath());
    }

    /**
     * Loads additional PL/SQL scripts into the Oracle database, that are considered
     * optional, but are installed by default.
     *
     * @param schema
     * @throws Exception
     */
    protected void loadOtherPlSql(Schema schema) throws Exception {
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        // Scripts load in array order.
        for (String scriptName : OTHER_PLSQL_SCRIPTS) {
            String scriptPath = cartHomeDir.getCanonicalPath() + File.separator +
                    scriptName;
            loadPlSql(schema, scriptPath);
        }
    }

    /**
     * Loads an SQL file containing PL/SQL code using JChem's PL/SQL loader.
     *
     * @param schema
     * @param plSqlFile
     * @throws Exception
     */
    private void loadPlSql(Schema schema, String plSqlFile) throws Exception {
        // Connect before every script, because the owner connection was closed after the schema
        // check.
        schema.connect();
        loadPlSqlWithInternalLoader(schema, plSqlFile);
    }

    private void loadPlSqlWithInternalLoader(Schema schema, String plSqlFile) throws Exception {
        PlSqlLoader loader = new PlSqlLoader(schema.getConnection());
        loader.load(plSqlFile);
    }

    /**
     * Loads the JChem Cartridge Jar files into Oracle.
     */
    private void loadJCartJar() throws IOException, InterruptedException, SQLException {
        loadJCartIntoOracle(jcartOwnerSchema);
    }


    /**
     * Loads jchem and associated jar files found in the lib directory by their
     * short names (without version and file suffix).
     * <p/>
     * An IllegalArgumentException is thrown if any of the jar files is not found or is ambiguous
     */
    protected void loadJCartIntoOracle(Schema jcartOwnerSchema) throws IOException, InterruptedException, SQLException {
        for (String source : JCART_SOURCES) {
            String jarDir = ip.jchemHome + File.separator + JAR_PATH;

            // Each jar must match the short name plus "-NN.N.N" and a jar suffix. For example,
            // jchem-cartridge-shared-21.3.0.jar matches. The dot before "jar" is an unescaped
            // regex dot, so it matches any character.
            FilenameFilter fileFilter = (dir, fileName) -> {
                        return fileName.matches(source + VERSION_STR);
                    };
            File dir = new File(jarDir);
            String[] jarFiles = dir.list(fileFilter);
            // File.list returns null when lib is missing or unreadable. Exactly one match is
            // required, so two versions left side by side also stop the install.
            if (jarFiles == null || jarFiles.length == 0) {
                throw new IllegalArgumentException("JOC source not found: " + source);
            } else if (jarFiles.length > 1) {
                throw new IllegalArgumentException("Ambiguous JOC source: " + source);
            }
            InstallUtil.loadJarFileIntoOracle(jarDir + jarFiles[0],
                    jcartOwnerSchema, ip.useLoadjava());
        }
    }

    private void registerRmiLocator() throws SQLException {
        String rmiLocator = ip.jchemServerHost.getUserInput() + ":" +
                ip.jchemServerPort.getUserInput();
        String sql =
                "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', \'"
                        + rmiLocator.replace("'", "''") + "\')";
        jcartOwnerSchema.executeSql(sql);
    }

    /**
     * Registers the specified structure cache id for the JChem Cartridge owner.
     */
    protected void registerCacheId() throws Exception {
        CacheIdManagement cim = new CacheIdManagement();
        cim.registerCacheIdForJcc(jcartOwnerSchema.getConnection(), ip.jccOwnerLogin.getUserInput(), ip.structureCacheId.getUserInput(), null);
    }


    /**
     * @return True iff the installer has a DBA schema to work with
     */
    protected boolean hasDba() {
        return this.dbaSchema != null;
    }

    /**
     * Sets up the Oracle USER/SCHEMA for installing JCart Server into it.
     *
     * @throws SQLException
     */
    private void setupConnectJCartOwnerSchema() throws SQLException, InstallationException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Setting up schema " + jcartOwnerSchema.getUsername());
        }
        if (hasDba()) {
            dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema());
            jcartOwnerSchema.connect();
        } else {
            throw new InstallationException("DBA privileges are required to create JCC installation schema",
                    InstallationStatus.ILLEGAL_PARAM_COMBO);
        }
    }


    private List<String> getStmtsToSetupJCartOwnerSchema() throws SQLException {
        return getStmtsToSetupJCartOwnerSchema(jcartOwnerSchema, true);
    }

    /**
     * @param isGrantJavaPerms Whether to grant java permissions also
     * @return queries to set up user
     */
    protected List<String> getStmtsToSetupJCartOwnerSchema(Schema jcartOwnerSchema,
                                                           boolean isGrantJavaPerms) {
        List<String> sqlList = new ArrayList<String>();
        // The password is written as a quoted identifier, so its case and special characters are
        // kept.
        sqlList.add("create user " + jcartOwnerSchema.getUsername() + " identified by "
                + "\"" + jcartOwnerSchema.getPassword() + "\"");
        String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
        for (int ix = 0; ix < privs.length; ix++) {
            String priv = privs[ix];
            sqlList.add("grant " + priv + " to " + InstallUtil.trimSYSLogin(jcartOwnerSchema.getUsername()));
        }
        if (isGrantJavaPerms) {
            sqlList.addAll(InstallUtil.getJavaPermGrantStmts(jcartOwnerSchema.getUsername(),
                    ip.jchemServerHost.getUserInput(), ip.jchemServerPort.getUserInput()));
        }

        return sqlList;
    }

    void grantInheritDBAPrivilegesMaybe() throws SQLException {
        if (hasDba() && ip.inheritingDBAPrivilegesRequiredForUpgrade()) {
            // still connected as DBA
            dbaSchema.executeSql("GRANT INHERIT ANY PRIVILEGES TO " + ip.jccOwnerLogin.getUserInput());
        }
    }

    void revokeInheritDBAPrivilegesMaybe() throws SQLException {
        if (hasDba() && ip.inheritingDBAPrivilegesRequiredForUpgrade()) {
            // still connected as DBA
            dbaSchema.executeSql("REVOKE INHERIT ANY PRIVILEGES FROM " + ip.jccOwnerLogin.getUserInput());
        }
    }


    private void test() throws SQLException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Testing with user " + jcartOwnerSchema.getUsername() + "...");
        }
        ArrayList<String> l = new ArrayList<String>();
        jcartOwnerSchema.executeSql("call DBMS_JAVA.SET_OUTPUT(32787)");
        jcartOwnerSchema.executeSql("call jchem_core_pkg.use_password('" +
                String.valueOf(jcartOwnerSchema.getPassword()).replace("'", "''") + "')");

        String sql = "select jchem_core_pkg.getenvironment from dual";
        try (
                Statement stmt = jcartOwnerSchema.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql);) {
            while (rs.next()) {
                l.add(rs.getString(1));
            }
        }

        String pname = "JChem version: ";
        // At least one row is expected. Only the first value is scanned for a "JChem version: "
        // line, and it must equal VersionInfo.getVersion() exactly after trimming.
        String e = l.get(0);
        StringTokenizer tokzer = new StringTokenizer(e, "\n");
        while (tokzer.hasMoreTokens()) {
            String tok = tokzer.nextToken();
            if (tok.startsWith(pname)) {
                String pvalue = tok.substring(pname.length()).trim();
                if (!pvalue.equals(VersionInfo.getVersion())) {
                    throw new RuntimeException("Version mismatch: " + sql +
                            " returned '" + pvalue + "'; expected '" + VersionInfo.getVersion()
                            + "'");
                }
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Test OK!");
                }
                return;
            }
        }
        // Reached only when no line carries the version prefix.
        throw new RuntimeException(sql + " returned no JChem version info");
    }


    /**
     * SQL statements for creating public synonyms for the objects of the specified
     * JChem Cartridge owner
     *
     * @param jcartOwnerName
     * @return
     */
    public static List<String> getPublicSynonymsList(String jcartOwnerName) {
        String dropSql = "call " + jcartOwnerName +
                ".privman_pkg.drop_public_syns_for_jcobjs('" + jcartOwnerName + "')";
        String createSql = "call " + jcartOwnerName +
                ".privman_pkg.public_syns_for_jcobjs('" + jcartOwnerName + "')";
        List<String> sqls = new ArrayList<String>();
        // The drop must run before the create. createPublicSynonyms also relies on index 0 being
        // the drop and index 1 the create when it builds the manual instructions.
        sqls.add(dropSql);
        sqls.add(createSql);
        return sqls;
    }

    protected void createPublicSynonyms()
            throws SQLException {
        List<String> publicSynonymsSql = getPublicSynonymsList(jcartOwnerSchema.getUsername());

        // Synonyms are created only with a DBA and explicit confirmation. Otherwise the same
        // statements are queued in tasksLeftForUser for the DBA to run.
        if (hasDba() && ip.createPublicSynonyms.isConfirmed()) {
            for (String sql : publicSynonymsSql) {
                // still connected as DBA
                dbaSchema.executeSql(sql);
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Skipping synonym creation [" + hasDba() + ", " + ip.createPublicSynonyms.isConfirmed() + "]...");
            }
            StringBuilder msg = new StringBuilder("You must manually create public " +
                    "synonyms for the JChem Cartridge objects. ");

            for (int i = 0; i < publicSynonymsSql.size(); i++) {
                String sql = publicSynonymsSql.get(i);
                switch (i) {
                    case 0:
                        msg.append("You have to first drop the existing public synonyms:\n\n\t").
                                append(sql);
                        break;
                    case 1:
                        msg.append("\n\n; then create new ones:\n\n\t").
                                append(sql);
                        break;
                    default:
                        msg.append("\n\n; then execute:\n\n\t").
                                append(sql);
                        break;
                }
            }
            tasksLeftForUser.add(msg.toString());
        }
    }

    public void installJChemServerAsService() {
    }

    public void grantBasicJccPrivilegesByJCartOwner(String target) throws Exception {
        // A null role name skips the grants instead of failing.
        if (target == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Skipping granting basic privileges to 'null'");
            }
        } else {
            jcartOwnerSchema.executeSqls(ip.stmtsToConfigureBasicJccRoleAsJccOwner(target));
        }
    }

}
