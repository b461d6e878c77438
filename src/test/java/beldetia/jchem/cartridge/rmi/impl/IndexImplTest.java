/*
 * Tests IndexImpl's index lifecycle (create, rebuild, alter, truncate and descriptor deletion) by
 * querying the resulting tables directly. Its static helpers SESSION, sql, rows, baseTable, info
 * and createIndex are also used by the other tests in this package, which call setUp and
 * createIndex to get a user and an index. setUp makes indexing synchronous. Tests that need an
 * asynchronous task turn the setting on and restore it in finally, because the setting is shared
 * configuration that later tests depend on.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdOperationsInfo;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IndexImplTest {

    /**
     * The IDX_USER session shared by every request and by sql().
     */
    static final SessionInfo SESSION = new SessionInfo("idx-session", "idx_user", "ipw");

    private final IndexImpl index = new IndexImpl();

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.createOwner();
        TestDatabase.createUser("IDX_USER", "ipw");
        TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "false");
    }

    /** Runs statements as the index user, through the server's connections, and commits. */
    static void sql(String... statements) throws Exception {
        // All statements run on one connection and are committed together at the end. If one
        // fails, the connection is closed without the commit.
        Connection conn = JccConnectionManager.getInstance().getConnection(SESSION,
                ModuleInfo.create(IndexImplTest.class, "test"));
        try (Statement stmt = conn.createStatement()) {
            for (String s : statements) {
                stmt.execute(s);
            }
            conn.commit();
        } finally {
            JccConnectionManager.getInstance().close(conn);
        }
    }

    /** The rows of a query, each as its values joined by spaces. */
    static List<String> rows(String query) throws Exception {
        return TestDatabase.rows("IDX_USER", "ipw", query);
    }

    /** A base table of structures (id, smiles), with Oracle's rowid. */
    static void baseTable(String table, String... smiles) throws Exception {
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE idx_user." + table + " (ROWID ROWID, id NUMBER, smiles VARCHAR2(200))");
        for (int i = 0; i < smiles.length; i++) {
            // A null entry becomes SQL NULL and the others are quoted. Ids are the argument
            // positions from 0, so ORDER BY id follows argument order.
            statements.add("INSERT INTO idx_user." + table + " (id, smiles) VALUES (" + i + ", "
                    + (smiles[i] == null ? "NULL" : "'" + smiles[i] + "'") + ")");
        }
        sql(statements.toArray(new String[0]));
    }

    /** The request about an index on the smiles column of a table of the index user. */
    static <T extends TableOpInfo> T info(T info, String table, String indexName) {
        // The index table name is always the index name plus _JCX in IDX_USER; tests query it in
        // lower case, as Oracle ignores case for unquoted names.
        info.sessionInfo = SESSION;
        info.jcpropTableName = "JCHEMPROPERTIES";
        info.baseSchemaName = "IDX_USER";
        info.baseTableName = table;
        info.indexedColumn = "SMILES";
        info.indexSchemaName = "IDX_USER";
        info.indexName = indexName;
        info.indexTableQName = "IDX_USER." + indexName + "_JCX";
        // progressRefreshPeriod exists only on indexing requests, so other request types are left
        // as they are.
        if (info instanceof IndexingInfo) {
            ((IndexingInfo) info).progressRefreshPeriod = 20;
        }
        return info;
    }

    /** Creates a table of the structures and a synchronous index on it. */
    static IndexCreateInfo createIndex(String table, String indexName, String... smiles) throws Exception {
        baseTable(table, smiles);
        IndexCreateInfo create = info(new IndexCreateInfo(), table, indexName);
        // Adds an MW NUMBER column computed by mass(). The DML and scanner tests rely on this
        // column.
        create.autoCalcCtsWcn = new String[] {"MW;NUMBER;mass()"};
        new IndexImpl().createIndex(create);
        return create;
    }

    /** Waits for an asynchronous indexing task, checking its progress on the way, and disposes of it. */
    private int follow(IndexingTask task) throws Exception {
        // Loops until waitForProgressRefresh reports completion, checking on each pass that
        // progress never exceeds totalWork. Progress is read before disposeLongop because
        // afterwards it reads 0.
        while (!index.waitForProgressRefresh(task.taskId)) {
            assertTrue(index.getLongopStatusSofar(task.taskId) <= task.totalWork);
        }
        int sofar = index.getLongopStatusSofar(task.taskId);
        index.disposeLongop(task.taskId);
        return sofar;
    }

    private static AlterIndexInfo alter(String table, String indexName) {
        AlterIndexInfo alter = info(new AlterIndexInfo(), table, indexName);
        // An empty set of descriptor operations, so each alter changes only the fields a test
        // sets.
        alter.mdOperationsInfo = new MdOperationsInfo(new MdManagementInfo[0]);
        return alter;
    }

    @Test
    void createIndexBuildsTheIndexTableAndRegistersTheCaches() throws Exception {
        // Connects as the jchem owner to register cache id jcc-test; index creation then records
        // it in jchemproperties_cr.
        Connection owner = JccConnectionManager.getInstance().getConnection(new SessionInfo("s", "jchem", "jchem"),
                ModuleInfo.create(IndexImplTest.class, "test"));
        try {
            new CacheIdManagement().registerCacheIdForJcc(owner, "JCHEM", "jcc-test", null);
        } finally {
            JccConnectionManager.getInstance().close(owner);
        }
        baseTable("MOLS", "CCO", "c1ccccc1", null);
        IndexingTask task = index.createIndex(info(new IndexCreateInfo(), "MOLS", "MOLIDX"));

        // totalWork 3 counts every base row, including the null one.
        assertEquals("Creating index MOLIDX 3", task.taskName + " " + task.totalWork);
        // The null structure still gets an index row, with null SMILES and formula.
        assertEquals(List.of("0 CCO C2H6O", "1 c1ccccc1 C6H6", "2 null null"), rows("SELECT m.id, i.cd_smiles,"
                + " i.cd_formula FROM idx_user.mols m JOIN idx_user.molidx_jcx i ON i.rid = m.rowid ORDER BY m.id"));
        // cd_id runs from 1 to 3, so the sequence's next value is 4. Exactly one index named
        // MOLIDX_JCX_HX exists.
        assertEquals(List.of("1 3"), rows("SELECT MIN(cd_id), MAX(cd_id) FROM idx_user.molidx_jcx"));
        assertEquals(List.of("4 1"), rows("SELECT idx_user.molidx_jcx_sq.nextval, COUNT(*) FROM all_indexes"
                + " WHERE owner = 'IDX_USER' AND index_name = 'MOLIDX_JCX_HX'"));
        // At least one of benzene's first six fingerprint words is nonzero.
        assertTrue(rows("SELECT * FROM idx_user.molidx_jcx WHERE cd_smiles = 'c1ccccc1' AND (cd_fp1 <> 0"
                + " OR cd_fp2 <> 0 OR cd_fp3 <> 0 OR cd_fp4 <> 0 OR cd_fp5 <> 0 OR cd_fp6 <> 0)").size() == 1);
        assertEquals(List.of("IDX_USER.MOLIDX_JCX"),
                rows("SELECT prop_value FROM jchem.jc_idx_property WHERE prop_name = 'IDX_USER.MOLIDX.idxTable'"));
        assertEquals(List.of("jcc-test"), rows("SELECT cache_id FROM idx_user.jchemproperties_cr"));
        // The synchronous create returns a task that already reports completion.
        assertTrue(index.waitForProgressRefresh(task.taskId));
    }

    @Test
    void asynchronousCreateReportsProgressUntilDisposed() throws Exception {
        baseTable("MANY", "C", "CC", "CCC", "CCCC", "CCCCC", "CCO", "CCN", "c1ccccc1", "C1CC1", "CC(=O)O");
        TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "true");
        try {
            IndexingTask task = index.createIndex(info(new IndexCreateInfo(), "MANY", "MANYIDX"));
            // Progress must stay between 0 and the 10 base rows until the task finishes.
            while (!index.waitForProgressRefresh(task.taskId)) {
                int sofar = index.getLongopStatusSofar(task.taskId);
                assertTrue(sofar >= 0 && sofar <= 10, "progress " + sofar);
            }
            // Progress stays readable until the task is disposed, after which it reads 0.
            assertEquals(10, index.getLongopStatusSofar(task.taskId));
            index.disposeLongop(task.taskId);
            assertEquals(0, index.getLongopStatusSofar(task.taskId));
        } finally {
            TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "false");
        }
        assertEquals(List.of("10"), rows("SELECT COUNT(*) FROM idx_user.manyidx_jcx"));
    }

    @Test
    void createOptionsShapeTheIndexRows() throws Exception {
        baseTable("KEYS", "c1ccccc1", "O");
        baseTable("OPTS", "OC1=CC=CC=C1", "CCO");
        IndexCreateInfo create = info(new IndexCreateInfo(), "OPTS", "OPTIDX");
        create.tableType = 2;
        create.fpProperties = new int[] {64, 3, 5};
        create.autoCalcCtsWcn = new String[] {"MW;NUMBER;mass()"};
        create.autoCalcCts = new String[] {"NUMBER;atomCount()"};
        create.stndzerConfig = "aromatize";
        // The key structures come from KEYS in id order.
        create.structFpConfig = "SELECT smiles FROM idx_user.keys ORDER BY id";
        index.createIndex(create);

        // aromatize stores OC1=CC=CC=C1 as Oc1ccccc1. The masses 94 and 46 come from MW, and the
        // atom counts 13 and 9 from chemterm1, the unnamed atomCount() column.
        assertEquals(List.of("Oc1ccccc1 94 13 3", "CCO 46 9 2"), rows("SELECT i.cd_smiles, ROUND(i.mw), i.chemterm1,"
                + " i.cd_fp3 FROM idx_user.optidx_jcx i JOIN idx_user.opts o ON i.rid = o.rowid ORDER BY o.id"));
        // With these fingerprint properties the index table has no cd_fp4 column.
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM all_tab_columns WHERE owner = 'IDX_USER'"
                + " AND table_name = 'OPTIDX_JCX' AND column_name = 'CD_FP4'"));

        IndexCreateInfo unknown = info(new IndexCreateInfo(), "OPTS", "BADOPTIDX");
        // An unknown standardizer configuration makes the create fail.
        unknown.stndzerConfig = "frobnicate";
        assertThrows(RemoteException.class, () -> index.createIndex(unknown));
    }

    /**
     * Each case gives a mode ('' for none), the expected index row count (-1 when create must
     * fail) and the number of logged errors. Without a mode, C1CC is left out and 2 rows remain;
     * nf keeps all 3 rows and logs the invalid row in _jce. n and y both fail, and only n reports
     * the count of unindexed structures.
     */
    @ParameterizedTest
    @CsvSource({"'', 2, 0", "nf, 3, 1", "n, -1, 0", "y, -1, 0"})
    void errorHandlingModes(String mode, int indexRows, int loggedErrors) throws Exception {
        // Each mode gets its own tables, ERR, ERRNF, ERRN and ERRY, so cases do not collide.
        String name = "ERR" + mode.toUpperCase();
        baseTable(name, "CCO", "C1CC", "c1ccccc1");
        IndexCreateInfo create = info(new IndexCreateInfo(), name, name + "IDX");
        create.errorHandlingMode = mode.isEmpty() ? null : mode;
        if (indexRows < 0) {
            RemoteException e = assertThrows(RemoteException.class, () -> index.createIndex(create));
            assertEquals(mode.equals("n"), e.getMessage().contains("1 structure(s) could not be indexed"));
            return;
        }
        index.createIndex(create);
        assertEquals(List.of(String.valueOf(indexRows)), rows("SELECT COUNT(*) FROM idx_user." + name + "idx_jcx"));
        if (loggedErrors > 0) {
            assertEquals(List.of("IDX_USER." + name + "IDX 1"), rows("SELECT e.index_name, m.id FROM idx_user."
                    + name + "idx_jce e JOIN idx_user." + name + " m ON e.rid = m.rowid"));
        }
    }

    @Test
    void rebuildRecomputesTheRowsAndTheSequence() throws Exception {
        // The benzene row is inserted only into the base table, so it reaches the index only
        // through the rebuild, which stores it aromatized with mass 78. After two rows, the
        // sequence's next value is 3.
        createIndex("REB", "REBIDX", "CCO");
        sql("INSERT INTO idx_user.reb (id, smiles) VALUES (1, 'C1=CC=CC=C1')");
        IndexRebuildInfo rebuild = info(new IndexRebuildInfo(), "REB", "REBIDX");
        rebuild.stdConfig = "aromatize";
        index.rebuildIndex(rebuild);

        assertEquals(List.of("CCO 46", "c1ccccc1 78"),
                rows("SELECT cd_smiles, ROUND(mw) FROM idx_user.rebidx_jcx ORDER BY mw"));
        assertEquals(List.of("3"), rows("SELECT idx_user.rebidx_jcx_sq.nextval FROM DUAL"));
    }

    @Test
    void alterAddsComputesAndDropsChemicalTermsColumnsAndSwitchesErrorHandling() throws Exception {
        createIndex("ALT", "ALTIDX", "CCO", "c1ccccc1", "C1CC");
        AlterIndexInfo add = alter("ALT", "ALTIDX");
        add.addCts = new String[] {"NUMBER;atomCount()"};
        // Asynchronous indexing makes alterIndex return a task that follow can track.
        TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "true");
        try {
            IndexingTask added = index.alterIndex(add);
            // the column added and the two indexed rows; the total also counts the base row C1CC, which has none
            assertEquals("3/4", follow(added) + "/" + added.totalWork);
            // Ethanol has 9 atoms and benzene 12. C1CC has no index row under the default mode.
            assertEquals(List.of("9", "12"), rows("SELECT i.chemterm1 FROM idx_user.altidx_jcx i"
                    + " JOIN idx_user.alt a ON i.rid = a.rowid ORDER BY a.id"));

            AlterIndexInfo drop = alter("ALT", "ALTIDX");
            drop.delCts = new String[] {"atomCount()"};
            // Dropping the column reports progress 2, one for each index row.
            assertEquals(2, follow(index.alterIndex(drop)));
        } finally {
            TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "false");
        }
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM all_tab_columns WHERE owner = 'IDX_USER'"
                + " AND table_name = 'ALTIDX_JCX' AND column_name = 'CHEMTERM1'"));

        // Switching to nf brings C1CC in as an index row and an error record, which gives 3 rows
        // and 1 error.
        AlterIndexInfo mode = alter("ALT", "ALTIDX");
        mode.errorHandlingMode = "nf";
        index.alterIndex(mode);
        assertEquals(List.of("3 1"), rows("SELECT (SELECT COUNT(*) FROM idx_user.altidx_jcx),"
                + " (SELECT COUNT(*) FROM idx_user.altidx_jce) FROM DUAL"));

        AlterIndexInfo unknown = alter("ALT", "ALTIDX");
        // ringCount() is not a column of this index, so dropping it fails.
        unknown.delCts = new String[] {"ringCount()"};
        assertThrows(RemoteException.class, () -> index.alterIndex(unknown));
    }

    /**
     * Looks up the cache for an index table through a connection handler that is always closed
     * afterwards. It returns null when no cache exists.
     */
    private static JChemCache findCache(String table) throws Exception {
        ConnectionHandler ch = JccConnectionManager.getInstance().createConnectionHandler(SESSION, "JCHEMPROPERTIES",
                ModuleInfo.create(IndexImplTest.class, "test"));
        try {
            return CacheManager.INSTANCE.findCache(ch, table, true);
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    @Test
    void truncateEmptiesTheIndexItsCacheAndItsUpdateLogAndStatisticsCountTheRows() throws Exception {
        baseTable("TRU", "CCO", "c1ccccc1");
        IndexCreateInfo create = info(new IndexCreateInfo(), "TRU", "TRUIDX");
        // loadCache fills the cache during creation, so both structures are cached.
        create.loadCache = true;
        index.createIndex(create);
        assertEquals(2, findCache("IDX_USER.TRUIDX_JCX").getStructureRecords().size());
        FetchIndexStats stats = info(new FetchIndexStats(), "TRU", "TRUIDX");
        // Statistics are text containing "Rows: N" followed by a newline. The full text is the
        // failure message.
        assertTrue(index.fetchIndexStats(stats).contains("Rows: 2\n"), index.fetchIndexStats(stats));

        // A placeholder update-log row shows that truncateUpdateLogTable empties the log but
        // leaves both index rows.
        sql("INSERT INTO idx_user.truidx_jcx_ul (update_id, update_info) VALUES (1, 'insert')");
        index.truncateUpdateLogTable(create);
        assertEquals(List.of("0 2"), rows("SELECT (SELECT COUNT(*) FROM idx_user.truidx_jcx_ul),"
                + " (SELECT COUNT(*) FROM idx_user.truidx_jcx) FROM DUAL"));

        index.truncateIndex(create);
        assertTrue(index.fetchIndexStats(stats).contains("Rows: 0\n"));
        assertNull(findCache("IDX_USER.TRUIDX_JCX"));
        // Truncating an index that does not exist fails with RemoteException.
        assertThrows(RemoteException.class, () -> index.truncateIndex(info(new IndexCreateInfo(), "TRU", "NOIDX")));
    }

    @Test
    void molecularDescriptorsAreDeletedAndTheMarkushDescriptorRestoredOnRebuild() throws Exception {
        baseTable("MK", "CCO", "c1ccccc1");
        IndexCreateInfo create = info(new IndexCreateInfo(), "MK", "MKIDX");
        // Table type 3 creates an _mscr table that starts empty. deleteAllMolDesc drops it, and a
        // rebuild with skipRecalculation recreates it with md_data for both rows.
        create.tableType = 3;
        index.createIndex(create);
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM idx_user.mkidx_jcx_mscr"));

        index.deleteAllMolDesc(create);
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM all_tables WHERE table_name = 'MKIDX_JCX_MSCR'"));

        IndexRebuildInfo rebuild = info(new IndexRebuildInfo(), "MK", "MKIDX");
        rebuild.tableType = 3;
        rebuild.skipRecalculation = true;
        index.rebuildIndex(rebuild);
        assertEquals(List.of("2"), rows("SELECT COUNT(md_data) FROM idx_user.mkidx_jcx_mscr"));
    }
}
