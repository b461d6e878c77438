/*
 * Tests the command-line tool that prints SQL statements for the cartridge owner, a user, a DBA
 * and a staging schema. It runs the tool's main in this JVM with a replaced standard input and
 * captures what it prints. Options given on the command line are not asked for. Anything missing
 * is read as one answer per line of the given input.
 */
package beldetia.jchem.cartridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JccConfigUtilCmdLineTest {

    /** Runs the tool with the given standard input and returns what it wrote to standard output. */
    private static String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        try {
            // The tool reads its answers from System.in, so each line of the text stands for one
            // typed answer; the finally block restores both streams even when main throws, keeping
            // later tests on the real console.
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(outBytes, true));
            JccConfigUtilCmdLine.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return outBytes.toString();
    }

    @Test
    void listsTheOwnersPrivilegesForTheOptionsGiven() {
        String out = run("", "list-sqls-for-jcc-owner-privs", "--jcc-owner", "JCHEM", "--jchem-server-host",
                "srv", "--jchem-server-port", "10999", "--oracle-version", "19.3");
        assertTrue(out.contains("CUT HERE") && out.contains("grant CREATE INDEXTYPE to JCHEM;"), out);
        assertTrue(out.contains("call dbms_java.grant_permission('JCHEM', 'java.net.SocketPermission', "
                + "'srv:10999',  'connect,resolve');"), out);
    }

    @Test
    void asksWhatIsNotGivenAndTheVersionAgainAfterABadOne() {
        // The three empty lines take the proposed answers, which the assertions expect to be JCHEM
        // and localhost:1099. The version "eleven" is rejected, so the version is asked a second
        // time and 12.2 is accepted.
        String out = run("\n\n\neleven\n12.2\nscott\n", "list-sqls-for-jcc-user-privs");
        // Counts the prompt by splitting on it: two prompts give three pieces, so 3 - 1 = 2; this
        // holds only while the output does not end with the prompt.
        assertEquals(2, out.split("Target Oracle version").length - 1, out);
        // The user was typed as scott but is expected uppercased as SCOTT in the statements.
        assertTrue(out.contains("call dbms_java.grant_permission('SCOTT', 'java.net.SocketPermission', "
                + "'localhost:1099',  'connect,resolve');"), out);
        assertTrue(out.contains("-- To be executed as JCHEM:")
                && out.contains("call privman_pkg.grants_on_jcobjs('JCHEM', 'SCOTT');"), out);
    }

    @Test
    void listsTheDbaAndStagingSchemaStatements() {
        String out = run("JCC_USERS\n", "list-dba-sqls", "--jcc-owner", "JCHEM", "--oracle-version", "11.2",
                "--jchem-server-host", "srv", "--jchem-server-port", "1099");
        assertTrue(out.contains("create user JCHEM identified by <password>;") && out.contains("create role JCC_USERS;")
                && out.contains("grant JCC_USERS to JCHEM with admin option;")
                && out.contains("call JCHEM.privman_pkg.public_syns_for_jcobjs('JCHEM');"), out);
        // Only the schema name is asked here; it is expected as typed (lower case), with no
        // dbms_java calls.
        out = run("stage1\n", "list-sqls-for-staging-schema");
        assertTrue(out.contains("grant CREATE SESSION to stage1;") && !out.contains("dbms_java"), out);
    }
}
