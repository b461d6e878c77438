/*
 * Tests that DmlImpl turns a structure insert request into the same index row that index creation
 * writes. It also checks that multi-record input gives one response per record, that external
 * fingerprints are parsed, and that acceptance of a structure depends on the table type. setUp
 * reuses IndexImplTest's user and builds index DMLIDX over a single phenol row, so the fingerprint
 * query has exactly one stored row to compare against.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.RemoteException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmlImplTest {

    private final DmlImpl dml = new DmlImpl();

    @BeforeAll
    static void setUp() throws Exception {
        IndexImplTest.setUp();
        // A single base row keeps the fingerprint query in the first test down to one line of
        // output.
        IndexImplTest.createIndex("DML", "DMLIDX", "OC1=CC=CC=C1");
    }

    /**
     * Points the request at the index table built in setUp. haltOnError decides whether an invalid
     * structure comes back as a flagged row or as a RemoteException.
     */
    private static InsertReqData request(String structure, boolean haltOnError) {
        InsertReqData request = new InsertReqData();
        request.userInfo = IndexImplTest.SESSION;
        request.tableName = "IDX_USER.DMLIDX_JCX";
        request.propTableName = "JCHEMPROPERTIES";
        request.tableTimeStamp = "1";
        request.haltOnError = haltOnError;
        request.setStructure(new InputData(structure));
        return request;
    }

    @Test
    void insertDataAreTheIndexRowOfTheStructure() throws Exception {
        InsertRespData row = dml.createInsertData(request("OC1=CC=CC=C1", false));
        // Joins the values into one string so that one assertion shows them all. 94 is the rounded
        // mass, 0 the invalid flag, and MW the first Chemical Terms column name from createIndex's
        // autoCalcCtsWcn.
        assertEquals("C6H6O 94 0 MW", row.formula + " " + Math.round(row.mass) + " " + row.invalid + " "
                + row.ctColNamesAndValues[0][0]);
        // Joins the fingerprint ints with single spaces, the same format rows() uses for a row, so
        // the result can be compared with the stored cd_fp1..cd_fp16.
        StringBuilder fps = new StringBuilder();
        for (int fp : row.fps) {
            fps.append(fps.length() > 0 ? " " : "").append(fp);
        }
        assertEquals(IndexImplTest.rows("SELECT cd_fp1, cd_fp2, cd_fp3, cd_fp4, cd_fp5, cd_fp6, cd_fp7, cd_fp8, cd_fp9,"
                + " cd_fp10, cd_fp11, cd_fp12, cd_fp13, cd_fp14, cd_fp15, cd_fp16 FROM idx_user.dmlidx_jcx"),
                List.of(fps.toString()));

        // C1CC is not a valid structure. Without halting it comes back with invalid set to 1 and
        // its text in the error message; with haltOnError the same input throws instead.
        InsertRespData bad = dml.createInsertData(request("C1CC", false));
        assertEquals(1, bad.invalid);
        assertTrue(bad.errors[0].contains("C1CC"));
        assertThrows(RemoteException.class, () -> dml.createInsertData(request("C1CC", true)));
    }

    @Test
    void multiInsertDataHaveOneRowForEachRecord() throws Exception {
        // Two newline-separated records give two responses, each with its own SMILES and formula;
        // the second one has no structure field set.
        InsertRespData[] rows = dml.createMultiInsertData(request("CCO\nc1ccccc1\n", false));
        assertEquals("CCO C2H6O, c1ccccc1 C6H6", rows[0].smilesOrSmarts + " " + rows[0].formula + ", "
                + rows[1].smilesOrSmarts + " " + rows[1].formula);
        assertNull(rows[1].structure);
    }

    @Test
    void externalFingerprintsAreParsed() throws Exception {
        InsertFpReqData request = new InsertFpReqData();
        // The fingerprint string is space-separated integers, and negative values are kept. A
        // token that is not a number makes the call fail with RemoteException.
        request.fpAsBitString = "1 2 -3";
        assertArrayEquals(new int[] {1, 2, -3}, dml.createInsertData(request).fps);
        request.fpAsBitString = "1 two";
        assertThrows(RemoteException.class, () -> dml.createInsertData(request));
    }

    @Test
    void insertableStructuresDependOnTheTableType() throws Exception {
        // Table type 0 accepts the molecule and rejects the reaction CC>>CO; table type 1 does the
        // reverse.
        assertTrue(dml.isInsertable(new InputData("CCO"), 0));
        assertFalse(dml.isInsertable(new InputData("CC>>CO"), 0));
        assertTrue(dml.isInsertable(new InputData("CC>>CO"), 1));
        assertFalse(dml.isInsertable(new InputData("CCO"), 1));
    }
}
