/*
 * Tests EvalTableScannerImpl scans that filter index rows by a Chemical Terms expression or by a
 * user-defined function class. setUp builds index EVAL with a stored MW column, plus a JChem table
 * JEVAL with one row inserted before a second process call and one after it. It also records each
 * rowid's id in ids, so drain can turn hit rowids into readable sets. Every request uses session
 * eval-session and scan id 7, which the error-cache test uses to read back logged row errors.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.JChemCartEvalModule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.rmi.impl.scanresult.AutoCalcCtColScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluatorScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class EvalTableScannerImplTest {

    /**
     * Maps a rowid string to a label: base rows use their numeric id and JEVAL rows use "J" plus
     * cd_id. Filled once in setUp and read by drain.
     */
    private static final Map<String, String> ids = new HashMap<>();

    private final EvalTableScannerImpl scanner = new EvalTableScannerImpl();

    /** A user-defined function: whether the structure contains the first parameter (with none: is long). */
    public static class Has implements JChemCartModule {
        @Override
        public Object doFunc(String[] args) {
            // A null structure is never a hit. With a parameter the result is a containment test;
            // without one, any structure longer than three characters matches.
            return args[0] != null && (args.length > 1 ? args[0].contains(args[1]) : args[0].length() > 3);
        }
    }

    /** Its evaluation module: the result as it is. */
    public static class Has_eval implements JChemCartEvalModule {
        @Override
        public boolean eval(Object result, String predicate) {
            // The cast requires doFunc to return a Boolean.
            return (Boolean) result;
        }
    }

    /** An index with a Chemical Terms column MW (mass()) and a JChem table with a structure not regenerated. */
    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.createOwner();
        TestDatabase.createUser("IDX_USER", "ipw");
        TestDatabase.configure("beldetia.jchem.cartridge.indexingIsAsynch", "false");
        // Gives base rows with ids 0 to 4; the last one has a null structure.
        IndexImplTest.createIndex("EVAL", "EVALIDX", "CCO", "c1ccccc1", "Oc1ccccc1", "CC(=O)O", null);
        JcTableInfo table = new JcTableInfo();
        table.operation = 1;
        table.tableName = "JEVAL";
        table.sessionInfo = IndexImplTest.SESSION;
        table.jcPropTableName = "JCHEMPROPERTIES";
        new RmiTunnelImpl().process(table);
        IndexImplTest.sql("INSERT INTO idx_user.jeval (cd_structure) VALUES (STRINGTOUTF8('CCO'))");
        table.operation = 2;
        new RmiTunnelImpl().process(table);
        IndexImplTest.sql("INSERT INTO idx_user.jeval (cd_structure) VALUES (STRINGTOUTF8('C1CC'))");
        // Each result line is "rowid id", so splitting on the space separates the key from the
        // label.
        for (String row : IndexImplTest.rows("SELECT rowid, '' || id FROM idx_user.eval UNION ALL"
                + " SELECT rowid, 'J' || cd_id FROM idx_user.jeval")) {
            ids.put(row.split(" ")[0], row.split(" ")[1]);
        }
    }

    /**
     * Fills the request fields that every scan shares. scanId 7 and session eval-session are the
     * key later used to look up cached errors.
     */
    private static <T extends TableScanInfo> T info(T info, String options, double start, double stop, int op) {
        IndexImplTest.info(info, "EVAL", "EVALIDX");
        info.sessionInfo = new SessionInfo("eval-session", "idx_user", "ipw");
        info.options = options;
        info.predicateInfo = new PredicateInfo(start, stop, op);
        info.structureColumnName = "cd_smiles";
        info.scanId = 7;
        return info;
    }

    private static EvalChemTermInfo chemTerms(String expression, String options, double start, double stop) {
        EvalChemTermInfo info = info(new EvalChemTermInfo(), options, start, stop, 4);
        info.evalOptions = new InputData(expression);
        return info;
    }

    /**
     * Converts each hit's bytes to a rowid string and maps it to its label. The TreeSet sorts the
     * labels, so comparing toString() output is stable; a rowid missing from ids becomes null.
     */
    private static Set<String> drain(TableScan scan) throws Exception {
        Set<String> found = new TreeSet<>();
        for (byte[] hit : TestServer.hits(scan)) {
            found.add(ids.get(ByteArrayConverterUtil.convertToString(hit)));
        }
        return found;
    }

    @Test
    void chemicalTermsAreReadFromTheirColumnOrEvaluatedRowByRow() throws Exception {
        // mass() matches the stored MW column, so the scan reads that column instead of
        // evaluating. With 50 as start, the hits are benzene 78, phenol 94 and acetic acid 60, but
        // not ethanol at 46.
        TableScan stored = scanner.scan(chemTerms("mass()", "", 50, Double.NaN), 2);
        assertInstanceOf(AutoCalcCtColScan.class, stored);
        assertEquals("[1, 2, 3]", drain(stored).toString());

        // atomCount() has no column, so each row is evaluated. With 9 as start, ethanol (9 atoms
        // including hydrogens), benzene (12) and phenol (13) match, and acetic acid (8) does not.
        TableScan evaluated = scanner.scan(chemTerms("atomCount()", "", 9, Double.NaN), 2);
        assertInstanceOf(EvaluatorScan.class, evaluated);
        assertEquals("[0, 1, 2]", drain(evaluated).toString());

        // Only benzene and phenol have a ring, which gives 2 hits. No structure reaches a mass of
        // 500.
        assertEquals(2, scanner.getHitCount(chemTerms("ringCount()", "", 1, Double.NaN)));
        assertEquals(0, scanner.getHitCount(chemTerms("mass()", "", 500, Double.NaN)));
        // The malformed expression surfaces as a RemoteException, whether from scan itself or
        // while the hits are read.
        assertThrows(RemoteException.class, () -> drain(scanner.scan(chemTerms("mass(", "", 1, Double.NaN), 2)));
    }

    @Test
    void userDefinedFunctionsFilterTheRows() throws Exception {
        // The parameters "O," are split on "," before they reach Has. The hits 0, 2 and 3 are the
        // structures containing O. With null parameters the length rule applies: CCO has exactly
        // three characters and fails, which gives 1, 2 and 3.
        UserDefFuncInfo info = info(new UserDefFuncInfo(), "", 1, 1, 13);
        info.userDefClassName = Has.class.getName();
        info.paramDelimiter = ",";
        info.parameters = "O,";
        assertEquals("[0, 2, 3]", drain(scanner.scan(info, 10)).toString());
        info.parameters = null;
        assertEquals("[1, 2, 3]", drain(scanner.scan(info, 10)).toString());
    }

    @Test
    void rowErrorsGoToTheErrorCacheOrHaltTheScan() throws Exception {
        // haltOnError:n in the options makes the invalid JEVAL row C1CC (cd_id 2) be skipped and
        // logged. Only J1 is returned, and the error is cached under the session and scan id.
        EvalChemTermInfo info = chemTerms("atomCount()", "haltOnError:n", 1, Double.NaN);
        info.jchemTable = true;
        info.indexTableQName = "IDX_USER.JEVAL";
        info.structureColumnName = "cd_structure";
        assertEquals("[J1]", drain(scanner.scan(info, 10)).toString());
        ErrorRecord[] errors = ErrorCacheImpl.instance().getErrors("eval-session", 7L, 10);
        assertEquals(1, errors.length);
        // The record text is passed as the failure message, so a mismatch shows what was logged.
        assertTrue(errors[0].toString().contains("cdId=2"), errors[0].toString());

        // Without the option, the same invalid row halts the scan with a message naming the
        // structure.
        info.options = "";
        RemoteException e = assertThrows(RemoteException.class, () -> drain(scanner.scan(info, 10)));
        assertTrue(e.getMessage().contains("C1CC"), e.getMessage());
    }
}
