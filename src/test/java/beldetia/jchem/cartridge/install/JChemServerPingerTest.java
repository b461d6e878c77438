package beldetia.jchem.cartridge.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.config.EmbeddedJccServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JChemServerPingerTest {

    /** Runs the pinger in its own JVM (it ends by System.exit) and returns its exit code and output. */
    private static Object[] ping(String locator) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), JChemServerPinger.class.getName(), locator)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {p.waitFor(), output};
    }

    @Test
    void exitCodeTwoWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Object[] result = ping("localhost:" + port);
        assertEquals(2, result[0], (String) result[1]);
        assertTrue(((String) result[1]).startsWith("Trying localhost:" + port), (String) result[1]);
    }

    @Test
    void exitCodeThreeWhenAnotherServiceListens() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread httpLike = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                        out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception e) {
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
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("jchem-pinger").toFile();
        TestDatabase.configure("jchem.server.host", "localhost", "jchem.server.port", String.valueOf(port),
                "structure.cache.id", "jcc-test",
                "logging.output.dir", new File(dir, "logs").getPath(), "license.dir", new File(dir, "lic").getPath());
        EmbeddedJccServer server = new EmbeddedJccServer();
        server.start();
        try {
            Object[] result = ping("localhost:" + port);
            assertEquals(0, result[0], (String) result[1]);
            assertEquals("Trying localhost:" + port, ((String) result[1]).lines().findFirst().get());
        } finally {
            server.stop();
        }
    }
}
