/*
 * Stand-in for the vendor's RuntimeUtils (JChem library, not served by any registry):
 * child processes, environment variables and the operating system.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Process and environment helpers.
 */
public class RuntimeUtils {

    private RuntimeUtils() {
    }

    /**
     * A started child process whose output is piped to the given streams.
     */
    public static class Procezz {

        private final Process process;
        private final Thread outPipe;
        private final Thread errPipe;

        Procezz(Process process, PrintStream out, PrintStream err) {
            this.process = process;
            this.outPipe = pipe(process.getInputStream(), out);
            this.errPipe = pipe(process.getErrorStream(), err);
        }

        /**
         * Waits for the process and its output, and returns its exit code.
         */
        public int waitFor() throws InterruptedException {
            int exitCode = process.waitFor();
            outPipe.join();
            errPipe.join();
            return exitCode;
        }

        public void destroy() {
            process.destroy();
        }
    }

    private static Thread pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the process is gone
            }
        }, "process output pipe");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Starts a process in the given directory (null: the current one).
     */
    public static Procezz startProcess(String[] cmd, File cwd, PrintStream out, PrintStream err)
            throws IOException {
        Process p = new ProcessBuilder(cmd).directory(cwd).start();
        p.getOutputStream().close();
        return new Procezz(p, out, err);
    }

    public static String getEnvVar(String name) {
        return System.getenv(name);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Runs a command in the current directory, its output going to ours, and waits for it.
     *
     * @throws IOException if the command ends with another exit code than the expected one
     */
    public static void exec(String[] cmd, int expectedExitCode) throws IOException, InterruptedException {
        int exitCode = startProcess(cmd, null, System.out, System.err).waitFor();
        if (exitCode != expectedExitCode) {
            throw new IOException(String.join(" ", cmd) + " ended with exit code " + exitCode);
        }
    }
}
