/*
 * Tests reactions run through JcReactImpl. reactSimple returns products as newline-terminated
 * text, or null when the products are written to a table. react returns a ReactProducts cursor
 * that is read in chunks until null and then disposed. setUp creates a user with acid and amine
 * tables, an empty table and a one-row standardizer table. A reactant is passed as either a
 * structure or a SELECT on one of these tables. Every call uses the same session. The task tests
 * check that a running reaction appears in TimeWatchedTask, and that no task is left after a kill
 * or a failure.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JcReactImplTest {

    /** Amide coupling: acid and amine to amide. */
    private static final String AMIDE = "[C:1](=[O:2])[OH].[N;!H0:4]>>[C:1](=[O:2])[N:4]";

    /**
     * Each row gives a structure and an id; the ids end up in product ids such as R1_ac_et.
     */
    private static final String ACIDS = "SELECT smiles, id FROM react_user.acids";

    private static final String AMINES = "SELECT smiles, id FROM react_user.amines";

    /**
     * Every call runs with this session, which is also used to run the reactant and standardizer
     * queries.
     */
    private static final SessionInfo SESSION = new SessionInfo("session", "react_user", "rpw");

    private final JcReactImpl reactor = new JcReactImpl();

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.createUser("REACT_USER", "rpw");
        TestDatabase.configure();
        // The amine 'bad' holds a structure that does not parse. ignoreErrors skips it in the
        // product-table test, and without ignoreErrors the same query fails. std_configs holds the
        // single configuration line read by the sql: standardizer option.
        execute("CREATE TABLE acids (smiles VARCHAR2(200), id VARCHAR2(20))",
                "INSERT INTO acids VALUES ('CC(=O)O', 'ac'), ('OC(=O)c1ccccc1', 'bz')",
                "CREATE TABLE amines (smiles VARCHAR2(200), id VARCHAR2(20))",
                "INSERT INTO amines VALUES ('NCC', 'et'), ('C1CCNCC1', 'pip'), ('NC(C', 'bad')",
                "CREATE TABLE no_amines (smiles VARCHAR2(200))",
                "CREATE TABLE std_configs (config VARCHAR2(200))",
                "INSERT INTO std_configs VALUES ('aromatize')");
    }

    /**
     * Each string, whether a structure or a SQL query, is wrapped as an InputData.
     */
    private static InputData[] reactants(String... structures) {
        return Arrays.stream(structures).map(InputData::new).toArray(InputData[]::new);
    }

    private String reactSimple(String reaction, String options, String... reactants) throws RemoteException {
        return reactor.reactSimple(new InputData(reaction), reactants(reactants), options, false, SESSION);
    }

    private static void execute(String... sql) throws Exception {
        try (Connection conn = TestDatabase.connect("REACT_USER", "rpw"); Statement stmt = conn.createStatement()) {
            // Makes the unqualified table names in setUp land in the REACT_USER schema.
            stmt.execute("SET SCHEMA REACT_USER");
            for (String s : sql) {
                stmt.execute(s);
            }
        }
    }

    private static List<String> rows(String sql) throws Exception {
        return TestDatabase.rows("REACT_USER", "rpw", sql);
    }

    @Test
    void reactSimpleGivesTheProductsAsText() throws Exception {
        // A single product comes back as one SMILES line ending in a newline.
        assertEquals("CC(=O)NCc1ccccc1\n", reactSimple(AMIDE, null, "CC(=O)O", "NCc1ccccc1"));
        assertTrue(reactSimple(AMIDE, "outFormat:mol", "CC(=O)O", "NCC").contains("M  END"));
    }

    @Test
    void reactStreamsProductsWithIdsInChunks() throws Exception {
        // two outcomes (the primary and the secondary amine react) of two products each, one id tag for each
        ReactProducts products = reactor.react(new InputData("[C:1](=[O:2])[OH:3].[N;!H0:4]>>[C:1](=[O:2])[N:4].[O:3]"),
                reactants("CC(=O)O", "NCCNC"), "reactionId:R reactantIds:A,B productIdTag:amide,water", false, true,
                SESSION, 3);
        try {
            // With a chunk size of 3, the four products come as 3 and then 1, and then null. Each
            // string carries {molprop} followed by the reaction id and the reactant ids joined by
            // underscores, here R_A_B.
            assertArrayEquals(new String[] {"CC(=O)NCCNC{molprop}R_A_B", "O{molprop}R_A_B",
                    "CC(=O)N(CCN)C{molprop}R_A_B"}, products.getNextProducts());
            assertArrayEquals(new String[] {"O{molprop}R_A_B"}, products.getNextProducts());
            assertNull(products.getNextProducts());
        } finally {
            products.dispose();
        }
    }

    @Test
    void permutedReactantsWithOwnIdTagsGetOneUnusedTag() throws Exception {
        // the amine carries a property of the name first tried for the common tag
        Molecule acid = new MolHandler("CC(=O)O").getMolecule();
        // The acid carries its id under ID1 and the amine under ID2, matching the reactantIdTags
        // option.
        acid.setProperty("ID1", "ac");
        Molecule amine = new MolHandler("NCC").getMolecule();
        amine.setProperty("ID2", "et");
        amine.setProperty("__genunifiedRtantIdTag", "x");
        ReactProducts products = reactor.react(new InputData(AMIDE), reactants(acid.toFormat("sdf"),
                amine.toFormat("sdf")), "permuteReactants:y reactantIdTags:ID1,ID2", false, true, SESSION, 5);
        // The product id ac_et is built from the ID1 and ID2 values. The preemptive 30-second
        // timeout fails the test instead of letting the call hang.
        assertArrayEquals(new String[] {"CC(=O)NCC{molprop}ac_et"},
                assertTimeoutPreemptively(Duration.ofSeconds(30), products::getNextProducts));
        products.dispose();
    }

    @Test
    void optionsShapeTheReaction() throws Exception {
        // a diacid with two amines (ratio), equal product lists once (the two NH2 of the diamine), a mapped reaction
        assertEquals("C(=O)(CC(=O)NCC)NCC\n", reactSimple("[OH][C:1](=[O:2])[C:9][C:5](=[O:6])[OH].[N;!H0:4].[N;!H0:7]"
                + ">>[N:4][C:1](=[O:2])[C:9][C:5](=[O:6])[N:7]", "ratio:1:2", "OC(=O)CC(=O)O", "NCC"));
        // The diamine's two NH2 groups give equal product lists. They are kept once by default,
        // and twice with allowDuplProdLists:y.
        assertEquals("CC(=O)NCCN\n", reactSimple(AMIDE, null, "CC(=O)O", "NCCN"));
        assertEquals("CC(=O)NCCN\nCC(=O)NCCN\n", reactSimple(AMIDE, "allowDuplProdLists:y", "CC(=O)O", "NCCN"));
        // The reaction is output as SMILES with map numbers only on the atoms whose bonds change:
        // the carbonyl carbon (1) and the nitrogen (2).
        assertEquals("C[C:1](=O)O.[NH2:2]CC>>C[C:1](=O)[NH:2]CC\n",
                reactSimple(AMIDE, "outputType:reaction outputReactionMappingStyle:changing", "CC(=O)O", "NCC"));
    }

    @Test
    void sqlStandardizerIsReadWithTheCallersSession() throws Exception {
        // The standardizer configuration is read by the SQL query. The acid given in Kekulé form
        // comes out aromatic, as the stored 'aromatize' line asks.
        assertEquals("C(=O)(c1ccccc1)NCC\n", reactSimple(AMIDE,
                "standardizer:sql:SELECT config FROM react_user.std_configs", "OC(=O)C1=CC=CC=C1", "NCC"));
    }

    @Test
    void sqlReactantsGiveProductsIntoAPlainTable() throws Exception {
        execute("CREATE TABLE products (smiles VARCHAR2(400), product_id VARCHAR2(100))");
        // Null is returned because the products go into the table. ignoreErrors drops the 'bad'
        // amine, leaving 2 acids times 2 amines, i.e. four rows.
        assertNull(reactSimple(AMIDE, "productTable:react_user.products productColName:smiles "
                + "productIdColName:product_id reactionId:R1 ignoreErrors:y", ACIDS, AMINES));
        assertEquals(List.of("R1_ac_et CC(=O)NCC", "R1_ac_pip CC(=O)N1CCCCC1", "R1_bz_et C(=O)(c1ccccc1)NCC",
                "R1_bz_pip C(=O)(c1ccccc1)N2CCCCC2"),
                rows("SELECT product_id, smiles FROM react_user.products ORDER BY product_id"));
    }

    @Test
    void productsGoIntoAJChemStructureTable() throws Exception {
        // Operation 1 through the tunnel creates a JChem molecule table whose MW column is filled
        // by mass(). product_id is an extra column.
        JcTableInfo create = new JcTableInfo();
        create.operation = 1;
        create.tableName = "PRODUCTS_JC";
        create.options = "tableType:molecules ctColCfg:MW=mass()";
        create.colDefs = "mw NUMBER, product_id VARCHAR2(100)";
        create.sessionInfo = SESSION;
        create.jcPropTableName = "JCHEMPROPERTIES";
        new RmiTunnelImpl().process(create);

        // The product is written to the JChem table, with ac_et in product_id.
        assertNull(reactSimple(AMIDE, "productTable:PRODUCTS_JC productTableJcpt:JCHEMPROPERTIES "
                + "productIdColName:product_id reactantIds:ac,et", "CC(=O)O", "NCC"));
        // The first row gets cd_id 1. The formula and the MW value are filled by the table, and
        // the mass is rounded to two places (87.12) for the comparison.
        assertEquals(List.of("1 CC(=O)NCC C4H9NO 87.12 ac_et"), rows("SELECT cd_id, cd_smiles, cd_formula,"
                + " ROUND(mw, 2), product_id FROM react_user.products_jc"));
    }

    @Test
    void reactionIsListedAndKilledAsATask() throws Exception {
        ReactProducts products = reactor.react(new InputData(AMIDE), reactants("CC(=O)O", "NCC"), null, false, false,
                SESSION, 0);
        // The stub is taken before the kill, so the call afterwards reaches an object that is no
        // longer exported and fails with NoSuchObjectException.
        ReactProducts stub = (ReactProducts) RemoteObject.toStub(products);
        TaskInfo[] tasks = TimeWatchedTask.getTaskInfos("REACT_USER");
        assertEquals(1, tasks.length);
        // The description records the reaction, the reactant list and the options (null here).
        assertEquals("reaction=" + AMIDE + ", reactants=[CC(=O)O, NCC], options=null", tasks[0].description);

        // The user name is given in lower case here and still matches the task listed under
        // REACT_USER; 1 task is reported killed.
        assertEquals(1, TimeWatchedTask.killTask("react_user", tasks[0].id));
        assertEquals(0, TimeWatchedTask.getTaskInfos("REACT_USER").length);
        assertThrows(NoSuchObjectException.class, stub::getNextProducts);
    }

    @Test
    void emptyReactantSourceGivesNoProducts() throws Exception {
        // The amine query returns no rows, so there is nothing to react and null comes back.
        assertNull(reactSimple(AMIDE, null, "CC(=O)O", "SELECT smiles FROM react_user.no_amines"));
    }

    @Test
    void mistakesComeBackAsRemoteExceptions() {
        assertThrows(StructureFormatException.class, () -> reactSimple(AMIDE, null, "CC(=O)O", "NC(C"));
        RemoteException e = assertThrows(RemoteException.class,
                () -> reactSimple(AMIDE, "colour:red", "CC(=O)O", "NCC"));
        assertTrue(e.getMessage().contains("Unknown option: colour"), e.getMessage());
        // a structure of a reactant query that does not parse stops the reaction unless errors are ignored
        assertThrows(StructureFormatException.class, () -> reactSimple(AMIDE, null, ACIDS, AMINES));
        // None of the failed calls leaves a task registered.
        assertEquals(0, TimeWatchedTask.getTaskInfos("REACT_USER").length);
    }
}
