/*
 * Runs JccCmdUtil.main as a command-line tool by swapping the standard streams. It checks that the
 * text the encrypt commands print can be read back with StringConverter.megfejt, and that megfejt
 * returns text without both $CxCr$ markers unchanged. The tool's result is the last line it writes
 * to standard error.
 */
package beldetia.jchem.cartridge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JccCmdUtilTest {

    /** Runs the tool with the given standard input and returns what it wrote to standard error. */
    private static String run(String command, String input) throws Exception {
        // The real streams are saved and restored in finally, so later tests see them again even
        // if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(new ByteArrayOutputStream()));
            // Auto-flush makes everything printed reach errBytes before it is read.
            System.setErr(new PrintStream(errBytes, true));
            JccCmdUtil.main(new String[] {command});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        // Trimming drops the trailing newline, which would otherwise make lastLine return an empty
        // string.
        return errBytes.toString().trim();
    }

    private static String lastLine(String text) {
        return text.substring(text.lastIndexOf('\n') + 1).trim();
    }

    @Test
    void encryptAsksAgainWhenTextsDifferAndPrintsPropertyValue() throws Exception {
        // The first pair of texts differs ("s3cr=t:pw" and "other"), so the tool asks again; the
        // second pair matches.
        String err = run("encrypt", "s3cr=t:pw\nother\ns3cr=t:pw\ns3cr=t:pw\n");
        assertTrue(err.startsWith("Texts don't match"), err);
        Properties props = new Properties();
        // Loading the output as a Properties value checks that its escaping of '=' and ':' decodes
        // back to the original text.
        props.load(new StringReader("admin.password=" + lastLine(err)));
        assertEquals("s3cr=t:pw", StringConverter.megfejt(props.getProperty("admin.password")));
    }

    @Test
    void encryptPlainPrintsEncryptedText() throws Exception {
        // encrypt-plain prints the raw encrypted text, wrapped in $CxCr$ at both ends.
        String encrypted = lastLine(run("encrypt-plain", "jchem\njchem\n"));
        assertTrue(encrypted.startsWith("$CxCr$") && encrypted.endsWith("$CxCr$"), encrypted);
        assertEquals("jchem", StringConverter.megfejt(encrypted));
    }

    @Test
    void megfejtKeepsValuesThatAreNotEncrypted() {
        assertEquals("plain password", StringConverter.megfejt("plain password"));
        String unterminated = JccCmdUtil.encrypt("some longer secret");
        // Cutting the last 6 characters removes the closing $CxCr$, and megfejt then returns the
        // value unchanged.
        unterminated = unterminated.substring(0, unterminated.length() - 6);
        assertEquals(unterminated, StringConverter.megfejt(unterminated));
    }
}
