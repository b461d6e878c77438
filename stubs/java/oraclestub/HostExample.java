/*
 * Stand-in for the Oracle side of the JChem Cartridge (its PL/SQL inside Oracle, which calls the JChem Server over
 * RMI): run from cartridge/, it does that side's part for each service of the server's directory. It looks up
 * jcc/Directory through RmiDirectory (jchem.server.host and port of conf/jcart.properties), fills the shared transfer
 * object from its arguments, calls the service and prints the result; where the PL/SQL touches tables, it does so in
 * the H2 stand-in (the url of conf/jcart.properties).
 */
package oraclestub;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Dml;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Evaluator;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Index;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JcReact;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MolSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.UserDefFunc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdOperationsInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.TautomerSearchParams;
import beldetia.jchem.version.JChemVersionInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The Oracle side's part of each JChem Server service, one command a run:
 * {@code java -cp ../lib/jchem.jar oraclestub.HostExample <command> [arguments]}. The user is SCOTT/tiger, the base
 * table SCOTT.MOLS (ID, STRUCTURE) and its index MOLIDX (index table SCOTT.MOLIDX_JCX); the cartridge owner is
 * JCHEM/jchem, the sample configuration's login.
 */
public class HostExample {

    static final String USER = "SCOTT";

    static final String PASSWORD = "tiger";

    static final String OWNER = "JCHEM";

    static final String INDEX = "MOLIDX";

    static final String INDEX_TABLE = USER + "." + INDEX + "_JCX";

    static final String BASE_ROWS = "SELECT id, structure FROM " + USER + ".MOLS";

    static final SessionInfo SESSION = new SessionInfo("host-example", USER, PASSWORD);

    static final String[] SERVICES = {"AdminServer", "MetaData", "IndexServer", "DmlServer", "MolSearchServer",
        "EvaluatorServer", "MiscellaniousServer", "JchemSearchServer", "EvalTableScanner", "Reactor", "Tunnel",
        "FormulaSearch", "Profiler", "UserDefFuncServer", "ErrorCache", "SlaveNodeAdministration", "SlaveNodeCache",
        "SlaveNodeIndexData", "SlaveNodeSearch"};

    static final Properties config = new Properties();

    static RmiDirectory directory;

    static final Map<String, H2DataSource> pools = new HashMap<>();

    /** A user-defined function module for UserDefFuncServer: its arguments joined with '+'. */
    @SuppressWarnings("deprecation")
    public static class Join implements JChemCartModule {
        @Override
        public Object doFunc(String[] args) {
            return String.join("+", args);
        }
    }

    interface Call {
        Object call() throws Exception;
    }

