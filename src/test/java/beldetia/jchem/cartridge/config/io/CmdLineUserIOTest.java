/*
 * Tests how CmdLineUserIO reads answers from a stream: one line per question, with surrounding
 * spaces trimmed. A bare Enter counts as the pause line. A password asked for after the input has
 * ended fails with an EOFException.
 */
package beldetia.jchem.cartridge.config.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.config.params.ConfigurationParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CmdLineUserIOTest {

    @Test
    void answersAreTakenTrimmedEnterLetsTheUserContinueAndAPasswordAtTheEndOfInputFails() throws Exception {
        // The lines are used in order: "y " answers the yes/no question, the empty line the pause,
        // and "  JCHEM" the owner; nothing is left for the password.
        CmdLineUserIO io = new CmdLineUserIO(new ByteArrayInputStream("y \n\n  JCHEM\n".getBytes()),
                new PrintStream(new ByteArrayOutputStream()), null);
        assertTrue(io.promptForYesNo(ConfigurationParameter.createYesNo("go", "Go on?", false)));
        io.waitForUserToContinue();
        ConfigurationParameter owner = ConfigurationParameter.create("owner", "Owner", "Owner", null, null);
        io.queryParameterValue(owner);
        assertEquals("JCHEM", owner.getUserInput());
        // no input left for a password: an error, not the same question again and again
        assertThrows(EOFException.class, () -> io.queryPassword(ConfigurationParameter.create("owner.password",
                true, "Password", "Password", null, null)));
    }
}
