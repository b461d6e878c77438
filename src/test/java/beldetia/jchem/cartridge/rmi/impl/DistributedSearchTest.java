/*
 * Exercises distributed structure search in three ways: a master with cache nodes inside its own
 * JVM, a master with one JChem Server node started in a child JVM and reached over RMI, and the
 * node cache and search services called directly. The parameterized tests create a table with an
 * index whose cache is loaded while it is built, run the fixed SEARCHES through searchAll, reload
 * the cache so it is spread over the nodes, and require the same hits. Afterwards a configuration
 * without nodes must find the same ids again. Each configureServer call writes a fresh
 * configuration on a new free port and replaces the JVM-wide configuration file property, while
 * the database, the licence flag set in setUp and nodePort stay shared across tests.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.EmbeddedJccServer;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeCacheImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeSearchImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.search.distributed.JccConnectionHandlerFactory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.distributed.DistributedSearchParameters;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import beldetia.license.LicenseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Distributed search: a master JChem Server spreading a table's cache and searches over nodes in its own JVM, or
 * over another JChem Server in a child JVM.
 */
class DistributedSearchTest {

    private static final String[] SMILES = {"CCO", "c1ccccc1", "Oc1ccccc1", "Cc1ccccc1", "CC(=O)O", "C1CCCCC1",
        "OCCO", "c1ccncc1", null};

    /** Operator, query, options, predicate start and stop. */
    private static final String[][] SEARCHES = {{"JC_CONTAINS", "c1ccccc1", "", "1", "1"},
        {"JC_CONTAINS", "O", "", "1", "1"}, {"JC_CONTAINS", "c1ccccc1", "", "0", "0"},
        {"JC_EQUALS", "OCC", "", "1", "1"}, {"JC_CONTAINS", "C", "ctFilter:mass() > 60", "1", "1"},
        {"JC_TANIMOTO", "Cc1ccccc1", "", "0.3", "NaN"}};

    /** The node server's port, the same in each run: the master's node list keeps the nodes it has read. */
    private static int nodePort;

    @BeforeAll
    static void setUp() throws Exception {
        nodePort = TestServer.freePort();
        TestDatabase.createOwner();
        TestDatabase.createUser("IDX_USER", "ipw");
        // The licence flag is JVM-wide state, and tearDown switches it off so that later test
        // classes are not affected.
        LicenseHandler.getInstance().setLicensedForTest(true);
    }

    @AfterAll
    static void tearDown() {
        LicenseHandler.getInstance().setLicensedForTest(false);
    }

    /** Configures a server on a free port of this machine, indexing synchronously. */
    static void configureServer(String... more) throws Exception {
        // Synchronous indexing makes createIndex return with the index in place; extra settings
        // follow as key and value pairs.
        List<String> settings = new ArrayList<>(List.of("beldetia.jchem.cartridge.indexingIsAsynch", "false"));
        settings.addAll(List.of(more));
        // Each call picks a new temporary directory and free port, so the servers of earlier tests
        // do not clash.
        TestServer.configureServer(Files.createTempDirectory("jchem-dist").toFile(), TestServer.freePort(),
                "jcc-dist", settings.toArray(new String[0]));
    }

    private static SearchInfo search(String table, String[] search) {
        // Only the Tanimoto search needs a DissimilaritySearchInfo; the index is always named
        // after the table with IDX appended.
        SearchInfo info = IndexImplTest.info(search[0].equals("JC_TANIMOTO") ? new DissimilaritySearchInfo()
                : new SearchInfo(), table, table + "IDX");
        info.jccOperator = search[0];
        info.query = new InputData(search[1]);
        info.options = search[2];
        double start = Double.parseDouble(search[3]);
        double stop = Double.parseDouble(search[4]);
        // The Tanimoto row has stop NaN, and NaN equals nothing, so 0.3 == NaN is false and that
        // row takes 4; the other rows have equal bounds and take 13.
        info.predicateInfo = new PredicateInfo(start, stop, start == stop ? 13 : 4);
        return info;
    }

