/*
 * Tests RmiTunnelImpl.process against a test database, checking each request's effects through
 * separate JDBC connections. Each request is a JcTableInfo whose integer operation selects the
 * action. Setup runs once before any test: it creates the TUNNEL_USER account and configures the
 * database, so every request built by info() can log in as that user. The first test calls
 * operations 1, 2, 4, 3 and 4 again on one table, in that order, because each step reads the table
 * state the previous step left.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RmiTunnelImplTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets its
     * own tunnel.
     */
    private final RmiTunnelImpl tunnel = new RmiTunnelImpl();

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.createUser("TUNNEL_USER", "tpw");
        TestDatabase.configure();
    }

    /**
     * Only the operation, table name and options vary between calls; the session credentials and
     * the property table name are the same for every request.
     */
    private static JcTableInfo info(int operation, String table, String options) {
        JcTableInfo info = new JcTableInfo();
        info.operation = operation;
        info.tableName = table;
        info.options = options;
        info.sessionInfo = new SessionInfo("session", "tunnel_user", "tpw");
        info.jcPropTableName = "JCHEMPROPERTIES";
        return info;
    }

    @Test
    void createRegenerateListAndDropAStructureTable() throws Exception {
        // The ctColCfg option maps the MW and ATOMS columns, declared in colDefs below, to
        // chemical terms. A successful create returns null.
        JcTableInfo create = info(1, "MOLS", "tableType:molecules ctColCfg:MW=mass();ATOMS=atomCount()");
        create.colDefs = "mw NUMBER, atoms NUMBER, name VARCHAR2(20)";
        create.fpProps = new int[] {64, 3, 5};
        assertNull(tunnel.process(create));

        // The inserts fill only cd_structure and name; the regenerate request below is expected to
        // fill the other columns.
        try (Connection conn = TestDatabase.connect("TUNNEL_USER", "tpw");
             PreparedStatement insert = conn.prepareStatement(
                     "INSERT INTO tunnel_user.mols (cd_structure, name) VALUES (?, ?)")) {
            insert.setBytes(1, "CCO".getBytes(StandardCharsets.UTF_8));
            insert.setString(2, "ethanol");
            insert.executeUpdate();
            insert.setBytes(1, "C1=CC=CC=C1".getBytes(StandardCharsets.UTF_8));
            insert.setString(2, "benzene");
            insert.executeUpdate();

            // The return value of regenerate is not checked, only the rows it leaves behind.
            JcTableInfo regenerate = info(2, "MOLS", null);
            regenerate.standardizerConfig = "aromatize";
            tunnel.process(regenerate);

            // The last selected column, index 10, counts the CD_FP% columns of the table; with
            // cd_fp1 and cd_fp2 present it is expected to be 2.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT rowid, cd_id, cd_smiles, cd_formula, cd_sortable_formula,"
                         + " mw, atoms, cd_fp1, cd_fp2, (SELECT COUNT(*) FROM all_tab_cols WHERE owner = 'TUNNEL_USER'"
                         + " AND table_name = 'MOLS' AND column_name LIKE 'CD_FP%') FROM tunnel_user.mols ORDER BY cd_id")) {
                assertTrue(rs.next());
                assertEquals(36, rs.getString(1).length());
                // Ethanol's row reads: cd_id 1, SMILES CCO, formula C2H6O, sortable formula with
                // each element count padded to five digits, 9 atoms (2 C + 6 H + 1 O), and 2
                // fingerprint columns.
                assertEquals("1 CCO C2H6O C00002H00006O00001 9 2", rs.getString(2) + " " + rs.getString(3) + " "
                        + rs.getString(4) + " " + rs.getString(5) + " " + rs.getInt(7) + " " + rs.getInt(10));
                assertEquals(46.07, rs.getDouble(6), 0.01);
                // At least one of the two fingerprint words must have a bit set.
                assertTrue(rs.getInt(8) != 0 || rs.getInt(9) != 0);
                assertTrue(rs.next());
                // Benzene was inserted in Kekulé form and comes back as aromatic SMILES after the
                // "aromatize" standardizer.
                assertEquals("2 c1ccccc1 C6H6", rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
            }
        }
        // Listing appends "{sep}" after each table name, so a single table MOLS gives "MOLS{sep}".
        assertEquals("MOLS{sep}", tunnel.process(info(4, null, null)));

        tunnel.process(info(3, "MOLS", null));
        // After the drop, listing returns an empty string, not null.
        assertEquals("", tunnel.process(info(4, null, null)));
    }

    @Test
    void unknownTableTypeIsRejected() throws Exception {
        // The follow-up query checks that the rejected create left no PROTEINS table behind.
        assertThrows(RemoteException.class, () -> tunnel.process(info(1, "PROTEINS", "tableType:proteins")));
        try (Connection conn = TestDatabase.connect("TUNNEL_USER", "tpw"); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM all_tables WHERE table_name = 'PROTEINS'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void userInfoSetsCredentialsAndPurgeRenewsConnections() throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName("tunnel_user");
        userInfo.setPassword("wrong");
        // The wrong password surfaces as a RemoteException that is also a JccSecurityException.
        RemoteException e = assertThrows(RemoteException.class, () -> tunnel.process(userInfo));
        assertInstanceOf(JccSecurityException.class, e);
        userInfo.setPassword("tpw");
        assertNull(tunnel.process(userInfo));
        // No assertion follows; the test only requires that the purge completes without throwing.
        tunnel.purgeConnectionCache("tunnel_user");
    }
}
