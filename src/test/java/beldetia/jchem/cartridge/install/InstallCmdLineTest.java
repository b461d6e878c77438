package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.InstallParameters;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallCmdLineTest {

    @TempDir
    Path dir;

    private String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void unattendedParameterFilesAnswerTheQuestions() throws Exception {
        String a = write("a.properties", "jchem.server.port=1099\ncreate.public.synonyms=y\n");
        String b = write("b.properties", "jchem.server.port=10998\njcserver.maxmem=\n");
        UserIO io = new InstallCmdLine(new String[] {"--unattended-params", a + "," + b}).getUserIO();
        InstallParameters ip = new InstallParameters();
        io.queryParameterValue(ip.jchemServerPort);
        io.queryParameterValue(ip.jchemServerMaxmem);
        io.queryPassword(ip.dbaPassword);
        assertEquals("10998", ip.jchemServerPort.getUserInput());
        assertEquals("1g", ip.jchemServerMaxmem.getUserInput());
        assertNull(ip.dbaPassword.getUserInput());
        assertTrue(io.promptForYesNo(ip.createPublicSynonyms));
    }

    @Test
    void valuesNotAllowedAndBadArgumentsAreRejected() throws Exception {
        String c = write("c.properties", "create.public.synonyms=maybe\n");
        UserIO io = new InstallCmdLine(new String[] {"--unattended-params", c}).getUserIO();
        assertThrows(IllegalArgumentException.class, () -> io.promptForYesNo(new InstallParameters().createPublicSynonyms));
        assertThrows(IllegalArgumentException.class,
                () -> new InstallCmdLine(new String[] {"--unattended-params", c, "--jcserver-only"}));
        assertThrows(IllegalArgumentException.class, () -> new InstallCmdLine(new String[] {"--bogus"}));
    }
}