    /** The ids of the base table rows each search finds, in the order returned. */
    static List<List<String>> searchAll(String table) throws Exception {
        List<List<String>> found = new ArrayList<>();
        for (String[] search : SEARCHES) {
            List<String> ids = new ArrayList<>();
            // Each hit is a rowid in bytes, turned into a string and looked up in the base table
            // with one query per hit, keeping the order of the hits.
            for (byte[] hit : TestServer.hits(new JChemSearchImpl().search(search(table, search)))) {
                ids.add(IndexImplTest.rows("SELECT id FROM idx_user." + table + " WHERE rowid = '"
                        + ByteArrayConverterUtil.convertToString(hit) + "'").get(0));
            }
            found.add(ids);
        }
        return found;
    }

    /** Creates a table of the structures and an index on it, its cache loaded as the index is built. */
    static TableOpInfo createIndex(String table) throws Exception {
        IndexImplTest.baseTable(table, SMILES);
        IndexCreateInfo create = IndexImplTest.info(new IndexCreateInfo(), table, table + "IDX");
        create.loadCache = true;
        new IndexImpl().createIndex(create);
        // The returned TableOpInfo names the same table and index for the cache administration
        // calls.
        return IndexImplTest.info(new TableOpInfo(), table, table + "IDX");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void sameJvmNodesIndexLoadSearchAndUnloadATableAsWithoutNodes(boolean nodesConnect) throws Exception {
        configureServer("distributed.in.same.jvm", "true", "distributed.cache.count", "2",
                "distributed.nodes.use.connection", String.valueOf(nodesConnect));
        // Each run uses its own table name, so the second run does not meet the first run's table.
        String name = nodesConnect ? "DSJC" : "DSJU";
        EmbeddedJccServer server = new EmbeddedJccServer();
        server.start();
        List<List<String>> onNodes;
        try {
            TableOpInfo table = createIndex(name);
            List<List<String>> afterIndexing = searchAll(name);
            // Unloading and reloading the cache through AdminImpl puts it on the same-JVM nodes;
            // the searches must then return what they did right after indexing.
            AdminImpl admin = new AdminImpl();
            admin.unLoadCache(table);
            admin.loadCache(table, true, false);
            onNodes = searchAll(name);
            assertEquals(afterIndexing, onNodes);
            // Takes the rowids of ids 0 and 2, joined by spaces, and asks for them hit-colored
            // against the benzene search; exactly one of the returned structures carries hitAtoms.
            String rowids = String.join(" ", IndexImplTest.rows("SELECT rowid FROM idx_user." + name
                    + " WHERE id IN (0, 2)"));
            String[] shown = new JChemSearchImpl().hitColorAndAlign(search(name, SEARCHES[0]), rowids,
                    "hitColoring:y");
            assertEquals(1, Stream.of(shown).filter(mrv -> mrv.contains("hitAtoms")).count());
            admin.unLoadCache(table);
        } finally {
            server.stop();
        }
        // With the server stopped and a plain configuration, searching the same table must give
        // what the nodes gave.
        configureServer();
        assertEquals(searchAll(name), onNodes);
    }

    /** Starts a JChem Server in a child JVM on the port, with a configuration of its own on the same database. */
    static Process startNode(int port) throws Exception {
        // The node copies the master's configuration, so it uses the same database, but it gets
        // its own port, log and licence directories, and the node list setting is dropped.
        File dir = Files.createTempDirectory("jchem-node").toFile();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty(JccConfig.CONFIG_FILE_KEY))) {
            props.load(in);
        }
        props.setProperty("jchem.server.port", String.valueOf(port));
        props.setProperty("logging.output.dir", new File(dir, "logs").getPath());
        props.setProperty("license.dir", new File(dir, "licenses").getPath());
        props.remove("search.node.list.file");
        File config = new File(dir, "jcart.properties");
        try (OutputStream out = new FileOutputStream(config)) {
            props.store(out, null);
        }
        // AdminImpl's start command runs the node in a child JVM without a password prompt, and
        // its output goes to out.txt in the node's directory.
        Process node = TestServer.java(AdminImpl.class, "--no-pwprompt", "--config-file", config.getPath(), "start")
                .redirectOutput(new File(dir, "out.txt")).start();
        TestServer.directory(port);
        return node;
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void rmiNodeIndexesCachesAndSearchesATableAndIsAdministered(boolean nodesConnect) throws Exception {
        // The master reaches the node by this locator, which is the single line of nodes.txt.
        String node = "localhost:" + nodePort;
        configureServer("search.node.list.file", "nodes.txt", "distributed.nodes.use.connection",
                String.valueOf(nodesConnect));
        String name = nodesConnect ? "DRMIC" : "DRMIU";
        // nodes.txt is written beside the configuration file, where the relative name in
        // search.node.list.file is looked up.
        Files.writeString(new File(new File(System.getProperty(JccConfig.CONFIG_FILE_KEY)).getParentFile(),
                "nodes.txt").toPath(), node + "\n");
        Process nodeServer = startNode(nodePort);
        String config = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        System.clearProperty(JccConfig.CONFIG_FILE_KEY); // the node list is found beside the configuration given
        EmbeddedJccServer server = new EmbeddedJccServer();
        List<List<String>> onNode;
        try {
            // The master starts from the saved configuration path, now that the property is
            // cleared.
            AdminImpl.startEmbeddedServer(config);
            TableOpInfo table = createIndex(name);
            onNode = searchAll(name);
            AdminImpl admin = new AdminImpl();
            admin.unLoadCache(table);
            admin.loadCache(table, true, false);
            assertEquals(onNode, searchAll(name));

            // The node's entry comes last in the memory report and lists the cached table.
            GlobalMemoryInfo[] memory = admin.getGlobalMemoryInfo();
            assertEquals(node, memory[memory.length - 1].node);
            assertTrue(Arrays.deepToString(memory[memory.length - 1].cachedTables).contains(name));
            assertTrue(admin.threadDump().contains("Thread dump on node: " + node + "\n"));
            // Tunnel calls for the index user also run on the node while it is up; they fail once
            // it is gone.
            SessionInfo user = new SessionInfo("dist", "idx_user", "ipw");
            new RmiTunnelImpl().process(user);
            new RmiTunnelImpl().purgeConnectionCache("idx_user");

            admin.changeNode(node, "127.0.0.1:" + nodePort);
            admin.restartNewNodes(user);
            assertEquals(onNode, searchAll(name));
            assertThrows(RemoteException.class, () -> admin.changeNode(node, node));
            admin.changeNode("127.0.0.1:" + nodePort, node);

            // Killing the node makes each distributed call below fail, and the memory report
            // shrinks to a single entry.
            nodeServer.destroy();
            nodeServer.waitFor();
            assertThrows(RemoteException.class, () -> admin.loadCache(table, true, false));
            assertThrows(RemoteException.class, () -> new RmiTunnelImpl().process(user));
            assertThrows(RemoteException.class, () -> new RmiTunnelImpl().purgeConnectionCache("idx_user"));
            assertThrows(RemoteException.class, () -> admin.restartNewNodes(user));
            assertEquals(1, admin.getGlobalMemoryInfo().length);
        } finally {
            // Destroying a process that has already ended does no harm, so the node is ended here
            // however the test leaves.
            nodeServer.destroy();
            server.stop();
        }
        configureServer();
        assertEquals(searchAll(name), onNode);
    }

