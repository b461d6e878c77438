/*
 * Starts the cartridge's RMI server in three ways: in a child JVM through Bootstrapper, stopped by
 * a separate Bootstrapper process, and embedded in the test JVM. Each way is checked for its named
 * services, its admin and version answers, and a port that stops answering after shutdown. Each
 * test configures a server on a free port in a new temporary directory. AdminImpl commands always
 * run in separate JVMs because AdminImpl ends with System.exit. isDown polls the directory until a
 * lookup fails, which is how every test confirms the server has stopped.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.TestServer;
import beldetia.jchem.cartridge.config.EmbeddedJccServer;
import beldetia.jchem.cartridge.server.Bootstrapper;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.FormulaSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.WrongPassword;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.version.JChemVersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.junit.jupiter.api.Test;

class JChemServerTest {

    /**
     * Every service name the directory must resolve once the server is up; the names are used
     * exactly as the server registers them.
     */
    private static final String[] NAMES = {"AdminServer", "MetaData", "IndexServer", "DmlServer", "MolSearchServer",
        "EvaluatorServer", "MiscellaniousServer", "JchemSearchServer", "EvalTableScanner", "Reactor", "Tunnel",
        "FormulaSearch", "Profiler", "UserDefFuncServer", "ErrorCache", "SlaveNodeAdministration", "SlaveNodeCache",
        "SlaveNodeIndexData", "SlaveNodeSearch"};

    /** Configures a server on a free port of this machine and returns the port. */
    private static int configureServer(File dir) throws Exception {
        int port = TestServer.freePort();
        // The test JVM's own classpath is passed as xclasspath, so the started server loads the
        // classes under test rather than the empty lib/jchem.jar.
        TestServer.configureServer(dir, port, "jcc-test", "xclasspath", System.getProperty("java.class.path"));
        return port;
    }

    /**
     * Calls locate up to 300 times, 100 ms apart (about 30 seconds). It returns true at the first
     * RemoteException and false if the server still answers after the last attempt.
     */
    private static boolean isDown(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                new RmiDirectory(new RmiServerDesc("localhost:" + port)).locate();
                Thread.sleep(100);
            } catch (RemoteException e) {
                return true;
            }
        }
        return false;
    }

    /** Runs AdminImpl in its own JVM (it ends by System.exit) and returns its exit code and output. */
    private static Object[] adminImpl(String... args) throws Exception {
        // Prepends --config-file with the path from the system property, so the child JVM reads
        // the same configuration. The result is [exit code, output].
        String[] all = new String[args.length + 2];
        all[0] = "--config-file";
        all[1] = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        System.arraycopy(args, 0, all, 2, args.length);
        return TestServer.run(TestServer.java(AdminImpl.class, all), null);
    }

    @Test
    void bootstrapperStartsTheServerInAChildJvmAndStopsIt() throws Exception {
        File home = Files.createTempDirectory("jchem-home").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "lib/jchem.jar").createNewFile(); // the classes come from xclasspath
        File cwd = new File(home, "cartridge");
        cwd.mkdirs();
        int port = configureServer(home);
        // The server runs in a child JVM; the finally block stops it even when an assertion fails.
        Bootstrapper.getInstance().serverControl(home, cwd, "start");
        try {
            Directory directory = TestServer.directory(port);
            for (String name : NAMES) {
                assertNotNull(directory.get(name), name);
            }
            assertThrows(RemoteException.class, () -> directory.get("NoSuchServer"));
            directory.checkVersion(JChemVersionInfo.getVersion());
            // The server side throws VersionMismatchException; RMI delivers it wrapped in a
            // ServerException, with the original as the cause.
            assertTrue(assertThrows(ServerException.class, () -> directory.checkVersion("1.0")).getCause()
                    instanceof VersionMismatchException);
            assertEquals(2, directory.getLocale().length);
            assertTrue(((FormulaSearch) directory.get("FormulaSearch")).isMatching("C6H6O", "C6H6O", "exact"));

            // A second start from another JVM finds the port taken and exits with 1; its output
            // names that port.
            Object[] second = adminImpl("--no-pwprompt", "start");
            assertEquals(1, second[0]);
            assertTrue(((String) second[1]).contains("Port already in use: " + port), (String) second[1]);
            // The dump comes from the running server, since it lists the RMI accept thread of the
            // configured port.
            Object[] dump = adminImpl("--no-pwprompt", "thread-dump");
            assertTrue(((String) dump[1]).contains("RMI TCP Accept-" + port), (String) dump[1]);
        } finally {
            Bootstrapper.getInstance().serverControl(home, cwd, "stop");
        }
        // Checked after the finally block, so it only runs when stop completed.
        assertTrue(isDown(port));
        Bootstrapper.getInstance().destroy();
    }

    @Test
    void bootstrapperTakesTheCommandBeforeTheWorkingDirectory() throws Exception {
        File home = Files.createTempDirectory("jchem-home").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "lib/jchem.jar").createNewFile();
        File cwd = new File(home, "cartridge");
        cwd.mkdirs();
        int port = configureServer(home);
        Bootstrapper.getInstance().serverControl(home, cwd, "start");
        try {
            TestServer.directory(port);
            // The command is passed before the --srv-work-dir option; this argument order is what
            // the test checks.
            ProcessBuilder stop = TestServer.java(Bootstrapper.class, "stop", "--srv-work-dir", cwd.getPath());
            // Inserted at position 1 of the command, ahead of the other arguments, so the stopping
            // process reads the same config file.
            stop.command().add(1, "-D" + JccConfig.CONFIG_FILE_KEY + "=" + System.getProperty(JccConfig.CONFIG_FILE_KEY));
            Object[] result = TestServer.run(stop, null);
            // The child's output is shown as the failure message if it does not exit with 0.
            assertEquals(0, result[0], (String) result[1]);
            assertTrue(isDown(port));
        } finally {
            Bootstrapper.getInstance().destroy();
        }
    }

    @Test
    void embeddedServerRunsTheAdminCommandsAndServices() throws Exception {
        File dir = Files.createTempDirectory("jchem-embedded").toFile();
        int port = configureServer(dir);
        // Runs in the test JVM itself; stop in the finally block frees the port for isDown.
        EmbeddedJccServer server = new EmbeddedJccServer();
        server.start();
        try {
            Directory directory = TestServer.directory(port);
            // The session below logs in as this user, so the user must exist before getEnvironment
            // is called.
            TestDatabase.createUser("SRV_USER", "spw");
            String environment = directory.getEnvironment(new SessionInfo("srv", "srv_user", "spw"));
            assertTrue(environment.contains(JChemVersionInfo.getVersion()), environment);
            Admin admin = (Admin) directory.get("AdminServer");
            assertEquals("jcc-test", admin.getMyCacheId());
            assertEquals("false", admin.getProperty("distributed.in.same.jvm"));
            // Asking for this property is refused with IllegalArgumentException rather than
            // answered.
            assertThrows(IllegalArgumentException.class, () -> admin.getProperty("admin.password"));
            // No task is running, so the list is empty and killing an unknown task id reports 0.
            assertEquals(0, admin.getTaskInfos(null).length);
            assertEquals(0, admin.killTask(null, 12345L));
            assertEquals(1, admin.getGlobalMemoryInfo().length);
            assertTrue(admin.getLicenses().licenseMapList.isEmpty());

            admin.execute(null, "list result timers");
            admin.execute(null, "purge-connection-caches");
            // "status" is not an accepted command here, and the call fails with a RemoteException.
            assertThrows(RemoteException.class, () -> admin.execute(null, "status"));
            // From here on reload requires the password "secret". A null password and "secreT" are
            // both refused, so the comparison is case-sensitive.
            admin.execute(null, "setpasswordsecret");
            assertThrows(WrongPassword.class, () -> admin.execute(null, "reload"));
            assertThrows(WrongPassword.class, () -> admin.execute("secreT".toCharArray(), "reload"));
            admin.execute("secret".toCharArray(), "reload");
            // From a separate JVM with --no-pwprompt, the password-protected reload exits 1 while
            // thread-dump still exits 0.
            assertArrayEquals(new int[] {1, 0}, new int[] {(int) adminImpl("--no-pwprompt", "reload")[0],
                (int) adminImpl("--no-pwprompt", "thread-dump")[0]});
        } finally {
            server.stop();
        }
        assertTrue(isDown(port));
    }
}