    interface Act {
        void run() throws Exception;
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("conf/jcart.properties")) {
            config.load(in);
        }
        directory = new RmiDirectory(new RmiServerDesc(config.getProperty("jchem.server.host"),
                Integer.parseInt(config.getProperty("jchem.server.port"))));
        String[] a = Arrays.copyOf(args, Math.max(args.length, 6));
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i].isEmpty() ? null : args[i]; // as in Oracle, '' is NULL
        }
        switch (a[0] == null ? "" : a[0]) {
            case "setup": setup(); break;
            case "directory": directory(); break;
            case "admin": admin(); break;
            case "create": create(); break;
            case "alter": alter(a[1], a[2]); break;
            case "rebuild": rebuild(); break;
            case "stats": stats(); break;
            case "insert": insert(a[1]); break;
            case "search": search(a[1], a[2], a[3], a[4]); break;
            case "scan": scan(a[1], a[2], a[3], a[4]); break;
            case "evaluate": evaluate(a[1], a[2]); break;
            case "match": match(a[1], a[2], a[3], a[4]); break;
            case "formula": formula(a[1], a[2], a[3]); break;
            case "react": react(a[1], Arrays.copyOfRange(args, 2, args.length)); break;
            case "tunnel": tunnel(a[1], a[2], Arrays.copyOfRange(args, Math.min(args.length, 3), args.length)); break;
            case "profile": profile(); break;
            case "errors": errors(); break;
            case "udf": udf(a[1]); break;
            case "truncate": truncate(); break;
            case "drop": drop(); break;
            default:
                System.out.println("Commands: setup, directory, admin, create, alter ADD|DEL EXPR, rebuild, stats,"
                        + " insert SMILES, search OPERATOR QUERY [OPTIONS [PREDICATE]], scan EXPRESSION [OPTIONS"
                        + " [PREDICATE [JCHEMTABLE]]], evaluate SMILES EXPRESSION, match QUERY TARGET [TYPE [OPTIONS]],"
                        + " formula TARGET QUERY TYPE, react REACTION REACTANT..., tunnel create|regenerate|drop TABLE"
                        + " [SMILES...] | tunnel list, profile, errors, udf PARAMS, truncate, drop");
        }
    }

    // ---- shared helpers: service lookup, printing, SQL, the index's transfer objects

    @SuppressWarnings("unchecked")
    static <T> T service(String name) throws Exception {
        return (T) directory.getServer(name);
    }

    static Index index() throws Exception {
        return service("IndexServer");
    }

    /** Prints the result of a call, or the refusal that came back instead. */
    static Object show(String label, Call call) {
        try {
            Object result = call.call();
            System.out.println(label + ": " + str(result));
            return result;
        } catch (Exception e) {
            Throwable t = e instanceof ServerException && e.getCause() != null ? e.getCause() : e;
            System.out.println(label + ": refused: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /** Prints "done" after a call that returns nothing, or the refusal that came back instead. */
    static void done(String label, Act act) {
        show(label, () -> {
            act.run();
            return "done";
        });
    }

    /** Arrays element by element, remote objects by their interfaces, transfer objects by their public fields. */
    static String str(Object o) {
        if (o == null) {
            return "null";
        } else if (o.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                items.add(str(Array.get(o, i)));
            }
            return items.toString();
        } else if (o instanceof Remote) {
            List<String> names = new ArrayList<>();
            for (Class<?> c : o.getClass().getInterfaces()) {
                names.add(c.getSimpleName());
            }
            return "remote " + names;
        }
        try {
            if (!o.getClass().getName().startsWith("beldetia.")
                    || o.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(o);
            }
            StringBuilder b = new StringBuilder(o.getClass().getSimpleName()).append('{');
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    b.append(b.charAt(b.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=')
                            .append(str(f.get(o)));
                }
            }
            return b.append('}').toString();
        } catch (ReflectiveOperationException e) {
            return String.valueOf(o);
        }
    }

    /** A connection of a database user (an H2 user with a schema of its name) from the user's pool. */
    static Connection connect(String login, String password) throws SQLException {
        Connection conn = pools.computeIfAbsent(login, l -> new H2DataSource(config.getProperty("url"), l, password))
                .getConnection();
        conn.setAutoCommit(false);
        return conn;
    }

    static void sql(Connection conn, String... statements) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            for (String s : statements) {
                stmt.execute(s);
            }
        }
        conn.commit();
    }

    /** The value of a query of one row and one column. */
    static String one(Statement stmt, String query) throws SQLException {
        try (ResultSet rs = stmt.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Prints the rows of a query as the user, each as its values joined by spaces. */
    static void rows(String query, Object... params) throws SQLException {
        try (Connection conn = connect(USER, PASSWORD); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuilder b = new StringBuilder("  ");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        b.append(i > 1 ? " " : "").append(rs.getString(i));
                    }
                    System.out.println(b);
                }
            }
        }
    }

    /** The request about the index MOLIDX on SCOTT.MOLS(STRUCTURE), as the indextype's routines fill it. */
    static <T extends TableOpInfo> T info(T info) {
        info.sessionInfo = SESSION;
        info.jcpropTableName = "JCHEMPROPERTIES";
        info.baseSchemaName = USER;
        info.baseTableName = "MOLS";
        info.indexedColumn = "STRUCTURE";
        info.indexSchemaName = USER;
        info.indexName = INDEX;
        info.indexTableQName = INDEX_TABLE;
        if (info instanceof IndexingInfo) {
            ((IndexingInfo) info).progressRefreshPeriod = 1000;
        }
        return info;
    }

    /** An operator's predicate, e.g. "=1", ">=0.5", "<3": ODCI's flags (1 exact, 4 include start, 8 include stop). */
    static PredicateInfo predicate(String text) {
        String p = text == null ? "=1" : text.trim();
        String op = p.replaceAll("[^<>=].*", "");
        double value = Double.parseDouble(p.substring(op.length()).trim());
        switch (op) {
            case "=": return new PredicateInfo(value, value, 13);
            case ">=": return new PredicateInfo(value, Double.NaN, 4);
            case ">": return new PredicateInfo(value, Double.NaN, 0);
            case "<=": return new PredicateInfo(Double.NaN, value, 8);
            case "<": return new PredicateInfo(Double.NaN, value, 0);
            default: throw new IllegalArgumentException("Predicate expected (=, >=, >, <=, < and a number): " + text);
        }
    }

    /** Reads the rowids of a scan chunk by chunk and prints the rows of "SELECT ... FROM table" they point at. */
    static String hits(TableScan scan, String select) throws Exception {
        List<String> rowids = new ArrayList<>();
        try {
            for (byte[][] chunk = scan.getNextHits(); chunk != null && chunk.length > 0; chunk = scan.getNextHits()) {
                System.out.println("  chunk of " + chunk.length);
                for (byte[] hit : chunk) {
                    rowids.add(new String(hit, StandardCharsets.UTF_8));
                }
            }
        } finally {
            scan.dispose();
        }
        for (String rowid : rowids) {
            rows(select + " WHERE rowid = ?", rowid);
        }
        return rowids.size() + " hit(s)";
    }

    /** Follows an indexing task as Oracle's long operations view would, until it is done, then disposes of it. */
    static void follow(IndexingTask task) throws Exception {
        if (task == null) {
            return;
        }
        Index index = index();
        show("waitForProgressRefresh", () -> {
            while (!index.waitForProgressRefresh(task.taskId)) {
                System.out.println("  getLongopStatusSofar " + index.getLongopStatusSofar(task.taskId) + "/"
                        + task.totalWork);
            }
            return "done, getLongopStatusSofar " + index.getLongopStatusSofar(task.taskId) + "/" + task.totalWork;
        });
        done("disposeLongop", () -> index.disposeLongop(task.taskId));
    }

    // ---- the commands

    /** The H2 admin makes the owner and the user, the owner's tables, and the user's table of structures. */
    static void setup() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(config.getProperty("url"));
        try (Connection sa = ds.getConnection("SA", "")) {
            HostSetup.createUser(sa, OWNER, "jchem");
            HostSetup.createUser(sa, USER, PASSWORD);
        }
        try (Connection owner = connect(OWNER, "jchem")) {
            HostSetup.createOwnerTables(owner, OWNER);
            // as the installer registers the server's structure cache id and its host and port
            sql(owner, "INSERT INTO JC_IDX_PROPERTY VALUES ('structure.cache.id', '"
                    + config.getProperty("structure.cache.id") + "')",
                    "INSERT INTO JC_IDX_PROPERTY VALUES ('rmi.server.1', '" + config.getProperty("jchem.server.host")
                            + ":" + config.getProperty("jchem.server.port") + "')");
        }
        try (Connection user = connect(USER, PASSWORD)) {
            // Oracle gives every table an undeclared ROWID pseudocolumn. Here MOLS declares ROWID
            // as an ordinary column of the schema's ROWID domain, whose default fills each new row
            // with random UUID text. So the rowids the server returns, and the lookups by rowid in
            // hits() and insert(), use this text and not an address Oracle derives from where the
            // row is stored.
            sql(user, "CREATE TABLE MOLS (ROWID ROWID, ID NUMBER, STRUCTURE VARCHAR2(4000))",
                    "INSERT INTO MOLS (ID, STRUCTURE) VALUES (1, 'c1ccccc1O'), (2, 'Cc1ccccc1'), (3, 'CCO'),"
                            + " (4, 'CC(=O)O'), (5, 'C1CCCCC1'), (6, '[Na+].[Cl-]')");
        }
        rows("SELECT id, structure FROM MOLS ORDER BY id");
    }

    static void directory() throws Exception {
        Directory d = directory.locate();
        for (String name : SERVICES) {
            show("get " + name, () -> d.get(name));
        }
        show("get NoSuchServer", () -> d.get("NoSuchServer"));
        done("checkVersion " + JChemVersionInfo.getVersion(), () -> d.checkVersion(JChemVersionInfo.getVersion()));
        done("checkVersion 0.1", () -> d.checkVersion("0.1"));
        show("getEnvironment", () -> d.getEnvironment(SESSION));
        show("getLocale", d::getLocale);
    }

    static void admin() throws Exception {
        Admin admin = service("AdminServer");
        show("getGlobalMemoryInfo", admin::getGlobalMemoryInfo);
        // a task to list and kill: a reaction whose products are not read
        JcReact reactor = service("Reactor");
        show("react (left open)", () -> reactor.react(new InputData("[C:1](=[O:2])[OH].[N;!H0:3]>>[C:1](=[O:2])[N:3]"),
                new InputData[] {new InputData("CC(=O)O"), new InputData("NCC")}, null, false, false, SESSION, 0));
        TaskInfo[] tasks = (TaskInfo[]) show("getTaskInfos", () -> admin.getTaskInfos(USER));
        for (TaskInfo task : tasks == null ? new TaskInfo[0] : tasks) {
            show("killTask " + task.id, () -> admin.killTask(USER, task.id));
        }
        show("getTaskInfos", () -> admin.getTaskInfos(USER));
        show("removeZombies", () -> admin.removeZombies(USER));
        show("getLicenses", admin::getLicenses);
        for (String name : new String[] {"markush.screening.enabled", "beldetia.jchem.cartridge.indexingIsAsynch",
            "serverSideJspLogEnabled", "beldetia.jchem.cartridge.resultset.cdid2rowidconverter",
            "beldetia.jchem.cartridge.resultset.maxFetchSize", "distributed.in.same.jvm", "search.node.list.file",
            "oracle.server.password"}) {
            show("getProperty " + name, () -> admin.getProperty(name));
        }
        show("getMyCacheId", admin::getMyCacheId);
        done("registerCacheIds", () -> admin.registerCacheIds(SESSION, OWNER, "JCHEMPROPERTIES"));
        show("getAllJccCacheIds", () -> admin.getAllJccCacheIds(SESSION, OWNER));
        rows("SELECT cache_id, permanent FROM JCHEMPROPERTIES_CR");
        done("loadCache", () -> admin.loadCache(info(new TableOpInfo()), false, false));
        show("getGlobalMemoryInfo", admin::getGlobalMemoryInfo);
        done("changeCache", () -> admin.changeCache(INDEX_TABLE, 1, "c1ccccc1O", 1));
        done("unLoadCache", () -> admin.unLoadCache(info(new TableOpInfo())));
        show("getGlobalMemoryInfo", admin::getGlobalMemoryInfo);
    }

    /** CREATE INDEX MOLIDX ON SCOTT.MOLS(STRUCTURE) with a Chemical Terms column MW = mass(). */
    static void create() throws Exception {
        IndexCreateInfo create = info(new IndexCreateInfo());
        create.autoCalcCtsWcn = new String[] {"MW;NUMBER;mass()"};
        follow((IndexingTask) show("createIndex", () -> index().createIndex(create)));
        rows("SELECT m.id, i.cd_id, i.cd_smiles, i.cd_formula, ROUND(i.mw, 2) FROM MOLS m JOIN " + INDEX_TABLE
                + " i ON i.rid = m.rowid ORDER BY m.id");
    }

    /** ALTER INDEX ... PARAMETERS: ADD or DEL a Chemical Terms column (e.g. "NUMBER;atomCount()"). */
    static void alter(String what, String expression) throws Exception {
        AlterIndexInfo alter = info(new AlterIndexInfo());
        alter.mdOperationsInfo = new MdOperationsInfo(new MdManagementInfo[0]);
        if ("ADD".equalsIgnoreCase(what)) {
            alter.addCts = new String[] {expression};
        } else {
            alter.delCts = new String[] {expression};
        }
        follow((IndexingTask) show("alterIndex", () -> index().alterIndex(alter)));
        rows("SELECT column_name FROM all_tab_columns WHERE owner = ? AND table_name = ? AND column_name NOT LIKE"
                + " 'CD%' ORDER BY column_name", USER, INDEX + "_JCX");
    }

    static void rebuild() throws Exception {
        follow((IndexingTask) show("rebuildIndex", () -> index().rebuildIndex(info(new IndexRebuildInfo()))));
        rows("SELECT COUNT(*), MAX(cd_id) FROM " + INDEX_TABLE);
    }

    static void stats() throws Exception {
        show("fetchIndexStats", () -> index().fetchIndexStats(info(new FetchIndexStats())));
        MetaData metaData = service("MetaData");
        show("getChemTermsMap", () -> metaData.getChemTermsMap(info(new TableOpInfo())));
        show("idxCompatibility", () -> metaData.idxCompatibility(info(new TableOpInfo()), false));
        show("getMdMetaData", () -> metaData.getMdMetaData(info(new TableOpInfo()), false));
    }

    /** INSERT INTO SCOTT.MOLS, then the index row as ODCIIndexInsert makes it from the values DmlServer returns. */
    static void insert(String structure) throws Exception {
        Dml dml = service("DmlServer");
        show("isInsertable", () -> dml.isInsertable(new InputData(structure), 0));
        try (Connection conn = connect(USER, PASSWORD); Statement stmt = conn.createStatement()) {
            String id = one(stmt, "SELECT NVL(MAX(id), 0) + 1 FROM MOLS");
            // In Oracle, the INSERT into MOLS alone makes the database call the indextype's
            // ODCIIndexInsert within the same statement. Here the index row is built and inserted
            // by hand in the same transaction. That transaction is committed only after both rows
            // are in, and it is rolled back when createInsertData is refused.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO MOLS (id, structure) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, structure);
                ps.executeUpdate();
            }
            String rowid = one(stmt, "SELECT rowid FROM MOLS WHERE id = " + id);
            InsertReqData request = new InsertReqData();
            request.userInfo = SESSION;
            request.tableName = INDEX_TABLE;
            request.propTableName = "JCHEMPROPERTIES";
            request.tableTimeStamp = one(stmt, "SELECT prop_value FROM JCHEMPROPERTIES WHERE prop_name = '"
                    + INDEX_TABLE + ".validityTimestamp'");
            request.haltOnError = true;
            request.setStructure(new InputData(structure));
            InsertRespData row = (InsertRespData) show("createInsertData", () -> dml.createInsertData(request));
            if (row == null) {
                System.out.println("  ODCIIndexInsert failed: the INSERT is rolled back");
                conn.rollback();
                return;
            }
            long cdId = Long.parseLong(one(stmt, "SELECT " + INDEX_TABLE + "_SQ.NEXTVAL FROM DUAL"));
            ResultSetMetaData md = stmt.executeQuery("SELECT * FROM " + INDEX_TABLE + " WHERE 1 = 0").getMetaData();
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnName(i));
                values.add(column(md.getColumnName(i).toUpperCase(), cdId, rowid, row));
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + INDEX_TABLE + " (" + String.join(", ",
                    names) + ") VALUES (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")")) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                ps.executeUpdate();
            }
            conn.commit();
        }
        rows("SELECT m.id, i.cd_id, i.cd_smiles, i.cd_formula, ROUND(i.mw, 2) FROM MOLS m JOIN " + INDEX_TABLE
                + " i ON i.rid = m.rowid ORDER BY m.id");
    }

    /** The value of an index table column in the row of a structure. */
    private static Object column(String name, long cdId, String rowid, InsertRespData row) {
        switch (name) {
            case "CD_ID": return cdId;
            case "RID": return rowid;
            case "CD_SMILES": return row.smilesOrSmarts;
            case "CD_FORMULA": return row.formula;
            case "CD_SORTABLE_FORMULA": return row.sortableFormula;
            case "CD_MOLWEIGHT": return row.formula == null ? null : row.mass;
            case "CD_HASH": return row.formula == null ? null : row.hashCode;
            case "CD_FLAGS": return (row.flags & 1) != 0 ? "CXSMARTS" : null; // bit 1: cd_smiles holds CXSMARTS
            case "CD_TAUT_HASH": return row.tautomerHashCode == 0 ? null : row.tautomerHashCode;
            case "CD_TAUT_FRAG_HASH": return row.tautomerFragmentHashCode;
            case "CD_SCREEN_DESCRIPTOR": return row.screenDescriptor;
            case "CD_MARKUSH": return row.markushData;
            default:
                if (name.matches("CD_FP\\d+")) {
                    int word = Integer.parseInt(name.substring(5));
                    return word <= row.fps.length ? row.fps[word - 1] : 0;
                }
                for (String[] ct : row.ctColNamesAndValues == null ? new String[0][] : row.ctColNamesAndValues) {
                    if (ct[0].equalsIgnoreCase(name)) {
                        return ct[1];
                    }
                }
                return null;
        }
    }

    /** An operator on the indexed column, e.g. jc_contains(structure, 'c1ccccc1') = 1. */
    static void search(String operator, String query, String options, String predicate) throws Exception {
        String op = operator.toUpperCase();
        SearchInfo info = info(op.equals("JC_TANIMOTO") || op.equals("JC_DISSIMILARITY")
                ? new DissimilaritySearchInfo() : new SearchInfo());
        info.jccOperator = op;
        info.query = new InputData(query);
        info.options = options == null ? "" : options;
        info.predicateInfo = predicate(predicate);
        JChemSearch search = service("JchemSearchServer");
        show("search", () -> hits(search.search(info), BASE_ROWS));
    }

    /**
     * jc_evaluate(structure, EXPRESSION) compared with a number, as a scan of the index table, or of a JChem
     * structure table if one is named.
     */
    static void scan(String expression, String options, String predicate, String jchemTable) throws Exception {
        EvalChemTermInfo info = info(new EvalChemTermInfo());
        info.evalOptions = new InputData(expression);
        info.options = options == null ? "" : options;
        info.predicateInfo = predicate(predicate == null ? ">0" : predicate);
        info.structureColumnName = "cd_smiles";
        info.scanId = 1;
        if (jchemTable != null) {
            info.jchemTable = true;
            info.baseTableName = jchemTable.toUpperCase();
            info.indexTableQName = USER + "." + jchemTable.toUpperCase();
            info.structureColumnName = "cd_structure";
        }
        EvalTableScanner scanner = service("EvalTableScanner");
        show("getHitCount", () -> scanner.getHitCount(info));
        show("scan", () -> hits(scanner.scan(info, 2), info.jchemTable
                ? "SELECT cd_id, cd_smiles FROM " + info.indexTableQName : BASE_ROWS));
    }

    static void evaluate(String structure, String expression) throws Exception {
        Evaluator evaluator = service("EvaluatorServer");
        InputData mol = new InputData(structure);
        show("evaluate", () -> evaluator.evaluate(mol, null, "chemTerms:" + expression, null, null));
        show("evaluateToArray", () -> evaluator.evaluateToArray(mol, null, "chemTerms:" + expression, null, null));
        show("evaluateToNumeric", () -> evaluator.evaluateToNumeric(mol, null, expression, ".", null));
    }

    static void match(String query, String target, String searchType, String options) throws Exception {
        MolSearchParams params = new MolSearchParams();
        params.query = new InputData(query);
        params.target = new InputData(target);
        params.searchType = searchType;
        params.options = options;
        params.structureType = 2;
        params.standardizationInfo = new SearchStandardizationParams(true, true, null);
        params.tautomerGenInfo = new TautomerSearchParams(false, false, null);
        MolSearch molSearch = service("MolSearchServer");
        show("search", () -> molSearch.search(params));
        show("matchCount", () -> molSearch.matchCount(params));
    }

    static void formula(String target, String query, String searchType) throws Exception {
        FormulaSearch formulaSearch = service("FormulaSearch");
        show("isMatching", () -> formulaSearch.isMatching(target, query, searchType));
    }

    static void react(String reaction, String[] reactants) throws Exception {
        JcReact reactor = service("Reactor");
        InputData[] input = Arrays.stream(reactants).map(InputData::new).toArray(InputData[]::new);
        show("reactSimple", () -> reactor.reactSimple(new InputData(reaction), input, null, false, SESSION));
        show("react", () -> {
            ReactProducts products = reactor.react(new InputData(reaction), input, null, false, true, SESSION, 2);
            try {
                for (String[] chunk = products.getNextProducts(); chunk != null; chunk = products.getNextProducts()) {
                    System.out.println("  chunk " + str(chunk));
                }
            } finally {
                products.dispose();
            }
            return "done";
        });
    }

    /** The JChem structure tables of the user: create (with the given structures inserted), regenerate, list, drop. */
    static void tunnel(String operation, String table, String[] structures) throws Exception {
        JcTableInfo info = new JcTableInfo();
        info.operation = Arrays.asList("create", "regenerate", "drop", "list").indexOf(operation) + 1;
        info.tableName = table;
        info.options = operation.equals("create") ? "tableType:molecules ctColCfg:MW=mass()" : null;
        info.colDefs = operation.equals("create") ? "mw NUMBER" : null;
        info.sessionInfo = SESSION;
        info.jcPropTableName = "JCHEMPROPERTIES";
        RmiTunnel tunnel = service("Tunnel");
        show("process " + operation, () -> tunnel.process(info));
        if (operation.equals("create")) {
            try (Connection conn = connect(USER, PASSWORD);
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (cd_structure) VALUES (?)")) {
                for (String s : structures) {
                    ps.setBytes(1, s.getBytes(StandardCharsets.UTF_8));
                    ps.executeUpdate();
                }
                conn.commit();
            }
        }
        if (operation.equals("create") || operation.equals("regenerate")) {
            rows("SELECT cd_id, cd_smiles, cd_formula, ROUND(mw, 2) FROM " + table + " ORDER BY cd_id");
        }
    }

    static void profile() throws Exception {
        JCartProfiler profiler = service("Profiler");
        show("createHostEnv", profiler::createHostEnv);
        show("createJcsrvHost", profiler::createJcsrvHost);
        Long id = (Long) show("startSearchProfiling", profiler::startSearchProfiling);
        SearchInfo info = info(new SearchInfo());
        info.jccOperator = "JC_CONTAINS";
        info.query = new InputData("c1ccccc1");
        info.options = "";
        info.predicateInfo = predicate("=1");
        info.profileId = id;
        JChemSearch search = service("JchemSearchServer");
        show("search (profiled)", () -> hits(search.search(info), BASE_ROWS));
        done("stopSearchProfiling", () -> profiler.stopSearchProfiling(id, new OraSearchProfile()));
        show("getSearchProfile", () -> profiler.getSearchProfile(id));
    }

    /** The errors that scans of this session put aside (haltOnError:n), and a trace line for the server's log. */
    static void errors() throws Exception {
        ErrorCache cache = service("ErrorCache");
        String session = SESSION.getSessionId();
        done("setErrorRecordExpirationTime", () -> cache.setErrorRecordExpirationTime(session, 600000));
        done("setEmptySessionErrorsExpirationTime", () -> cache.setEmptySessionErrorsExpirationTime(session, 600000));
        done("setRemoveRecordsOnAccess", () -> cache.setRemoveRecordsOnAccess(session, false));
        show("getErrorCount", () -> cache.getErrorCount(session));
        show("getErrors", () -> cache.getErrors(session, null, 10));
        done("clearCache", () -> cache.clearCache(session));
        show("getErrorCount", () -> cache.getErrorCount(session));
        done("addTraceToServerSideLog", () -> cache.addTraceToServerSideLog(
                new LogRecord(Level.INFO, "host example: a trace line from the Oracle side")));
    }

    static void udf(String params) throws Exception {
        UserDefFunc userDefFunc = service("UserDefFuncServer");
        show("single", () -> userDefFunc.single(Join.class.getName(), ",", params));
    }

    /** TRUNCATE TABLE SCOTT.MOLS, then ODCIIndexTruncate. */
    static void truncate() throws Exception {
        try (Connection conn = connect(USER, PASSWORD)) {
            // Oracle's TRUNCATE TABLE on a table with a domain index calls the indextype's
            // ODCIIndexTruncate itself. Here the truncate is committed first, and truncateIndex is
            // a separate call. When that call is refused, MOLS is empty while the count printed
            // afterwards still shows the index rows.
            sql(conn, "TRUNCATE TABLE MOLS");
        }
        done("truncateIndex", () -> index().truncateIndex(info(new IndexingInfo())));
        rows("SELECT COUNT(*) FROM " + INDEX_TABLE);
    }

    /** DROP INDEX: the server forgets its cache, then ODCIIndexDrop drops what CreateIndex made. */
    static void drop() throws Exception {
        Admin admin = service("AdminServer");
        done("unLoadCache", () -> admin.unLoadCache(info(new TableOpInfo())));
        // Oracle's DROP INDEX calls ODCIIndexDrop itself. Here the clean-up is plain SQL run as
        // the user after unLoadCache, whether or not that call was refused. It is committed only
        // if every statement in the batch succeeds.
        try (Connection conn = connect(USER, PASSWORD)) {
            sql(conn, "DROP TABLE IF EXISTS " + INDEX_TABLE, "DROP SEQUENCE IF EXISTS " + INDEX_TABLE + "_SQ",
                    "DROP TABLE IF EXISTS " + INDEX_TABLE + "_UL", "DROP SEQUENCE IF EXISTS " + INDEX_TABLE + "_ULSQ",
                    "DROP TABLE IF EXISTS " + USER + "." + INDEX + "_JCE",
                    "DELETE FROM JCHEMPROPERTIES WHERE prop_name LIKE '" + INDEX_TABLE + ".%'",
                    "DELETE FROM JC_IDX_PROPERTY WHERE prop_name LIKE '" + USER + "." + INDEX + ".%'");
        }
        rows("SELECT table_name FROM all_tables WHERE owner = ? ORDER BY table_name", USER);
    }
}
