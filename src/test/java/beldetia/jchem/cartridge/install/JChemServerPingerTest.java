/*
 * Runs JChemServerPinger against a host:port in a child JVM and checks its exit code: 2 when
 * nothing listens, 3 when another service answers, and 0 for an embedded JChem Server started in
 * this JVM, whose output then begins with the line "Trying host:port".
 */
package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.EmbeddedJccServer;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JChemServerPingerTest {

    /** Runs the pinger in its own JVM (it ends by System.exit) and returns its exit code and output. */
    private static Object[] ping(String locator) throws Exception {
        return TestServer.run(TestServer.java(JChemServerPinger.class, locator), null);
    }

    @Test
    void exitCodeTwoWhenNothingListens() throws Exception {
        int port = TestServer.freePort();
        Object[] result = ping("localhost:" + port);
        assertEquals(2, result[0], (String) result[1]);
        assertTrue(((String) result[1]).startsWith("Trying localhost:" + port), (String) result[1]);
    }

    @Test
    void exitCodeThreeWhenAnotherServiceListens() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Answers each connection with an HTTP 400 response and closes it, so the pinger meets
            // a service that is not a JChem Server.
            Thread httpLike = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                        out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception e) {
                        // Ends when the try-with-resources closes the server socket.
                        return;
                    }
                }
            });
            httpLike.start();
            Object[] result = ping("localhost:" + server.getLocalPort());
            assertEquals(3, result[0], (String) result[1]);
        }
    }

    @Test
    void exitCodeZeroForARunningServerOfThisVersion() throws Exception {
        int port = TestServer.freePort();
        // Writes a configuration for a server on the free port into a temporary directory before
        // the embedded server is created.
        TestServer.configureServer(Files.createTempDirectory("jchem-pinger").toFile(), port, "jcc-test");
        EmbeddedJccServer server = new EmbeddedJccServer();
        server.start();
        try {
            Object[] result = ping("localhost:" + port);
            assertEquals(0, result[0], (String) result[1]);
            // Only the first output line is compared, and it must be the Trying line alone.
            assertEquals("Trying localhost:" + port, ((String) result[1]).lines().findFirst().get());
        } finally {
            server.stop();
        }
    }
}
