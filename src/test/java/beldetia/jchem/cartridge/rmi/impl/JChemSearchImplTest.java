/*
 * Tests structure searches through JChemSearchImpl on two tables of one user: a cached index on a
 * seven-row table, and a two-row JChem structure table. The one-time setup builds both tables. It
 * then maps every rowid to a short readable id, so hits, which come back as byte arrays that
 * convert to rowid text, can be compared as plain id lists. A search is either run in one call and
 * drained, or run by id: searchReturnSearchId, then getNextHits until it returns null, then
 * disposeSearch. The licence flag is on for the whole class; the licence test switches it off and
 * restores it in a finally block.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.license.LicenseHandler;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class JChemSearchImplTest {

    /**
     * Maps rowid text to the id used in the assertions: "0" to "6" for SRCH rows, or "J" followed
     * by cd_id for JSRCH rows. It is filled once in setUp and only read afterwards, by ids(List).
     */
    private static final Map<String, String> ids = new HashMap<>();

    /**
     * Under JUnit's default per-method lifecycle, each test method gets its own instance.
     */
    private final JChemSearchImpl search = new JChemSearchImpl();

    /** A cached index on a table of structures (ids 0-6), and a JChem structure table of the same user. */
    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.createOwner();
        TestDatabase.createUser("IDX_USER", "ipw");
        // Sets the cartridge's asynchronous-indexing setting to false before the index is created,
        // because every later assertion expects all rows of SRCH to be searchable once setUp
        // returns.
        TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "false");
        // The structures get ids 0 to 6 in argument order. The last row has a null structure, and
        // no expected hit list contains it.
        IndexImplTest.baseTable("SRCH", "CCO", "c1ccccc1", "Oc1ccccc1", "Cc1ccccc1", "CC(=O)O", "C1CCCCC1", null);
        IndexCreateInfo create = IndexImplTest.info(new IndexCreateInfo(), "SRCH", "SRCHIDX");
        create.loadCache = true;
        new IndexImpl().createIndex(create);
        JcTableInfo table = new JcTableInfo();
        // The same JcTableInfo is sent through the tunnel twice: with operation 1 before the rows
        // exist, and with operation 2 after the two inserts.
        table.operation = 1;
        table.tableName = "JSRCH";
        table.sessionInfo = IndexImplTest.SESSION;
        table.jcPropTableName = "JCHEMPROPERTIES";
        new RmiTunnelImpl().process(table);
        // The two rows get cd_id 1 and 2, which searchesAJChemTable expects back as J1 and J2.
        IndexImplTest.sql("INSERT INTO idx_user.jsrch (cd_structure) VALUES (STRINGTOUTF8('CCO'))",
                "INSERT INTO idx_user.jsrch (cd_structure) VALUES (STRINGTOUTF8('c1ccccc1O'))");
        table.operation = 2;
        new RmiTunnelImpl().process(table);
        // The '' || prefix turns the numeric ids into text, and the JChem rows get a J in front.
        // Each returned row is "rowid id", split on the space into the key and the value.
        for (String row : IndexImplTest.rows("SELECT rowid, '' || id FROM idx_user.srch UNION ALL"
                + " SELECT rowid, 'J' || cd_id FROM idx_user.jsrch")) {
            ids.put(row.split(" ")[0], row.split(" ")[1]);
        }
        // Switched on for every test here; tearDown switches it off again after the last test.
        LicenseHandler.getInstance().setLicensedForTest(true);
    }

    @AfterAll
    static void tearDown() {
        LicenseHandler.getInstance().setLicensedForTest(false);
    }

    /**
     * Points the search at SRCH/SRCHIDX, then sets the operator, query and options. The predicate
     * (1, 1, 13) is the same one the parameterised test builds when its start and stop are equal.
     */
    private static SearchInfo info(SearchInfo info, String operator, String query, String options) {
        IndexImplTest.info(info, "SRCH", "SRCHIDX");
        info.jccOperator = operator;
        info.query = new InputData(query);
        info.options = options;
        info.predicateInfo = new PredicateInfo(1, 1, 13);
        return info;
    }

    /**
     * Redirects a search built by info(...) to the JSRCH table. All three fields are changed
     * together, and the index name becomes the table's qualified name.
     */
    private static SearchInfo jchemTable(SearchInfo info) {
        info.jchemTable = true;
        info.baseTableName = "JSRCH";
        info.indexTableQName = "IDX_USER.JSRCH";
        return info;
    }

    /** The base table ids of the hits (J and the cd_id for the JChem table), in the order found. */
    private static List<String> ids(List<byte[]> hits) {
        List<String> found = new ArrayList<>();
        for (byte[] hit : hits) {
            found.add(ids.get(ByteArrayConverterUtil.convertToString(hit)));
        }
        return found;
    }

    /**
     * Reads every hit of the scan through TestServer.hits and keeps the order in which the hits
     * were found.
     */
    private static List<String> drain(TableScan scan) throws Exception {
        return ids(TestServer.hits(scan));
    }

    /**
     * Columns: operator | query | options | start | stop | expected ids. Example: "C" with 1..1
     * finds 0, 3, 4 and 5 (the rows with a non-aromatic carbon). Benzene with 0..0 gives the rows
     * without a ring: 0, 4 and 5. A match count from 2 upward keeps 0, 4 and 5 and drops toluene
     * 3.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "JC_CONTAINS | c1ccccc1 | '' | 1 | 1 | [1, 2, 3]",
        "JC_CONTAINS | N | '' | 1 | 1 | []",
        "JC_CONTAINS | C | '' | 1 | 1 | [0, 3, 4, 5]",
        "JC_CONTAINS | c1ccccc1 | '' | 0 | 0 | [0, 4, 5]",
        "JC_CONTAINS | c1ccccc1 | ctFilter:mass() > 90 | 1 | 1 | [2, 3]",
        "JC_EQUALS | OCC | '' | 1 | 1 | [0]",
        "JC_COMPARE | CCOC(C)=O | t:superstructure | 1 | 1 | [0, 4]",
        "JC_MATCHCOUNT | C | '' | 2 | NaN | [0, 4, 5]",
        "JC_TANIMOTO | Cc1ccccc1 | '' | 0.5 | NaN | [3, 1]"})
    void searchesTheIndexWithTheOperatorsOptions(String operator, String query, String options, double start,
                                                 double stop, String expected) throws Exception {
        // Tanimoto needs the DissimilaritySearchInfo subtype; every other operator uses a plain
        // SearchInfo.
        SearchInfo info = info(operator.equals("JC_TANIMOTO") ? new DissimilaritySearchInfo() : new SearchInfo(),
                operator, query, options);
        // Equal bounds use code 13 and a range uses code 4. A NaN stop never equals start, so the
        // JC_MATCHCOUNT and JC_TANIMOTO rows always get 4.
        info.predicateInfo = new PredicateInfo(start, stop, start == stop ? 13 : 4);
        List<String> found = drain(search.search(info));
        // Only the Tanimoto row asserts the order in which hits were found (toluene 3 before
        // benzene 1); the other rows are sorted, so scan order does not matter for them.
        if (!operator.equals("JC_TANIMOTO")) {
            Collections.sort(found);
        }
        assertEquals(expected, found.toString());
    }

    @Test
    void searchesAJChemTable() throws Exception {
        // Both JSRCH rows, ethanol and phenol, contain an oxygen.
        SearchInfo info = jchemTable(info(new SearchInfo(), "JC_CONTAINS", "O", ""));
        assertEquals("[J1, J2]", drain(search.search(info)).toString());
    }

    @Test
    void cursorByIdChunksEarlyResultsCountsAndExecInfo() throws Exception {
        // The option caps each early-results chunk at 3 hits, and the earlyResults flag must be
        // set as well for chunked delivery.
        SearchInfo info = info(new SearchInfo(), "JC_CONTAINS", "C", "earlyResults:3 usrOpId:op1");
        info.earlyResults = true;
        long id = search.searchReturnSearchId(info);
        List<Integer> chunks = new ArrayList<>();
        List<byte[]> hits = new ArrayList<>();
        // getNextHits returns null once the search has no more hits, which ends the loop.
        for (byte[][] chunk = search.getNextHits(id); chunk != null; chunk = search.getNextHits(id)) {
            chunks.add(chunk.length);
            hits.addAll(List.of(chunk));
        }
        // Four hits with at most 3 per chunk need at least two chunks. The chunk sizes are printed
        // if the check fails.
        assertTrue(chunks.size() >= 2 && chunks.stream().allMatch(n -> n <= 3), chunks.toString());
        assertEquals("[0, 3, 4, 5]", new TreeSet<>(ids(hits)).toString());
        // After disposal the exec info is handed out exactly once: the first call returns it and
        // the second returns null.
        search.disposeSearch(id);
        SearchExecInfo exec = search.getSearchExecInfo(id);
        assertTrue(exec.screenedCountUnique >= 4 && exec.screenedCountTotal == exec.screenedCountUnique);
        assertNull(search.getSearchExecInfo(id));

        // Benzene is found in rows 1, 2 and 3, so the count is 3.
        assertEquals(3, search.getHitCount(info(new SearchInfo(), "JC_CONTAINS", "c1ccccc1", "")));
    }

    @Test
    void severalQueriesAreSearchedOneAfterTheOther() throws Exception {
        // Three queries separated by newlines are run one after the other. Acetic acid (4), found
        // by the first query, comes first; the union of all three queries is rows 0 to 4.
        SearchInfo info = info(new SearchInfo(), "JC_CONTAINS", "CC(O)=O\nc1ccccc1\nCO", "");
        List<String> found = drain(search.search(info));
        assertEquals("4", found.get(0));
        assertEquals("[0, 1, 2, 3, 4]", new TreeSet<>(found).toString());

        // hits fetched before the next query runs are not given again
        info = info(new SearchInfo(), "JC_CONTAINS", "c1ccccc1\nCc1ccccc1", "earlyResults:1");
        info.earlyResults = true;
        long id = search.searchReturnSearchId(info);
        List<byte[]> hits = new ArrayList<>();
        for (byte[][] chunk = search.getNextHits(id); chunk != null; chunk = search.getNextHits(id)) {
            hits.addAll(List.of(chunk));
        }
        search.disposeSearch(id);
        found = ids(hits);
        Collections.sort(found);
        // Benzene yields 1, 2 and 3. Toluene 3 would match the second query too, but it is listed
        // once.
        assertEquals("[1, 2, 3]", found.toString());
    }

    @Test
    void hitsAreColouredAndExported() throws Exception {
        // Inverts ids so a row can be looked up by its id; hitColorAndAlign takes rowids.
        Map<String, String> rowids = new HashMap<>();
        ids.forEach((rowid, id) -> rowids.put(id, rowid));
        // The rowids are joined by a space, toluene first and then ethanol, and the options ask
        // for hit colouring in #00ff00.
        String[] mrvs = search.hitColorAndAlign(info(new SearchInfo(), "JC_CONTAINS", "c1ccccc1", ""),
                rowids.get("3") + " " + rowids.get("0"), "hitColoring:y hitColor:#00ff00");
        assertEquals(2, mrvs.length);
        // The order of the returned molfiles is not assumed; the one that carries hitAtoms must be
        // toluene.
        String toluene = mrvs[0].contains("hitAtoms") ? mrvs[0] : mrvs[1];
        String ethanol = mrvs[0].contains("hitAtoms") ? mrvs[1] : mrvs[0];
        // In Cc1ccccc1, atom 1 is the methyl and atoms 2 to 7 are the ring matched by benzene.
        assertTrue(toluene.contains("> <hitAtoms>\n2,3,4,5,6,7") && toluene.contains("#00ff00"), toluene);
        assertTrue(!ethanol.contains("hitAtoms") && ethanol.contains("M  END"), ethanol);

        // For a JChem table the row is named by its cd_id ("2", phenol) rather than by a rowid.
        String[] jchem = search.hitColorAndAlign(jchemTable(info(new SearchInfo(), "JC_CONTAINS", "O", "")),
                "2", null);
        assertEquals(1, jchem.length);
        // An identifier that names no row of the table makes the whole call fail with a
        // RemoteException.
        assertThrows(RemoteException.class, () -> search.hitColorAndAlign(
                info(new SearchInfo(), "JC_CONTAINS", "C", ""), "AAAA", null));
    }

    @Test
    void mistakesAndAMissingLicenceAreReported() throws Exception {
        // The ring bond and the branch are left open, so the query does not parse.
        RemoteException e = assertThrows(RemoteException.class,
                () -> search.search(info(new SearchInfo(), "JC_CONTAINS", "C1CC(", "")));
        assertTrue(e.getMessage().contains("Invalid query"), e.getMessage());
        e = assertThrows(RemoteException.class,
                () -> search.search(info(new SearchInfo(), "JC_CONTAINS", "C", "colour:red")));
        assertTrue(e.getMessage().contains("Invalid search option"), e.getMessage());

        // Turned off only for this check; the finally block turns it back on so the remaining
        // tests still run licensed.
        LicenseHandler.getInstance().setLicensedForTest(false);
        try {
            e = assertThrows(RemoteException.class,
                    () -> search.search(info(new SearchInfo(), "JC_CONTAINS", "C", "")));
            assertTrue(e.getMessage().contains("No valid license for JChem Cartridge"), e.getMessage());
        } finally {
            LicenseHandler.getInstance().setLicensedForTest(true);
        }
    }

    @Test
    void searchIsDisposedOfWhenNotPingedForItsTimeout() throws Exception {
        // One hit per chunk and a result timeout of 1 second. After the first chunk, the test
        // stays idle for 2.5 seconds without polling, so the next call finds the search gone.
        SearchInfo info = info(new SearchInfo(), "JC_CONTAINS", "C", "earlyResults:1 resultTimeout:1");
        info.earlyResults = true;
        long id = search.searchReturnSearchId(info);
        assertEquals(1, search.getNextHits(id).length);
        Thread.sleep(2500);
        assertThrows(RemoteException.class, () -> search.getNextHits(id));
    }
}
