package beldetia.jchem.cartridge.config.params;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.util.JChemServerProperties;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;
import beldetia.jchem.cartridge.util.connection.ConnectionString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parameters of installing JChem Cartridge: the Oracle connection, the DBA and the cartridge owner
 * (JCC owner) logins, the basic JCC role, the JChem Server and its Windows service. Each parameter is named by
 * the key under which it is kept in the cartridge configuration (<code>conf/jcart.properties</code>); its
 * prompt, description, allowed values and default come from the resource <code>install-parameters.xml</code>
 * (see {@link ConfigurationParameter#loadFromResource(String)}).
 */
public class InstallParameters {

    private static final Logger logger = Logger.getLogger(InstallParameters.class.getName());

    /**
     * The system privileges the JCC owner (and the staging schema of an upgrade) needs.
     */
    public static final String[] JCHEM_OWNER_PRIVILEGES = {
        "CREATE SESSION", "CREATE TABLE", "CREATE VIEW", "CREATE SEQUENCE", "CREATE PROCEDURE",
        "CREATE TRIGGER", "CREATE TYPE", "CREATE OPERATOR", "CREATE INDEXTYPE", "CREATE SYNONYM",
        "UNLIMITED TABLESPACE"
    };

    public ConfigurationParameter oracleConnectionType = new ConfigurationParameter("oracle.server.connectiontype");

    public ConfigurationParameter oracleHost = new ConfigurationParameter("oracle.server.host");

    public ConfigurationParameter oracleListenerPort = new ConfigurationParameter("oracle.server.port");

    /** The SID or service name, or the JDBC URL with connection type URL. */
    public ConfigurationParameter oracleInstanceName = new ConfigurationParameter("oracle.server.instance");

    /** A DBA login, "!" or nothing if there is none. */
    public ConfigurationParameter dbaLogin = new ConfigurationParameter("dba.login");

    public ConfigurationParameter dbaPassword = new ConfigurationParameter("dba.password");

    public ConfigurationParameter jccOwnerLogin = new ConfigurationParameter("jcc.owner.login");

    public ConfigurationParameter jccOwnerPassword = new ConfigurationParameter("jcc.owner.password");

    /** The role holding the basic privileges of cartridge users. */
    public ConfigurationParameter basicJccRole = new ConfigurationParameter("jcc.basic.role");

    public ConfigurationParameter jchemServerHost = new ConfigurationParameter("jchem.server.host");

    public ConfigurationParameter jchemServerPort = new ConfigurationParameter("jchem.server.port");

    public ConfigurationParameter jchemServerMaxmem = new ConfigurationParameter("jcserver.maxmem");

    public ConfigurationParameter structureCacheId = new ConfigurationParameter("structure.cache.id");

    public ConfigurationParameter xclasspath = new ConfigurationParameter("xclasspath");

    public ConfigurationParameter createPublicSynonyms = new ConfigurationParameter("create.public.synonyms");

    public ConfigurationParameter dropRecreateJccOwnerSchema =
            new ConfigurationParameter("drop.recreate.jcc.owner.schema");

    public ConfigurationParameter makeTheJccOwnerSchemaEmpty =
            new ConfigurationParameter("make.the.jcc.owner.schema.empty");

    public ConfigurationParameter serviceName = new ConfigurationParameter("jchem.server.service.name");

    public ConfigurationParameter serviceDisplayName =
            new ConfigurationParameter("jchem.server.service.display.name");

    /** The Oracle version as {major, minor}, null if not known yet. */
    public int[] databaseVersion;

    public boolean skipPrivilegeChecks;

    /** Whether the JCC owner schema is to be created (by the DBA). */
    public boolean createJccOwnerSchema;

    /** Whether the basic JCC role is to be created (by the DBA). */
    public boolean createJccBasicRole;

    /** The JChem home: the beldetia.jchem.home system property, or the parent of the working directory. */
    public String jchemHome = System.getProperty("beldetia.jchem.home",
            new File(System.getProperty("user.dir")).getAbsoluteFile().getParent());

    private Properties configFromFiles = new Properties();

    public InstallParameters() throws IOException {
        initParameters("install-parameters.xml");
    }

    /**
     * Gives the parameters of this object the definitions of the same name in a resource.
     */
    protected void initParameters(String resourceName) throws IOException {
        Map<String, ConfigurationParameter> definitions = ConfigurationParameter.loadFromResource(resourceName);
        for (ConfigurationParameter p : getParameters()) {
            ConfigurationParameter definition = definitions.get(p.getName());
            if (definition != null) {
                definition.copyTo(p);
            }
        }
    }

    /** The ConfigurationParameter fields of this object that are set. */
    private List<ConfigurationParameter> getParameters() {
        List<ConfigurationParameter> params = new ArrayList<>();
        for (Field f : getClass().getFields()) {
            if (f.getType() == ConfigurationParameter.class) {
                try {
                    if (f.get(this) != null) {
                        params.add((ConfigurationParameter) f.get(this));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return params;
    }

    /**
     * @param version "&lt;major&gt;.&lt;minor&gt;", e.g. "19.3"
     * @return {major, minor}
     * @throws IllegalArgumentException if the version is not of that form
     */
    public static int[] parseDbVersion(String version) {
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Oracle version expected as <major>.<minor>: " + version);
        }
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    /**
     * @return the cartridge configuration file of a cartridge directory
     */
    public static File jccPropFileInJccHome(File jccHome) throws IOException {
        return new File(new File(jccHome, "conf"), "jcart.properties").getCanonicalFile();
    }

    /**
     * Takes the user inputs of the parameters from a cartridge configuration file (with connection type URL,
     * the instance is the url setting).
     */
    public void loadUiFromFiles(String fileName) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        configFromFiles = props;
        for (ConfigurationParameter p : getParameters()) {
            if (props.getProperty(p.getName()) != null) {
                p.setUserInput(props.getProperty(p.getName()));
            }
        }
        if (!oracleInstanceName.hasUserInput() && ConnectionString.getConnectionType(
                oracleConnectionType.getUserInput()).saveUrl()) {
            oracleInstanceName.setUserInput(props.getProperty("url"));
        }
    }

    /**
     * @return the configuration last read by {@link #loadUiFromFiles(String)} (empty before)
     */
    public Properties getConfigFromFiles() {
        return configFromFiles;
    }

    /**
     * Writes the parameters to be saved into the cartridge configuration file, keeping its other settings;
     * with connection type URL the instance is also written as the url setting, with other types that is removed.
     */
    public void store() throws IOException {
        JChemServerProperties config = new JChemServerProperties(JccConfig.getPropsFileName());
        config.load();
        for (ConfigurationParameter p : getParameters()) {
            if (p.isValueToBeSaved() && p.getUserInput() != null) {
                config.setProperty(p.getName(), p.getUserInput());
            }
        }
        if (oracleConnectionType.hasUserInput()) {
            if (ConnectionString.getConnectionType(oracleConnectionType.getUserInput()).saveUrl()) {
                config.setProperty("url", oracleInstanceName.getUserInput());
            } else {
                config.remove("url");
            }
        }
        config.store();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Parameters stored in " + config.getServerConfigFileName());
        }
    }

    public void logConnectionParameters() {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Oracle connection: type=" + oracleConnectionType.getUserInput()
                    + ", host=" + oracleHost.getUserInput() + ", port=" + oracleListenerPort.getUserInput()
                    + ", instance=" + oracleInstanceName.getUserInput());
        }
    }

    /**
     * Connects to Oracle with the connection parameters; the connection does not commit automatically.
     */
    public Connection createConnection(String login, String password) throws SQLException {
        return ConnectUtil.getConnection(ConnectionString.getConnectionUrl(oracleHost.getUserInput(),
                oracleListenerPort.getUserInput(), oracleInstanceName.getUserInput(),
                oracleConnectionType.getUserInput()), login, password);
    }

    public Connection createConnection(ConfigurationParameter login, ConfigurationParameter password)
            throws SQLException {
        return createConnection(login.getUserInput(), password.getUserInput());
    }

    /**
     * @throws IllegalArgumentException if the login fails, with the SQLException as its cause
     */
    public void checkLogin(ConfigurationParameter login, ConfigurationParameter password) throws SQLException {
        try (Connection conn = createConnection(login, password)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(login.getUserInput() + " logged in");
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Cannot log in as " + login.getUserInput() + ": " + e.getMessage(),
                    e);
        }
    }

    public void checkDbaLogin() throws SQLException {
        checkLogin(dbaLogin, dbaPassword);
    }

    /**
     * Checks the JCC owner's login and, unless skipped, its privileges.
     *
     * @throws IllegalArgumentException if the login fails or privileges are missing
     */
    public void checkJCartOwnerLogin() throws SQLException {
        logConnectionParameters();
        checkLogin(jccOwnerLogin, jccOwnerPassword);
        if (!skipPrivilegeChecks) {
            Schema s = InstallUtil.createSchema(this, jccOwnerLogin, jccOwnerPassword, false);
            s.connect();
            try {
                InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
            } finally {
                s.disconnect();
            }
        }
    }

    private boolean hasDba() {
        return dbaLogin.hasUserInput();
    }

    private boolean hasDbaWithPrivilege(String privilege) throws SQLException {
        if (!hasDba()) {
            return false;
        }
        Schema dba = InstallUtil.createSchema(this, dbaLogin, dbaPassword, true);
        dba.connect();
        try {
            InstallUtil.checkPrivileges(dba, new String[] {privilege});
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            dba.disconnect();
        }
    }

    public boolean hasDbaWithCreateRolePrivs() throws SQLException {
        return hasDbaWithPrivilege("CREATE ROLE");
    }

    public boolean hasDbaWithCreatePublicSynonymPrivs() throws SQLException {
        return hasDbaWithPrivilege("CREATE PUBLIC SYNONYM");
    }

    /**
     * Whether the basic JCC role exists: among the roles of the database (asked as DBA), or without a DBA
     * login among the roles granted to the JCC owner.
     */
    public boolean basicJccRoleExists() throws SQLException {
        if (!basicJccRole.hasUserInput()) {
            return false;
        }
        String sql = hasDba() ? "select count(*) from dba_roles where role = upper(?)"
                : "select count(*) from user_role_privs where granted_role = upper(?)";
        try (Connection conn = hasDba() ? createConnection(dbaLogin, dbaPassword)
                : createConnection(jccOwnerLogin, jccOwnerPassword);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, basicJccRole.getUserInput());
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * @return the DBA's statements granting the JCC owner its privileges and Java permissions
     */
    public List<String> stmtsToSetupJccOwnerPrivilegesAsDba() {
        String owner = InstallUtil.trimSYSLogin(jccOwnerLogin.getUserInput());
        List<String> sqls = new ArrayList<>();
        for (String priv : JCHEM_OWNER_PRIVILEGES) {
            sqls.add("grant " + priv + " to " + owner);
        }
        sqls.addAll(InstallUtil.getJavaPermGrantStmts(owner, jchemServerHost.getUserInput(),
                jchemServerPort.getUserInput()));
        return sqls;
    }

    /**
     * @return the DBA's statements creating the basic JCC role, with its Java permissions, granted to the JCC
     *     owner with admin option
     */
    public List<String> stmtsToSetupBasicJccRoleAsDba() {
        String role = basicJccRole.getUserInput();
        List<String> sqls = new ArrayList<>();
        sqls.add("create role " + role);
        sqls.addAll(InstallUtil.getJavaPermGrantStmts(role, jchemServerHost.getUserInput(),
                jchemServerPort.getUserInput()));
        sqls.add("grant " + role + " to " + InstallUtil.trimSYSLogin(jccOwnerLogin.getUserInput())
                + " with admin option");
        return sqls;
    }

    /**
     * @param grantee a role or user
     * @return the JCC owner's statements granting the grantee the basic privileges on the cartridge's objects
     */
    public List<String> stmtsToConfigureBasicJccRoleAsJccOwner(String grantee) {
        List<String> sqls = new ArrayList<>();
        sqls.add("call privman_pkg.grants_on_jcobjs('" + jccOwnerLogin.getUserInput().toUpperCase() + "', '"
                + grantee.toUpperCase() + "')");
        return sqls;
    }

    /**
     * Whether granting the JCC owner the DBA's privileges is needed for running its code as the DBA: from
     * Oracle 12.1 on (INHERIT PRIVILEGES), given a DBA login. The Oracle version is asked from the database if
     * not known.
     */
    public boolean inheritingDBAPrivilegesRequiredForUpgrade() throws SQLException {
        if (!hasDba()) {
            return false;
        }
        if (databaseVersion == null) {
            try (Connection conn = createConnection(dbaLogin, dbaPassword)) {
                DatabaseMetaData md = conn.getMetaData();
                databaseVersion = new int[] {md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion()};
            }
        }
        return databaseVersion[0] >= 12;
    }

    /**
     * The jars are loaded through SQL (Schema.loadJar), not by Oracle's loadjava tool.
     */
    public boolean useLoadjava() {
        return false;
    }

    /**
     * Whether the JChem Server host is this machine.
     */
    public boolean isJCServerLocal() throws IOException {
        return InstallUtil.isLocalAddress(jchemServerHost.getUserInput());
    }

    public RmiServerDesc getRmiLocator() {
        return new RmiServerDesc(jchemServerHost.getUserInput(), Integer.parseInt(jchemServerPort.getUserInput()));
    }

    /**
     * Takes the JChem Server host and port from the JCC owner's rmi.server.1 setting, if there is one.
     */
    public void adjustRmiUrlFromDb() throws SQLException {
        String owner = jccOwnerLogin.getUserInput().toUpperCase();
        String locator;
        try (Connection conn = createConnection(jccOwnerLogin, jccOwnerPassword)) {
            locator = new JcMetaDataFunctions(new ClientSideSession(conn, owner)).getMasterProperty(owner,
                    "rmi.server.1");
        }
        if (locator != null && locator.contains(":")) {
            RmiServerDesc desc = new RmiServerDesc(locator);
            jchemServerHost.setUserInput(desc.getHost());
            jchemServerPort.setUserInput(String.valueOf(desc.getPort()));
        }
    }

    /**
     * @throws IllegalArgumentException if the Windows service name is not made of letters, digits, '_', '.'
     *     and '-'
     */
    public void checkServiceName() {
        String name = serviceName.getUserInput();
        if (name == null || !name.matches("[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException("Invalid service name: '" + name
                    + "'. Use letters, digits, '_', '.' and '-' only.");
        }
    }
}
