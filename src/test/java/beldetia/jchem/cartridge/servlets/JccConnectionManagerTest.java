/*
 * Tests how JccConnectionManager chooses the database user for a request from SessionInfo and
 * configuration, which credentials it refuses, and when pooled connections are reused or renewed.
 * Four accounts are created once. Before each test, cm_default with pw3 is configured as the
 * server login, which requests without credentials fall back to. reused() detects reuse by reading
 * and then setting a session variable, so a connection handed out again still carries the mark.
 * getInstance supplies the manager all tests share.
 */
package beldetia.jchem.cartridge.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.util.JccCmdUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JccConnectionManagerTest {

    private final JccConnectionManager cm = JccConnectionManager.getInstance();

    @BeforeAll
    static void createUsers() throws Exception {
        TestDatabase.createUser("CM_USER", "pw1");
        TestDatabase.createUser("CM_OTHER", "pw2");
        TestDatabase.createUser("CM_DEFAULT", "pw3");
        TestDatabase.createUser("CM_PWD", "pw4");
    }

    @BeforeEach
    void configure() throws Exception {
        // Runs before every test so that requests without a login always have cm_default and pw3
        // configured.
        TestDatabase.configure("oracle.server.login", "cm_default", "oracle.server.password", "pw3");
    }

    /**
     * Returns the first column of the first row; the result of next() is not checked.
     */
    private static String query(Connection conn, String sql) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** Whether the user's pooled session was used before (it is marked with a session variable). */
    private boolean reused(String login, String password) throws Exception {
        // The handler is always returned with close() in finally, even when the query fails.
        ConnectionHandler ch = cm.createConnectionHandler(new SessionInfo("s", login, password), null,
                new ModuleInfo("Test", null));
        try (Statement stmt = ch.getConnection().createStatement()) {
            // The mark is read before it is set: null on a fresh session, non-null if an earlier
            // reused() call on this connection set it.
            boolean reused = query(ch.getConnection(), "SELECT @MARK FROM dual") != null;
            stmt.execute("SET @MARK = 1");
            return reused;
        } finally {
            cm.close(ch);
        }
    }

    @Test
    void connectsAsTheUserOfTheRequestInItsSchema() throws Exception {
        ConnectionHandler ch = cm.createConnectionHandler(new SessionInfo("s", "cm_user", "pw1"), "JCHEMPROPERTIES",
                new ModuleInfo("JccConnectionManagerTest", "connect"));
        try (Statement stmt = ch.getConnection().createStatement()) {
            // The expected text is USER, then the module and action from ModuleInfo, then the
            // fixed client info.
            assertEquals("CM_USER JccConnectionManagerTest connect JChem Cartridge Server",
                    query(ch.getConnection(), "SELECT USER || ' ' || @MODULE || ' ' || @ACTION || ' ' || @CLIENT_INFO FROM dual"));
            // The unqualified table lands in the connected user's schema. The join below gives 2
            // distinct rowids and 2 rows only if exactly one all_tables row has owner CM_USER.
            stmt.execute("CREATE TABLE base (ROWID ROWID, structure VARCHAR2(4000))");
            stmt.execute("INSERT INTO base (structure) VALUES ('CCO')");
            stmt.execute("INSERT INTO base (structure) VALUES ('CCN')");
            assertEquals("2 2", query(ch.getConnection(),
                    "SELECT COUNT(DISTINCT rowid) || ' ' || COUNT(*) FROM base b, all_tables t"
                            + " WHERE t.owner = 'CM_USER' AND t.table_name = 'BASE'"));
        } finally {
            cm.closeFix(ch);
        }
    }

    @Test
    void wrongOrNotAllowedCredentialsAreRejected() throws Exception {
        // changeUserInfo refuses a wrong password.
        assertThrows(JccSecurityException.class, () -> cm.changeUserInfo(new SessionInfo("s", "cm_user", "wrong")));

        // Once allowed.to.specify.credentials names cm_user, that login is accepted in its
        // JccCmdUtil.encrypt form, while another user is refused despite its correct password.
        TestDatabase.configure("allowed.to.specify.credentials", "cm_user");
        cm.changeUserInfo(new SessionInfo("s", JccCmdUtil.encrypt("cm_user"), "pw1"));
        assertThrows(JccSecurityException.class, () -> cm.changeUserInfo(new SessionInfo("s", "cm_other", "pw2")));
    }

    @Test
    void requestsWithoutUserOrPasswordUseTheDefaultUserUnlessForbidden() throws Exception {
        // A null login and password connect as the configured default, CM_DEFAULT.
        ConnectionHandler ch = cm.createConnectionHandler(new SessionInfo("s", null, null), null, new ModuleInfo("T", null));
        try {
            assertEquals("CM_DEFAULT", query(ch.getConnection(), "SELECT USER FROM dual"));
        } finally {
            cm.close(ch);
        }

        // With password.always.required, a login without a password fails; the
        // JccSecurityException arrives as the cause of a RuntimeException.
        TestDatabase.configure("password.always.required", "true");
        Exception e = assertThrows(RuntimeException.class, () -> reused("cm_other", null));
        assertInstanceOf(JccSecurityException.class, e.getCause());

        // With fallbackOnSuperUser also false, a request without a login is refused too.
        TestDatabase.configure("fallbackOnSuperUser", "false");
        e = assertThrows(RuntimeException.class, () -> reused(null, null));
        assertInstanceOf(JccSecurityException.class, e.getCause());
    }

    @Test
    void rememberedPasswordsOutliveTheResetOfThePools() throws Exception {
        // The password registered with changeUserInfo outlives reset, so a login-only request
        // still connects, on a fresh connection because reset emptied the pools.
        cm.changeUserInfo(new SessionInfo("s", "cm_pwd", "pw4"));
        cm.reset();
        assertFalse(reused("cm_pwd", null));

        // After the password changes in the database and is registered again, a login-only request
        // connects with pw5.
        cm.reset();
        try (Connection conn = TestDatabase.connect("SA", ""); Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER USER CM_PWD SET PASSWORD 'pw5'");
        }
        cm.changeUserInfo(new SessionInfo("s", "cm_pwd", "pw5"));
        assertFalse(reused("cm_pwd", null));
    }

    @Test
    void purgeCacheRenewsTheConnectionsOfAUser() throws Exception {
        // The first call may or may not get a marked connection; the second is then marked, and
        // purgeCache for CM_DEFAULT forces a fresh one.
        reused(null, null);
        assertTrue(reused(null, null));
        cm.purgeCache("CM_DEFAULT");
        assertFalse(reused(null, null));
    }
}