    /** Starts a substructure search on the node and takes its hits (cd_ids) as they come until it ends. */
    private static List<Integer> searchOnNode(NodeSearchImpl search, int id, DistributedTableInfo table, String query)
            throws Exception {
        search.startSearchOnNode(id, new DistributedSearchParameters(table, new JChemSearchOptions(2), query, false,
                null, null, 2));
        List<Integer> hits = new ArrayList<>();
        AvailableHitsOnNode available;
        // Hits are taken in batches until the node reports the search has ended; the collected
        // list must then equal the search's final results, in the same order.
        do {
            available = search.getAvailableNewHits(id);
            for (int hit : available.getHits()) {
                hits.add(hit);
            }
        } while (available.isRunning());
        assertEquals(hits, search.getResults(id).getResultContexts());
        return hits;
    }

    /**
     * The rowid is made up from the cd_id; the record is passed to a node cache refresh and is
     * never written to the database.
     */
    private static StructureRecord record(long cdId, String smiles) {
        StructureRecord sr = new StructureRecordImpl();
        sr.setId(cdId);
        sr.setRowid("r" + cdId);
        sr.setStructure(smiles);
        return sr;
    }

    @Test
    void nodeServicesKeepACacheAndRunSearchesOnIt() throws Exception {
        configureServer();
        DistributedTableInfo table = createIndex("DNODE").getDistributedTableInfo();
        List<Integer> carbon = new ArrayList<>();
        // Expected hits: the even cd_ids whose SMILES holds an uppercase C, matching the even ids
        // the node's cache is given, in ascending order.
        for (String row : IndexImplTest.rows("SELECT cd_id FROM idx_user.dnodeidx_jcx WHERE cd_smiles LIKE '%C%'"
                + " AND MOD(cd_id, 2) = 0 ORDER BY cd_id")) {
            carbon.add(Integer.valueOf(row));
        }
        NodeCacheImpl cache = new NodeCacheImpl();
        NodeSearchImpl search = new NodeSearchImpl();
        SessionInfo user = new SessionInfo("node", "idx_user", "ipw");
        IdAcceptor evenIds = new IdAcceptor(0, 2);
        JccConnectionHandlerFactory connections = new JccConnectionHandlerFactory();
        // The first call creates and loads the even-id cache and returns true; the same call again
        // returns false.
        assertTrue(cache.createAndLoadCacheOnNode(evenIds, table, connections, user, "JCHEMPROPERTIES"));
        assertFalse(cache.createAndLoadCacheOnNode(evenIds, table, connections, user, "JCHEMPROPERTIES"));

        List<Integer> hits = searchOnNode(search, 1, table, "C");
        // Hits come in the order they are found, so they are sorted before being compared with the
        // ordered SQL result.
        hits.sort(null);
        assertEquals(carbon, hits);
        // cd_id 1 is odd and lies outside the even ids the cache was given; its slot in the result
        // is null, while the carbon hit is colored.
        String[] shown = search.getHitsAsMolecules(1, new int[] {carbon.get(0), 1}, "hitColoring:y", null)
                .getStructures();
        assertTrue(shown[0].contains("hitAtoms"), shown[0]);
        assertNull(shown[1]);
        // After dispose, search 1 is unknown to the node, and asking for its hits throws.
        search.dispose(1);
        assertThrows(RemoteException.class, () -> search.getAvailableNewHits(1));

        // Record 100 with SMILES CCN is added, and the id of the first carbon hit is passed in the
        // array; the CN search afterwards finds 100 alone.
        cache.refreshCacheOnNode(table, List.of(record(100, "CCN")), List.of(), new int[] {carbon.get(0)});
        assertEquals(List.of(100), searchOnNode(search, 2, table, "CN"));
        // Search 3 is stopped and awaited, and it must then report that it is not running.
        search.startSearchOnNode(3, new DistributedSearchParameters(table, new JChemSearchOptions(2), "C", false,
                null, null, 1));
        search.stopSearch(3);
        search.waitUntilSearchComplete(3);
        assertFalse(search.isRunning(3));

        // A refresh with null lists fails, and the cache administration timeout must be the same
        // afterwards as before.
        long timeout = CachePool.getCacheAdministrationTimeout();
        assertThrows(RemoteException.class, () -> cache.refreshCacheOnNode(table, null, null, null));
        assertEquals(timeout, CachePool.getCacheAdministrationTimeout());
        // Once the cache is deleted, new searches on it throw RemoteException, and a refresh with
        // empty lists and no ids is refused with IllegalArgumentException.
        cache.deleteCacheOnNode(table);
        search.dispose(3);
        assertThrows(RemoteException.class, () -> searchOnNode(search, 4, table, "C"));
        assertThrows(IllegalArgumentException.class,
                () -> cache.refreshCacheOnNode(table, List.of(), List.of(), new int[0]));

        // A connection handler is opened only to read the table's metadata and is closed in
        // finally.
        ConnectionHandler ch = JccConnectionManager.getInstance().createConnectionHandler(user, "JCHEMPROPERTIES",
                ModuleInfo.create(DistributedSearchTest.class, "test"));
        CachedTargetCollectionMetaData md;
        try {
            md = new CachedTargetCollectionMetaData(PersistenceObjectFactory.createStructureCollectionMetaData(ch, true,
                    table.getTableName()));
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
        // An empty cache without a connection is built from that metadata: C finds nothing until
        // refresh adds record 102, and then C finds 102 alone.
        assertTrue(cache.createEmptyUnconnectedCacheOnNode(evenIds, table, md));
        assertEquals(List.of(), searchOnNode(search, 5, table, "C"));
        cache.refreshCacheOnNode(table, List.of(record(102, "CCO")), List.of(), new int[0]);
        assertEquals(List.of(102), searchOnNode(search, 6, table, "C"));
        cache.deleteCacheOnNode(table);
    }
}
