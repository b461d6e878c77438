package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JChem Servers in the tests: free ports, the server configuration (see {@link TestDatabase#configure}), child JVMs,
 * waiting for a server to come up, and the hits of a table scan.
 */
public final class TestServer {

    private TestServer() {
    }

    /** A port of this machine that nothing listens on. */
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port. It is released when the socket closes here and
        // is not reserved for later use.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Configures a JChem Server at localhost:port with the structure cache id, its logs and licences under dir,
     * then the given key-value pairs.
     */
    public static void configureServer(File dir, int port, String cacheId, String... more) throws IOException {
        // The defaults come first and the extra pairs after them, so a key in "more" overrides a
        // default.
        List<String> settings = new ArrayList<>(List.of("jchem.server.host", "localhost", "jchem.server.port",
                String.valueOf(port), "structure.cache.id", cacheId, "logging.output.dir",
                new File(dir, "logs").getPath(), "license.dir", new File(dir, "licenses").getPath()));
        Collections.addAll(settings, more);
        TestDatabase.configure(settings.toArray(new String[0]));
    }

    /** A child JVM running the class with the tests' classpath, its error output merged into its output. */
    public static ProcessBuilder java(Class<?> mainClass, String... args) {
        // Uses the same Java installation and classpath as the test JVM.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        Collections.addAll(cmd, args);
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /**
     * Runs a child JVM to its end (the tools end by System.exit).
     *
     * @param input typed on its standard input, which is then closed; null: nothing typed
     * @return its exit code and its output
     */
    public static Object[] run(ProcessBuilder child, String input) throws IOException, InterruptedException {
        Process p = child.start();
        if (input != null) {
            // Closing standard input after the typed text gives the child end of input once its
            // answers run out.
            try (OutputStream in = p.getOutputStream()) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Output is read to its end before waitFor, so a child that fills the pipe does not block.
        // With a builder from java(), error output is included.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Element 0 is the exit code as an Integer and element 1 is the output String.
        return new Object[] {p.waitFor(), output};
    }

    /** Looks the directory of the server at localhost:port up, waiting for the server to come up. */
    public static Directory directory(int port) throws Exception {
        RmiDirectory rmiDirectory = new RmiDirectory(new RmiServerDesc("localhost:" + port));
        // There are up to 301 tries 100 ms apart, about 30 seconds, and the last RemoteException
        // is rethrown. NotBoundException is not caught and ends the wait at once.
        for (int i = 0; ; i++) {
            try {
                return rmiDirectory.locate();
            } catch (RemoteException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The hits of a scan in the order returned, until it returns none; the scan is disposed of then. */
    public static List<byte[]> hits(TableScan scan) throws Exception {
        List<byte[]> hits = new ArrayList<>();
        try {
            // A null or empty chunk ends the scan.
            for (byte[][] chunk = scan.getNextHits(); chunk != null && chunk.length > 0; chunk = scan.getNextHits()) {
                Collections.addAll(hits, chunk);
            }
        } finally {
            // The scan is disposed of even when getNextHits throws.
            scan.dispose();
        }
        return hits;
    }
}
