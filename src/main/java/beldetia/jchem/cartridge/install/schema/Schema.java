/*
 * Models one Oracle user's schema for installing and upgrading the cartridge. It either reads that
 * user's sequences, PL/SQL sources, operators and index types from the data dictionary, or gathers
 * objects registered through add. createUpgradePlan compares a current model with a new one: each
 * object is asked for create, upgrade or drop steps, and early drops are placed ahead of the
 * dependency-ordered rest. One lazily opened connection, held in conn, serves the dictionary
 * queries, executeSql with its global dry-run switch, jar loading through a temporary table, and
 * helper queries on roles, users and cartridge indexes. verifyBasedOn and getJcIndexes use conn
 * without opening it, so connect or getConnection must already have run.
 */
package beldetia.jchem.cartridge.install.schema;

import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.cartridge.config.JccInstallConfig;
import beldetia.jchem.cartridge.importer.JccImporterOracleSupport;
import beldetia.jchem.cartridge.install.InstallationException;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.install.Installer;
import beldetia.jchem.cartridge.util.connection.ConnectUtil;
import beldetia.jchem.cartridge.util.connection.ConnectionString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public class Schema {

    /**
     * Classpath resource that makeEmpty hands to PlSqlLoader to drop the schema's objects.
     */
    private static final String EMPTY_SCHEMA_SQL_RESRC =
        "beldetia/jchem/cartridge/install/schema/empty-schema.sql";
    
    /**
     * Package-private so the schema classes share it; at FINE every statement passed to executeSql
     * is logged with the username.
     */
    static final Logger logger = Logger.getLogger(Schema.class.getName());

    /**
     * If true, then it is assumed that you have sufficient privileges to do
     * stuff like creating users, which require DBA privileges in Oracle.
     */
    private final boolean isDba;

    private final String username;

    private final String password;

    private final String connectionString;

    /**
     * Identifies the exact JChem Cartridge that was installed using this
     * instance. Null if unknown (i.e. no cartridge owner was specified during
     * installation) or unused (i.e. this instance is part of a retrieved or new
     * schema).
     */
    private String cartOwnerName;

    /**
     * Filled by collectSequences; when this instance is the current schema in a comparison, its
     * entries receive the upgrade or drop steps.
     */
    private final List<Sequence> sequences = new ArrayList<Sequence>();

    private final List<PlSqlProgram> plSqlPrograms =
        new ArrayList<PlSqlProgram>();
    
    /**
     * Retrieved operators or new ones - depends on the instance.
     * Used in operator comparison and other.
     **/
    private final List<PlSqlOperator> operators = new ArrayList<PlSqlOperator>();
    
    private final List<IndexType> indexTypes = new ArrayList<IndexType>();

    /**
     * Holds only objects registered through add, never dictionary results; findDbObjectByName
     * searches only this list, and getUpgradeSteps puts it first.
     */
    private final List<SchemaObject> newDbObjects = new ArrayList<SchemaObject>();
    
    Map<String, List<PlSqlOperatorBinding>> allOperatorBindings =
        new HashMap<String, List<PlSqlOperatorBinding>>();

    /**
     * Null until connect runs and again after disconnect; package-private, so code elsewhere in
     * the package can reach the same session.
     */
    Connection conn;

    /**
     * Stores the credentials and builds the JDBC URL once from host, port, instance and connection
     * type; no connection is opened here.
     */
    public Schema(String hostName,
            String port,
            String instanceName,
            String username,
            String password,
            String cartOwnerName,
            boolean isDba,
            String connectionType) {
        
        // Only username is checked, because the dictionary queries and log lines call toUpperCase
        // on it; password and cartOwnerName may be null.
        if (username == null) {
            throw new IllegalArgumentException("userame must not be null");
        }
        this.username = username;
        this.password = password;
        this.cartOwnerName = cartOwnerName;
        this.isDba = isDba;
        this.connectionString = ConnectionString.getConnectionUrl(
                hostName,
                port,
                instanceName,
                connectionType);
    }
    
    /**
     * Idempotent: a second call reuses the open session, so callers can invoke it before any
     * statement without opening extra connections.
     */
    public void connect() throws SQLException {
        if (conn == null) {
            conn = ConnectUtil.getConnection(connectionString, username, password);
        }
    }
    
    /**
     * Resetting conn to null is what lets a later connect open a fresh session.
     */
    public void disconnect() throws SQLException {
        if (conn != null) {
            conn.close();
            conn = null;
        }
        
    }

    /**
     * Builds the schema from the content of the database.
     *
     * @throws SQLException
     */
    public void buildFromDatabase() throws SQLException {
        
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Building schema model for "
                    + username.toUpperCase()
                    + "...");
        }
        
        // The collectors below use conn directly, so the session must exist before them.
        connect();

        // The lists are appended to and never cleared, so calling this method twice on one
        // instance adds each object a second time.
        collectSequences();
        collectPlSqlPrograms();
        collectOperators();
        collectIndexTypes();
        
        collectPlSqlProgramDependencies();
    }

    /**
     * Retrieves all JChem Cartridge sequences for the username.
     *
     * @throws SQLException
     */
    private void collectSequences()
    throws SQLException {

        // upper(?) makes a lowercase username match the uppercase owner names Oracle stores for
        // unquoted identifiers.
        String sql = "select sequence_name"
            + " from all_sequences"
            + " where sequence_owner = upper(?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, username);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String sequenceName = rs.getString("sequence_name");
                    // Each object keeps a back-reference to this schema, which it uses when it
                    // later builds its own steps.
                    sequences.add(new Sequence(this, sequenceName));
                }
            }
        }
    }

    private void collectPlSqlPrograms()
    throws SQLException {
        
        // all_source holds one row per source line, so distinct reduces it to one row per program;
        // the MINUS against user_recyclebin drops objects that were dropped but still sit in the
        // recycle bin.
        String sql = "select distinct type, name from all_source"
                + " where owner = upper(?) "
                + " MINUS SELECT type, object_name from user_recyclebin";
        
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, username);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    PlSqlProgram p = null;
                    String type = rs.getString(1);
                    String name = rs.getString(2);
                    // Types ending in BODY, such as PACKAGE BODY or TYPE BODY, become
                    // PlSqlProgramBody; plain TYPE becomes PlSqlObjectType; anything else, such as
                    // PACKAGE, PROCEDURE or FUNCTION, stays a generic PlSqlProgram.
                    if (type.endsWith("BODY")) {
                        p = new PlSqlProgramBody(this, type, name);
                    } else if (type.equals("TYPE")) {
                        p = new PlSqlObjectType(this, name);
                    } else {
                        p = new PlSqlProgram(this, type, name);
                    }
                    plSqlPrograms.add(p);
                }
            }
        }
    }

    private void collectOperators()
    throws SQLException {

        String sql = "select distinct operator_name"
            + " from all_operators"
            + " where owner = upper(?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, username);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    operators.add(new PlSqlOperator(this, rs.getString(1)));
                }
            }
        }
    }

    /**
     * Linear search by equals, which for schema objects compares only the type-and-name id;
     * returns the element of list itself rather than peer, or null when nothing matches.
     */
    private <E> E getDbObject(List<? extends E> list, E peer) {
        for (E e : list) {
            if (e.equals(peer)) {
                return e;
            }
        }
        return null;
    }

    private void collectIndexTypes()
    throws SQLException {

        // The implementation name and partitioning mode are kept with each index type so the
        // comparison can detect a changed implementation or partitioning.
        String sql = "select"
            + " indextype_name,"
            + " implementation_name,"
            + " partitioning"
            + " from all_indextypes"
            + " where owner = upper(?)";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, username);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing " + sql + " using " + username + " for owner...");
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String indexTypeName = rs.getString("indextype_name");
                    String implementationName =
                        rs.getString("implementation_name");
                    String partitioning = rs.getString("partitioning");

                    indexTypes.add(new IndexType(
                            this,
                            indexTypeName,
                            implementationName,
                            partitioning));
                }
            }
        }
    }
    
    /**
     * Adds an object which is about to be added to the schema.
     *
     * @param dbObject
     */
    public void add(SchemaObject dbObject) {
        // The object is only recorded here; it takes part in an upgrade when getUpgradeSteps
        // gathers its steps.
        newDbObjects.add(dbObject);    
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(dbObject + " added to " + getUsername());
        }
    }

    private void collectPlSqlProgramDependencies() {
    }

    /**
     * Compares the current schema to a new one. The difference between them
     * will yield all stuff necessary to upgrade the current schema to the new
     * one.
     *
     * @param newVersion
     * @throws Exception
     */
    public UpgradePlan createUpgradePlan(Schema newVersion) throws Exception {
        
        // The plan starts empty; all steps come from the objects prepared below.
        UpgradePlan plan = new UpgradePlan();
        
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Preparing upgrade of JChem Cartridge in "
                    + username.toUpperCase()
                    + " based on "
                    + newVersion.username.toUpperCase()
                    + "...");
        }

        // The order here decides only the order in which objects prepare their plans;
        // getUpgradeSteps fixes the execution order later.
        prepareUpgrade(newVersion.sequences, this.sequences);
        prepareUpgrade(newVersion.plSqlPrograms, this.plSqlPrograms);
        prepareUpgrade(newVersion.operators, this.operators);
        prepareUpgrade(newVersion.indexTypes, this.indexTypes);
        
        // The steps must be gathered after every prepareUpgrade call, since they are read out of
        // the objects that those calls filled.
        plan.addSteps(getUpgradeSteps(newVersion));
        
        return plan;
    }

    private <E>
    void prepareUpgrade(List<? extends SchemaObject> newVersions, List<? extends SchemaObject> currentVersions)
    throws SQLException {
        
        // find objects which have to be installed/upgraded
        for (SchemaObject nvObject : newVersions) {
            // Matching goes by type and name, so an object whose type changed counts as dropped
            // under the old id and created under the new one.
            SchemaObject cvObject = getDbObject(currentVersions, nvObject);
            if (cvObject == null) {
                // A missing object prepares its own create plan, aimed at this schema as the
                // target.
                nvObject.prepareCreatePlan(this);
            } else {
                // When both exist, the current object receives the new one and records in itself
                // whatever steps turn it into the new version.
                cvObject.prepareUpgradePlan(nvObject);
            }
        }

        // find objects which have to be dropped
        for (SchemaObject co : currentVersions) {
            // Second pass in the opposite direction: current objects absent from the new version
            // get a drop step.
            SchemaObject no = getDbObject(newVersions, co);
            if (no == null) {
                // The default drop plan records "drop TYPE NAME" on the current object; subclasses
                // may override it.
                co.prepareDropPlan();
            }
        }
    }

    private List<UpgradeStep> getUpgradeSteps(Schema newVersion)
    throws Exception {

        List<UpgradeStep> steps = new ArrayList<UpgradeStep>();

        SchemaObjectDependencies deps = new SchemaObjectDependencies();
        // The dependency model comes from the new version, so the remaining steps follow the
        // dependencies of the target layout.
        deps.build(newVersion);
            
        List<SchemaObject> allObjects = new ArrayList<SchemaObject>();
        // The new version's own objects are not added here, only objects registered on this schema
        // and its current objects; steps recorded on other instances are not collected.
        allObjects.addAll(newDbObjects);
        allObjects.addAll(sequences);
        allObjects.addAll(plSqlPrograms);
        allObjects.addAll(this.operators);
        allObjects.addAll(indexTypes);
        
        // dropping must happen before installing
        for (SchemaObject schemaObject : allObjects) {
            // Early drop steps from every object come before any other step, so an object can be
            // removed before something that depends on its name is created.
            steps.addAll(schemaObject.getUpgradeEarlyDropSteps());
        }
        
        // The dependency model orders the remaining steps of all gathered objects.
        steps.addAll(deps.getUpgradeSteps(allObjects));

        return steps;
    }

    /**
     * Recompiles this schema, then compiles the PL/SQL programs of the new
     * version in it one by one.
     *
     * @param newVersion
     * @throws Exception
     */
    public void verifyBasedOn(Schema newVersion)
    throws Exception {

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Verifying schema objects...");
        }
        
        // The whole schema is recompiled first; the per-program compiles below then report errors
        // for each program one at a time.
        compileFullSchema();
        compilePlSqlPrograms(newVersion);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Schema objects verified.");
        }
    }
    
    private void compileFullSchema()
    throws SQLException {
        
        // DBMS_UTILITY.compile_schema recompiles the objects of the given owner; upper(?) matches
        // the stored owner name.
        String sql = "call DBMS_UTILITY.compile_schema(upper(?))";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sql + " using " + username + " for owner...");
        }
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, username);
            stmt.execute();
        } catch (SQLException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, sql, e);
            }
        }
    }

    /**
     * Compiles the PL/SQL programs of the new schema, except bodies, in this
     * one.
     *
     * @param newVersion
     * @throws Exception
     */
    private void compilePlSqlPrograms(Schema newVersion)
    throws Exception {
        for (PlSqlProgram p : newVersion.plSqlPrograms) {
            // Bodies are skipped; only specifications, object types and standalone programs are
            // compiled.
            if (!(p instanceof PlSqlProgramBody)) {
                compile(p);
            }
        }
    }

    private void compile(PlSqlProgram p) throws Exception {
        // For type PACKAGE and name P1 this builds "alter PACKAGE P1 compile"; the name is put
        // into the statement text unquoted.
        String sql = "alter "
                + p.id.getType()
                + " "
                + p.id.getName()
                + " compile";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sql);
        }
        
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            // Compilation errors are read separately after the statement, keyed by the uppercase
            // owner and the program name.
            PlSqlLoader.checkErrors(
                    conn,
                    getUsername().toUpperCase(), p.id.getName(), null);
        }
    }

    /**
     * Returns all JChem indexes of the cartridge owner's index type.
     *
     * @param badIndexes if not null, receives the name and error message of
     * indexes that could not be processed
     * @return owner/index name pairs, or owner/index/partition name triples
     * for partitioned indexes.
     */
    public ArrayList<String[]> getJcIndexes(ArrayList<String[]> badIndexes)
    throws Exception {
        
        ArrayList<String[]> jcIndexes = new ArrayList<String[]>();
        String viewName = "all_indexes";
        // With DBA rights dba_indexes shows indexes of every owner; otherwise all_indexes shows
        // only the ones this user can access.
        if (isDba) {
            viewName = "dba_indexes";
        }

        String sql = "select owner, index_name, partitioned from "
            + viewName
            + " where ityp_owner = ? "
            + "and ityp_name = 'JC_IDXTYPE' "
            + " ORDER BY owner,index_name ";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // cartOwnerName must be set here, or toUpperCase throws NullPointerException;
            // ityp_owner is compared exactly, so the owner is uppercased first.
            stmt.setString(1, cartOwnerName.toUpperCase());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String idxOwner = rs.getString("owner");
                    String idxName = rs.getString("index_name");
                    String partioned = rs.getString("partitioned");
                    try {
                        // A partitioned index adds one three-element entry for each partition, for
                        // example owner, index and P1, then owner, index and P2; a non-partitioned
                        // one adds a single two-element entry.
                        if(partioned.equals("YES")) {
                            String sqlPartitions = "select partition_name from "
                                    + "all_ind_partitions "
                                    + "where index_owner = ?"
                                    + " and index_name = ?";
                            
                            try (PreparedStatement stmtPartitions =
                                    conn.prepareStatement(sqlPartitions)) {
                                stmtPartitions.setString(1, idxOwner);
                                stmtPartitions.setString(2, idxName);
                                try (ResultSet rsPartitions =
                                        stmtPartitions.executeQuery()) {
                                
                                    while (rsPartitions.next()) {
                                        String partName = rsPartitions.getString(1);
                                        jcIndexes.add(new String[] {
                                                idxOwner, idxName, partName });
                                    }
                                }
                            }
                        } else {
                            jcIndexes.add(new String[] {
                                    idxOwner, idxName });
                        }
                    } catch (Throwable throwable) {
                        if (badIndexes != null) {
                            badIndexes.add(new String[] {
                                    idxOwner + "." + idxName, throwable.getMessage() });
                        }
                    }
                }
            }
            
            if (logger.isLoggable(Level.FINE) && badIndexes != null) {
                logger.fine("Found " + badIndexes.size() + " indexes in total.");
            }
        }
        
        return jcIndexes;
    }

    public SchemaObject findDbObjectByName(String identifier) {
        // Case-insensitive and first match wins; only objects registered through add are searched,
        // so dictionary-loaded objects are never found here.
        for (Iterator<? extends SchemaObject> iterator = newDbObjects.iterator();
            iterator.hasNext(); ) {
        
            SchemaObject entity = iterator.next();
            if (entity.id.getName().equalsIgnoreCase(identifier)) {
                return entity;
            }
        }
          
        return null;
    
    }

    /**
     * Returns the first database object which specified a component with the
     * same name.
     *
     * @param componentName Name of the component. E.g. package name, a
     * package's member etc.
     * @return null if such database object is not found
     * @throws SQLException
     */
    public PlSqlProgram findDbObjectByComponentName(String componentName)
    throws SQLException {
    
        // Programs are checked in the order collectPlSqlPrograms read them, and the first match is
        // returned.
        for (Iterator<PlSqlProgram> iterator = plSqlPrograms.iterator();
            iterator.hasNext();) {
            
            PlSqlProgram p = iterator.next();

            if (specifiesComponent(p, componentName)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Checks if the given string refers to anything in the object. Program
     * bodies never match.
     *
     * @param p
     * @param component
     */
    private boolean specifiesComponent(PlSqlProgram p, String component)
    throws SQLException {
        // Bodies are excluded so that a component resolves to the specification that declares it.
        if (p instanceof PlSqlProgramBody) {
            return false;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking entity "
                    + p.id
                    + " for component "
                    + component
                    + "...");
        }

        // A plain case-insensitive substring test on the whole source, so a search for "pkg" also
        // matches a program whose source only mentions "pkg_util".
        boolean retval = p.getSource().toLowerCase().contains(component.toLowerCase());

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Component "
                    + component
                    + (retval ? "" : " NOT")
                    + " found in entity "
                    + p.id);
        }

        return retval;
    }

    /* ==================== Public utility methods ==================== */

    /**
     * Gets a role, checking if it exists.
     *
     * @param roleName
     * @return Role object
     * @throws InstallationException If user has no DBA rights
     * @throws SQLException
     */
    public Role getRole(String roleName)
            throws InstallationException, SQLException {

        // Only dba_roles lists every role, so without DBA rights the lookup is refused instead of
        // giving an incomplete answer.
        if (isDba) {
            Role role;
            try (PreparedStatement pstmt = getConnection().prepareStatement(
                            "select count(*) cnt from dba_roles where upper(role) = upper(?)");) {
            
                pstmt.setString(1, roleName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // The Role is built with true only when the count row exists and is positive;
                    // upper() on both sides makes the match case-insensitive.
                    role = new Role(roleName, rs.next() && rs.getInt("cnt") > 0);
                }
            }
            return role;

        } else {
            // ILLEGAL_PARAM_COMBO marks this as a wrong combination of install parameters rather
            // than a database failure.
            throw new InstallationException("Finding a role requires DBA privileges",
                    InstallationStatus.ILLEGAL_PARAM_COMBO);
        }
    }

    /**
     * Appends java classes from jar file to the current schema.
     *
     * @param jarfile
     * @throws SQLException
     * @throws IOException
     */
    public void loadJar(String jarfile)
    throws SQLException, IOException {

        // The classes travel through a helper table: bytes are inserted first, then each row is
        // turned into a Java class inside the database.
        String tableName = createJarTable();
        try {
            loadClasses(jarfile, tableName);
            createJava(tableName);
        } finally {
            // The helper table and its sequence are dropped even if loading or class creation
            // fails, so no staging objects are left behind.
            dropTable(tableName);
        }
    }

    private String createJarTable()
    throws SQLException {
        // The name is fixed, so the create fails if the schema already holds a table named cls.
        String tableName = "cls";
        executeSql("create table " + tableName + " ("
            + "id number primary key, "
            + "cl blob not null"
            + ") lob(cl) store as (cache)");
        
        // The sequence, cls_pksq, supplies the primary keys used by loadClasses.
        executeSql(OracleColumnSettings.INSTANCE.createSequenceString(tableName + "_pksq"));
    	return tableName;
    }

    private void dropTable(String tableName)
    throws SQLException {
    	// The table is dropped before its sequence; if the table drop throws, the sequence drop is
    	// not attempted.
    	executeSql("drop table " + tableName); 
    	executeSql("drop sequence " + tableName + "_pksq");
    }

    private void loadClasses(String jarfile, String tableName)
    throws IOException, SQLException {

        // For table cls this gives "insert into cls values(cls_pksq.nextval, ?)", so only the
        // class bytes are bound per row.
        String sql = "insert into " + tableName + " values(" + tableName
            + "_pksq.nextval, ?)";
        
        try (PreparedStatement pstmt = getConnection().prepareStatement(sql);
                JarFile jf = new JarFile(jarfile)) {

            Enumeration<JarEntry> entries = jf.entries();

            int count = 0;
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();

                // Only .class entries are loaded; resources and manifest entries in the jar are
                // skipped.
                if (!e.getName().endsWith(".class")) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Not processing "+e.getName());
                    }
                    continue;
                }

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Processing "+e.getName());
                }

                byte[] classAsBytes;
                try (InputStream in = jf.getInputStream(e)) {
                    classAsBytes = toBytes(in);
                }
                // A returned temporary BLOB is freed in finally after each insert, so large
                // classes do not pile up temporary LOBs in the session.
                BLOB tmpBlob = setBlobValue(pstmt, classAsBytes);
                try {
                    pstmt.execute();
                } finally {
                    if (tmpBlob != null) {
                        tmpBlob.freeTemporary();
                    }
                }
                // count is tested before it is incremented, so commits happen after the 1st,
                // 1001st, 2001st and later inserts; the final commit below covers the rest.
                if (count++ % 1000 == 0) {
                    getConnection().commit();
                }
            }
            getConnection().commit();
        }
    }

    private BLOB setBlobValue(PreparedStatement pstmt, byte[] bytes)
    throws SQLException, IOException {
        
        BLOB blob = null;
        // Class files up to 2000 bytes are bound as raw bytes; larger ones, for example 5000
        // bytes, go through a temporary BLOB, which the caller must free.
        if (bytes.length > 2000) {
            blob = JccImporterOracleSupport.getTmpBLOB(getConnection(), bytes);
            if (blob == null) {
                // A missing temporary BLOB is turned into an immediate NullPointerException before
                // the insert is attempted.
                throw new NullPointerException();
            }
            pstmt.setBlob(1, blob);
        } else {
            pstmt.setBytes(1, bytes);
        }
        
        return blob;
    }

    private byte[] toBytes(InputStream inputStream)
    throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        
        // Reads in 4096-byte chunks until read returns -1; writing only readCount bytes keeps a
        // short final chunk from adding stale buffer bytes.
        int readCount = inputStream.read(buffer);

        while (readCount != -1) {
            baos.write(buffer, 0, readCount);
            readCount = inputStream.read(buffer);
        }

        return baos.toByteArray();
    }

    private void createJava(String tableName)
    throws SQLException {
        String sql = "select id from " + tableName;

        try (PreparedStatement pstmt = getConnection().prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery()) {
            
            while (rs.next()) {
                int id = rs.getInt(1);
                // Each row becomes its own statement, for example "create or replace java class
                // using blob select cl from cls where id = 3", issued while the select on the same
                // connection is still open.
                String sql1 ="create or replace java class using blob"
                    + " select cl from " + tableName
                    + " where id = " + id;
                executeSql(sql1);
            }
        }
    }

    /**
     * Drops the schema's objects using the bundled empty-schema script and
     * warns if any objects remain.
     *
     * @throws SQLException
     * @throws IOException
     */
    public void makeEmpty() throws SQLException, IOException {
        
        // getConnection here also opens conn, which the count query below uses directly.
        PlSqlLoader plSqlLoader = new PlSqlLoader(getConnection());
        plSqlLoader.loadFromResource(EMPTY_SCHEMA_SQL_RESRC);

        try (Statement stmt = conn.createStatement()) {
            String sql = "select count(*) from user_objects";
            try (ResultSet rs = stmt.executeQuery(sql)) {

                if (rs.next()) {
                    final int objectCount = rs.getInt(1);
                    // Leftover objects only cause a warning; the method still returns normally.
                    if (objectCount != 0) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("Schema \""
                                    + getUsername()
                                    + "\" could not be emptied, "
                                    + objectCount
                                    + " object(s) left.");
                        }
                    }
                } else {
                    // count(*) always yields one row, so no row at all is treated as an unexpected
                    // state.
                    throw new RuntimeException("No results for " + sql);
                }
            }
        }
    }

    public boolean isEmpty() throws SQLException {
        boolean retval = true;

        String sql = "select count(*) from user_objects";
        try (Statement stmt = getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            // The schema counts as empty only when user_objects holds no objects for the connected
            // user.
            rs.next();
            retval = rs.getInt(1) == 0;
        }

        return retval;
    }

    public void executeSqls(List<String> sqls)
    throws SQLException {
        // Statements run in list order; the first failure stops the loop and leaves the earlier
        // ones in effect.
        for (String sql : sqls) {
            executeSql(sql);
        }
    }

    /**
     * Executes an SQL statement, which is logged at FINE level. In dry-run
     * mode the statement is only printed, not executed.
     *
     * @param sql
     * @throws SQLException
     */
    public void executeSql(String sql)
    throws SQLException {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getUsername() + ": " + sql);
        }

        // Connecting here lets executeSql be called on a fresh instance without a separate
        // connect.
        connect();
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("After connect: "
                    + conn.getMetaData().getUserName());
        }

        // This exact text, in any letter case, is rejected before anything is printed or executed.
        if (sql.equalsIgnoreCase("create or replace null")) {
            throw new IllegalArgumentException(sql);
        }

        // In dry-run mode the statement goes to standard output only when FINE logging is off,
        // because with FINE on it was already logged above.
        if (JccInstallConfig.dryrun) {
            if (!logger.isLoggable(Level.FINE)) {
                System.out.println(sql);
            }
        } else {
            // no dry run
            try (Statement stmt = conn.createStatement()) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("About to execute `" + sql + "`...");
                }
                // The exception is logged with the failing statement and rethrown, so callers
                // still see the failure.
                stmt.execute(sql);
            } catch (SQLException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Sql failed: " + sql, e);
                }
                throw e;
            }
        }
    }
    
    /* GETTERS AND SETTERS */

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Opens the connection on first use, so callers always get a live session.
     */
    public Connection getConnection() throws SQLException {
        connect();
        return conn;
    }

    public void setPasswordForJcc() throws SQLException {
        String cartOwnerRef;
        // Without an owner the package name is left unqualified and is resolved from the connected
        // schema; the owner-schema call is then skipped.
        if (cartOwnerName == null) {
            cartOwnerRef = "";
        } else {
            cartOwnerRef = cartOwnerName + ".";
            // With an owner such as JCC, the package is first told its owner schema, then every
            // call is prefixed "JCC.".
            executeSql("call " + cartOwnerRef
                    + "jchem_core_pkg.set_jccowner_schema('"
                    + cartOwnerName + "')");
        }

        // Doubling single quotes keeps the password a single SQL string literal: a'b becomes
        // 'a''b'.
        String passwordLiteral = getPassword() == null
                ? null : getPassword().replace("'", "''");
        executeSql("call " + cartOwnerRef
            + "jchem_core_pkg.use_password('"
            + passwordLiteral + "')");

    }
    
    /**
     * The password has to be set again after reconnecting, because the new session starts without
     * it.
     */
    public void reconnect() throws SQLException {
        disconnect();
        connect();
        setPasswordForJcc();
    }

    /**
     * Changes which cartridge owner getJcIndexes and setPasswordForJcc use from now on.
     */
    public void setJccOwnerName(String cartOwnerName) {
        this.cartOwnerName = cartOwnerName;
    }

    public String getJccOwnerName() {
        return this.cartOwnerName;
    }

    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public String toString() {
        // The password is left out of the text, so the result can be logged.
        StringBuilder retval = new StringBuilder();
        retval.append("Schema[");
        retval.append("username=")
                .append(username)
                .append(", ");
        retval.append("cartOwnerName=")
                .append(cartOwnerName)
                .append(", ");
        retval.append("isDba=")
                .append(isDba)
                .append(", ");
        retval.append("connectionString=")
        .append(connectionString)
        .append("]");

        return retval.toString();
    }

    /**
     * Executes the given queries and collects the first column of every
     * returned row.
     *
     * @param sqls
     * @throws SQLException
     */
    public List<String> executeSQLsIntoStringList(List<String> sqls)
    throws SQLException {
        List<String> list = new ArrayList<String>();
        // Each statement is logged at INFO through the Installer's logger and then run as a query.
        for (String doubleIndirectedSQL : sqls) {
            if (Installer.logger.isLoggable(Level.INFO)) {
                Installer.logger.info(doubleIndirectedSQL);
            }
            try (PreparedStatement pstmt =
                    getConnection().prepareStatement(doubleIndirectedSQL);) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // Only the first column of each row is kept, read as a string; the results
                        // of all queries are appended in order.
                        list.add(rs.getString(1));
                    }
                }
            }
        }
        
        return list;
    }

    public boolean userExists(String userName) throws SQLException {
        
        boolean retval = false;
        
        // dba_users requires DBA rights, and the name is compared exactly, without upper(), so it
        // must be given in its stored case.
        try (PreparedStatement pstmt =
                getConnection().prepareStatement(
                        "select count(*) from dba_users where username = ?")) {
            
            pstmt.setString(1, userName);
            try (ResultSet rs = pstmt.executeQuery()) {
                // count(*) always returns one row, so a missing row is treated as an illegal
                // state.
                if (rs.next()) {
                    retval = rs.getInt(1) > 0;
                } else {
                    throw new IllegalStateException("select count(*) from dba_users"
                            + " where username = '"
                            + userName
                            + "' returned now rows");
                }
            }
        }
        
        return retval;
    }
}
