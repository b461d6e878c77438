/*
 * Checks the installer's command line: parameter files given with --unattended-params answering
 * the prompts, rejection of values and options it does not accept, the reading of a pipe-separated
 * parameter definition, a --jcserver-only install run in a child JVM that must start, record and
 * stop a JChem Server, and the wait for Enter when a remote server does not answer as one. Each
 * test writes its files into its own temporary directory, and isFreed is also used by
 * UpgradeCmdLineTest to see that a started server was stopped.
 */
package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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
        // Both files name the port, and the expected 10998 shows that the later file in the
        // comma-separated list wins; create.public.synonyms appears only in the first file and
        // still answers its prompt.
        String a = write("a.properties", "jchem.server.port=1099\ncreate.public.synonyms=y\n");
        // The empty maxmem value does not come back as empty: the expected answer is 1g.
        String b = write("b.properties", "jchem.server.port=10998\njcserver.maxmem=\n");
        UserIO io = new InstallCmdLine(new String[] {"--unattended-params", a + "," + b}).getUserIO();
        InstallParameters ip = new InstallParameters();
        io.queryParameterValue(ip.jchemServerPort);
        io.queryParameterValue(ip.jchemServerMaxmem);
        // No file names the DBA password, so its input stays null.
        io.queryPassword(ip.dbaPassword);
        assertEquals("10998", ip.jchemServerPort.getUserInput());
        assertEquals("1g", ip.jchemServerMaxmem.getUserInput());
        assertNull(ip.dbaPassword.getUserInput());
        assertTrue(io.promptForYesNo(ip.createPublicSynonyms));
    }

    @Test
    void valuesNotAllowedAndBadArgumentsAreRejected() throws Exception {
        // The file is accepted when the command line is built; the value outside the allowed list
        // fails only when the prompt asks for it.
        String c = write("c.properties", "create.public.synonyms=maybe\n");
        UserIO io = new InstallCmdLine(new String[] {"--unattended-params", c}).getUserIO();
        assertThrows(IllegalArgumentException.class, () -> io.promptForYesNo(new InstallParameters().createPublicSynonyms));
        // Unattended parameters cannot be combined with --jcserver-only, and an unknown option is
        // refused too.
        assertThrows(IllegalArgumentException.class,
                () -> new InstallCmdLine(new String[] {"--unattended-params", c, "--jcserver-only"}));
        assertThrows(IllegalArgumentException.class, () -> new InstallCmdLine(new String[] {"--bogus"}));
    }

    @Test
    void anEmptyFieldOfAParameterDefinitionKeepsTheFollowingOnesInPlace() throws Exception {
        // The fourth field is empty; a split that dropped empty fields would move JCHEM into the
        // allowed values and y into the default.
        ConfigurationParameter owner = ConfigurationParameter.loadFrom(
                new ByteArrayInputStream("owner|The owner|Owner||JCHEM|y\n".getBytes())).get("owner");
        assertNull(owner.getAllowedValues());
        assertEquals("JCHEM", owner.getDefaultValue());
        assertTrue(owner.isValueToBeSaved());
    }

    @Test
    void jcServerOnlyInstallStartsAServerOnTheGivenPortStoresTheParametersAndStopsIt() throws Exception {
        // createDirectories returns the conf path, so getParent gives home/cartridge, the working
        // directory of the child JVM.
        Path cartridge = Files.createDirectories(dir.resolve("home/cartridge/conf")).getParent();
        Files.createDirectories(dir.resolve("home/lib"));
        Files.writeString(dir.resolve("home/lib/jchem.jar"), ""); // the classes come from xclasspath
        // Backslashes are doubled because Properties.load reads a backslash as an escape, which
        // would garble a Windows class path.
        Files.writeString(cartridge.resolve("conf/jcart.properties"), "logging.output.dir=logs\nxclasspath="
                + System.getProperty("java.class.path").replace("\\", "\\\\") + "\n");
        int port = TestServer.freePort();
        // connection type, URL, server host, port and memory, the cache id as proposed, go
        Object[] result = TestServer.run(TestServer.java(InstallCmdLine.class, "--jcserver-only")
                .directory(cartridge.toFile()), "URL\n" + TestDatabase.url() + "\nlocalhost\n" + port
                + "\n256m\n\ny\n");
        // result[0] is the child's exit code and result[1] its output, which is shown when an
        // assertion fails.
        String out = (String) result[1];
        assertEquals(0, result[0], out);
        assertTrue(out.contains("Trying to start JChem Server...") && out.contains("Started AdminImpl")
                && out.contains("INSTALLATION completed."), out);
        assertTrue(isFreed(port), "the installer stops the server it started");
        Properties stored = new Properties();
        try (Reader r = new FileReader(cartridge.resolve("conf/jcart.properties").toFile())) {
            stored.load(r);
        }
        // The port and URL are the typed answers, the accepted proposal stores jchem-server as
        // cache id, and logging.output.dir from the existing file survives the rewrite.
        assertEquals(String.valueOf(port), stored.getProperty("jchem.server.port"));
        assertEquals("jchem-server", stored.getProperty("structure.cache.id"));
        assertEquals(TestDatabase.url(), stored.getProperty("url"));
        assertEquals("logs", stored.getProperty("logging.output.dir"));
    }

    @Test
    void anUnknownServiceAtARemoteServerWaitsForEnterBeforeLookingAgain() throws Exception {
        // A listener on any free port that accepts connections and closes them at once stands for
        // a service that is not a JChem Server.
        try (ServerSocket unknown = new ServerSocket(0)) {
            Thread service = new Thread(() -> {
                while (true) {
                    try (Socket s = unknown.accept()) {
                        // answers nothing
                    } catch (IOException e) {
                        // accept fails once the try-with-resources closes the socket, and that
                        // ends the thread.
                        return;
                    }
                }
            });
            service.start();
            // isJCServerLocal is forced to false so the check takes the remote-server path.
            InstallParameters ip = new InstallParameters() {
                @Override
                public boolean isJCServerLocal() {
                    return false;
                }
            };
            ip.jchemServerHost.setUserInput("localhost");
            ip.jchemServerPort.setUserInput(String.valueOf(unknown.getLocalPort()));
            InstallCmdLine install = new InstallCmdLine(new String[0]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every read throws, standing for a user who has not pressed Enter yet; the
            // IOException leaves checkStartNewJChemServer, and its message proves it came from
            // here.
            InputStream noEnterYet = new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("no Enter yet");
                }
            };
            install.userIO = new CmdLineUserIO(noEnterYet, new PrintStream(out, true), null);
            IOException e = assertThrows(IOException.class, () -> install.checkStartNewJChemServer(ip, false),
                    out::toString);
            assertEquals("no Enter yet", e.getMessage());
            // Splitting on the prompt gives one more piece than there are prompts, so the prompt
            // is printed exactly once before the input is read.
            assertEquals(1, out.toString().split("Press <Enter>").length - 1, out.toString());
        }
    }

    /** Whether the port can be bound within ten seconds (a server stopped with SIGTERM takes a moment). */
    static boolean isFreed(int port) throws InterruptedException {
        // 100 tries with 100 ms sleeps make the ten seconds; a successful bind is closed at once
        // by the try-with-resources.
        for (int i = 0; i < 100; i++) {
            try (ServerSocket s = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }
}
