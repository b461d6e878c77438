/*
 * Builds prunsrv command lines that install, update, remove or probe a Windows service running the
 * cartridge server, and runs them through "cmd /C". Each operation starts with initCommand, which
 * sets jcartDir and prunSrv from the working directory and CPU architecture; the later argument
 * building depends on those fields. Install and update share one builder that differs only in the
 * service command prefix. The service starts and stops Bootstrapper in a JVM taken from the
 * current java.home, with the config file and jchem.jar passed in. Every command is run with 0 as
 * the expected exit code.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsServiceInstaller {
    // ----------------------------------------------------------------------------
    // implementation

    private static final Logger logger = Logger.getLogger(WindowsServiceInstaller.class.getName());
    /**
     * Used only as the display name that probeService sets.
     */
    public static final String SRV_DESCRIPTION = "JChem Cartridge Server";

    private final InstallParameters ip;
    /**
     * Both fields stay null until initCommand runs.
     */
    private File jcartDir;
    private File prunSrv;

    public WindowsServiceInstaller(InstallParameters ip) {
        this.ip = ip;
    }

    // ----------------------------------------------------------------------------
    // install service

    public void installService() throws IOException, InterruptedException {
        installOrUpdateService("I");
    }

    public void upgradeService() throws IOException, InterruptedException {
        installOrUpdateService("U");
    }

    private void installOrUpdateService(String discrim) throws IOException, InterruptedException {
        ArrayList<String> argList = initCommand();
        // For discrim "I" and service name "jcc" this gives "//IS//jcc"; "U" gives "//US//jcc".
        argList.add("//" + discrim + "S//" + ip.serviceName.getUserInput());
        if (ip.serviceDisplayName.getUserInput() != null) {
            argList.add("--DisplayName=" + ip.serviceDisplayName.getUserInput());
        }

        argList.add("--Install=" + prunSrv.getCanonicalPath());

        String javaHome = System.getProperty("java.home");
        File jvmDll = new File(javaHome + "\\bin\\server\\jvm.dll");
        // The check runs before anything is executed, so a JVM without server\jvm.dll fails with
        // no service change.
        if (!jvmDll.exists()) {
            throw new IllegalArgumentException(jvmDll.getCanonicalPath() +
                " not found. JAVA_HOME must point to a JDK instead of a JRE.");
        }
        argList.add("--JavaHome=" + javaHome);
        argList.add("--Jvm=" + jvmDll.getCanonicalPath());
        File confDir = new File(jcartDir, "conf");
        File jcartPropFile = new File(confDir, "jcart.properties");
        argList.add("--JvmOptions=-Xrs#-Dbeldetia.jchem.cartridge.config.file=" +
                                    jcartPropFile.getCanonicalPath());
        // jchem.jar is looked up in the lib folder beside the working directory, so
        // C:\jchem\cartridge gives C:\jchem\lib\jchem.jar.
        File jchemLibDir = new File(jcartDir.getParentFile(), "lib");
        File jchemJar = new File(jchemLibDir, "jchem.jar");
        argList.add("--Classpath=" + jchemJar.getCanonicalPath());

        argList.add("--StartMode=jvm");
        argList.add("--StopMode=jvm");
        argList.add("--StartClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StartParams=start");
        argList.add("--StartPath=" + jcartDir.getCanonicalPath());

        argList.add("--StopClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StopParams=stop");
        argList.add("--StopPath=" + jcartDir.getCanonicalPath());

        File stdout = new File(new File(jcartDir, "logs"), "server.stdout");
        // The log files are created if absent, but the logs folder must already exist or
        // createNewFile throws an IOException.
        if (!stdout.exists()) {
            stdout.createNewFile();
        }
        argList.add("--StdOutput=" + stdout.getCanonicalPath());

        File stderr = new File(new File(jcartDir, "logs"), "server.stderr");
        if (!stderr.exists()) {
            stderr.createNewFile();
        }
        argList.add("--StdError=" + stderr.getCanonicalPath());

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Executing " + toCmdLine(argList));
        }
        execCommand(argList, 0);
    }

    public void removeService() throws IOException, InterruptedException {
        ArrayList<String> argList = initCommand();
        argList.add("//DS//" + ip.serviceName.getUserInput());
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Executing " + toCmdLine(argList));
        }
        execCommand(argList, 0);
    }

    public boolean probeService() throws IOException, InterruptedException {
        ArrayList<String> argList = initCommand();
        // Probing runs an update that sets the display name, so a successful probe also renames an
        // existing service.
        argList.add("//US//" + ip.serviceName.getUserInput());
        argList.add("--DisplayName=" + SRV_DESCRIPTION);
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Executing " + toCmdLine(argList));
            }
            execCommand(argList, 0);
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Windows Service probe for " + ip.serviceName.getUserInput() + " failed", e);
            }
            return false;
        }
    }

    /**
     * Quotes each argument and adds a trailing space; the result is only logged, not executed.
     */
    private String toCmdLine(ArrayList<String> argList) {
        StringBuilder sb = new StringBuilder();
        for (String args: argList) {
            sb.append("\"").append(args).append("\" ");
        }
        return sb.toString();
    }

    private ArrayList<String> initCommand() throws IOException {
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("cmd");
        argList.add("/C");
        String userDir = System.getProperty("user.dir");
        jcartDir = new File(userDir);
        String programName = "prunsrv";
        // On "amd64" the executable is prunsrv-amd64, otherwise prunsrv, both inside the working
        // directory.
        if (System.getProperty("os.arch").trim().equals("amd64")) {
            programName += "-amd64";
        }
        prunSrv = new File(jcartDir, programName);
        argList.add(prunSrv.getCanonicalPath());
        return argList;
    }

    private void execCommand(ArrayList<String> argList, int exitCode)
                             throws IOException, InterruptedException {
        // RuntimeUtils.exec takes an array, so the list is copied into one of the same size.
        String[] args = new String[argList.size()];
        argList.toArray(args);
        RuntimeUtils.exec(args, exitCode);
    }
}
