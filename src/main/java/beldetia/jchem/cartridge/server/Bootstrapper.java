package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class provides JChem Cartridge server controlling services.
 * </p>
 * An instance of it can be used to start, shutdown the JChem
 * cartridge server programatically.
 * </p>
 * The main method can be used for starting and shutting down
 * the server from the command line.
 *
 */
public class Bootstrapper {

  /**
   * Logger.
   */
  private static final Logger logger =
          Logger.getLogger(Bootstrapper.class.getName());

  /**
   * The single instance of this class that exists for a
   * single server.
   */
  private static final Bootstrapper instance = new Bootstrapper();

  /**
   * The current server process.
   */
  private volatile RuntimeUtils.Procezz serverProcezz;

  /**
   * The exit code of the last child process waited for.
   */
  private volatile int lastExitValue;

  /**
   * Waits for the server process to exit and then sets
   * the serverProcezz to null.
   */
  private void waitForServerProcezz() throws InterruptedException {
    // we will wait for the server process to terminate.
    // We just do not want the main thread to terminate,
    // for the child process to run on.
    if (serverProcezz == null) {
      // we have nothing to do.
      return;
    }
    // This blocks until the child exits. Clearing serverProcezz afterwards lets a later start pass
    // the already-running check.
    int exitCode = serverProcezz.waitFor();
    lastExitValue = exitCode;
    serverProcezz = null;
    if (exitCode != 0) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.severe("Server process exited with code: " + exitCode);
      }
    }
  }

  /**
   * Method to be called to destroy the server process started
   * by this instance, if it is still running.
   */
  public synchronized void destroy() {
    // Clearing the reference allows a new start after the process is killed.
    if (serverProcezz != null) {
      serverProcezz.destroy();
      serverProcezz = null;
    }
  }

  /**
   * Gets a property from the server configuration.
   *
   * @param key the name of the server property.
   * @return the value of the server property or null if no such property
   * is set.
   */
  private static String getServerProperty(String key)
          throws IOException {
    return JccConfig.getInstance().getProperty(key);
  }

  /**
   * Returns the class name of the log configuration to use.
   */
  private static String getLogConfigClassName() {
    return "beldetia.jchem.cartridge.util.LoggingConfigurator";
  }

  /**
   * Initializes the logging with the logging configuration
   * classs.
   */
  private static void initLogConfig()
          throws SecurityException, IOException {
    // The class name must be set before readConfiguration, which looks up
    // java.util.logging.config.class and instantiates that class instead of reading a
    // configuration file.
    System.setProperty(
            "java.util.logging.config.class", getLogConfigClassName()
    );
    LogManager.getLogManager().readConfiguration();
  }

  /**
   * This is the method that can be used to start,
   * stop or restart the cartridge server.
   * </p>
   * If this method was called to start the server, the started
   * process is kept as the current server process.
   *
   * @param jchemHome the directory of the beldetia.jchem.home of the
   *                  server
   * @param command start | stop | status | restart | cycle
   */
  public void serverControl(String jchemHome, String command)
          throws IOException, InterruptedException {
    serverControl(new File(jchemHome), null, command);
  }

  /**
   * This is the method that can be used to start, stop or restart the
   * cartridge server.
   * </p>
   * If this method was called to start the server, the started
   * process is kept as the current server process; otherwise
   * the method waits for the started process to finish.
   *
   * @param jchemHome  the beldetia.jchem.home of the server
   * @param cwd        the current working directory to use
   *                   (if null, the "user.dir" is used)
   * @param command    start | stop | status | restart | cycle
   */
  public void serverControl(File jchemHome, File cwd, String command)
          throws IOException, InterruptedException {

    if (logger.isLoggable(Level.FINE)) {
      logger.fine(
              "server control command: "
                      + command
                      + ", jchemHome: "
                      + jchemHome
                      + ", current working directory: "
                      + cwd

      );
    }
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "debug stack", new Exception());
    }
    if (cwd == null) {
      // just use our current working directory
      cwd = new File(System.getProperty("user.dir"));
    }
    // jchemHome comes from the argument, then the beldetia.jchem.home system property, then the
    // parent of cwd (cwd /opt/jc/cartridge gives /opt/jc). It stays null when cwd has no parent.
    if (jchemHome == null) {
      String jchemHomeStr = System.getProperty("beldetia.jchem.home");
      if (jchemHomeStr != null) {
        jchemHome = new File(jchemHomeStr);
      }
    }
    if (jchemHome == null) {
      // we try to guess it first, from current working directory
      jchemHome = cwd.getParentFile();
    }

    // remove the properties marked to be ignored for this command
    removeIgnoredProperties(command);

    ArrayList<String> argList = new ArrayList<String>();

    // java.home comes from the server configuration, then JAVA_HOME, then the running VM. An empty
    // string counts as unset at each step.
    String javaHome = getServerProperty("java.home");
    if (javaHome == null || javaHome.isEmpty()) {
      // we try environment variable and fall back on what we have
      // in the VM
      javaHome = RuntimeUtils.getEnvVar("JAVA_HOME");
    }
    if (javaHome == null || javaHome.isEmpty()) {
      // this is a last resort
      javaHome = System.getProperty("java.home");
    }
    if (javaHome != null && !javaHome.isEmpty()) {

      String javaExeBaseName = "java";
      // The server runs under javaw.exe on Windows, but server-mode support is probed through
      // java.exe.
      if (RuntimeUtils.isWindows()) {
        // on Windows the JVM is started with javaw.exe
        javaExeBaseName = "javaw.exe";
        // check that java.exe supports server mode
        testServerMode(
                javaHome
                        + File.separator
                        + "bin"
                        + File.separator
                        + "java.exe"
        );
      }

      //
      // construct server control command line
      //
      argList.add(
              javaHome
                      + File.separator
                      + "bin"
                      + File.separator
                      + javaExeBaseName
      );
      argList.add("-server");
      if (RuntimeUtils.isWindows()) {
        argList.add("-Xrs");
      }

      String javaHeapSize = getServerProperty("jcserver.maxmem");
      if (javaHeapSize == null || javaHeapSize.isEmpty()) {
        // this is a fall back if you would like to use the
        // environment variable
        javaHeapSize = RuntimeUtils.getEnvVar("JAVA_HEAP_SIZE");
      }

      // The same value is used for both switches, so the heap size is fixed: "2g" gives -Xms2g
      // -Xmx2g.
      if (javaHeapSize != null && !javaHeapSize.isEmpty()) {
        argList.add("-Xms" + javaHeapSize);
        argList.add("-Xmx" + javaHeapSize);
      }

      // add "xx.opt." properties to the VM options
      addXXOptions(argList);
      // add "misc.opt." properties to the VM options
      addMiscOptions(argList);

      String serverConfigFilePath = System.getProperty(
              "beldetia.jchem.cartridge.config.file"
      );
      File serverConfigFile = null;
      // The canonical path is passed, so the child gets an absolute path to the configuration
      // file.
      if (serverConfigFilePath == null) {
        File confDir = new File(cwd, "conf");
        serverConfigFile = new File(confDir, "jcart.properties");
      } else {
        serverConfigFile = new File(serverConfigFilePath);
      }
      argList.add(
              "-Dbeldetia.jchem.cartridge.config.file="
                      + serverConfigFile.getCanonicalPath()
      );

      // pass our selected log config class to the server process
      argList.add(
              "-Djava.util.logging.config.class="
                      + getLogConfigClassName()
      );
      argList.add("-Djava.awt.headless=true");
      // miscellaneous command line options
      addMiscSysProps(argList);

      // this is my classpath
      argList.add("-classpath");
      argList.add(createClasspath(jchemHome));
      // the server control program
      argList.add("beldetia.jchem.cartridge.rmi.impl.AdminImpl");
      // we want no password prompt as we do not have terminal control
      // from Java
      argList.add("--no-pwprompt");
      argList.add(command);

      String[] cmdarray = new String[argList.size()];
      argList.toArray(cmdarray);

      // check if a server process is already running
      boolean startCommand = command.equals("start");
      // Only start is refused while a started process is still held. It is released by
      // waitForServerProcezz or destroy. The command line has already been built by this point, so
      // configuration errors surface first.
      if (startCommand && serverProcezz != null) {
        throw new IllegalArgumentException(
                "Server process already running."
        );
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.fine(command + "-ing server process...");
      }
      RuntimeUtils.Procezz pz = RuntimeUtils.startProcess(
              cmdarray,
              cwd,
              System.out,
              System.err
      );
      // A start leaves the child running. Any other command is a short admin process whose exit
      // code is recorded for main.
      if (startCommand) {
        // the process that we started is the server
        // we let it run
        serverProcezz = pz;
      } else {
        // it was just an "admin command" process,
        // let us wait for it
        lastExitValue = pz.waitFor();
      } // else
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Server process " + command + "-ed.");
      }
    } else {
      throw new RuntimeException("Java home could not be determined");
    }
  } // serverControl

  /**
   * That method throws if we find that our jvm is not
   * capable of running in server mode.
   */
  private void testServerMode(String javaExecutable)
          throws IOException, InterruptedException {
    ArrayList<String> argList = new ArrayList<String>();
    argList.add(javaExecutable);
    argList.add("-server");
    argList.add("-version");
    String[] cmdarray = new String[argList.size()];
    argList.toArray(cmdarray);
    RuntimeUtils.Procezz pz = RuntimeUtils.startProcess(
            cmdarray,
            null,
            System.out,
            System.err
    );
    // A non-zero exit from "java.exe -server -version" aborts serverControl before anything is
    // started.
    if (pz.waitFor() != 0) {
      throw new IllegalArgumentException(
              "No server mode for " + argList.get(0)
      );
    }
  }

  /**
   * This method removes those properties that were marked for the
   * given server command by means of the ignore.properties.for.(command)
   * property.
   *
   * @param command start | stop | status | restart | cycle
   */
  private void removeIgnoredProperties(String command)
          throws IOException {
    final String IGNORE_PROP =
            "ignore.properties.for.";
    List<String> propsToRemove = new ArrayList<String>();
    Iterator<Map.Entry<Object,Object>> i =
            JccConfig.getInstance().entrySet().iterator();

    // Keys are collected first and removed afterwards, because removing from the Properties while
    // iterating its entry set would break the iterator. The command must match exactly.
    while (i.hasNext()) {
      Map.Entry entry = i.next();
      String key = (String)entry.getKey();
      if (key.startsWith(IGNORE_PROP)) {
        String icmd = key.substring(IGNORE_PROP.length());
        if (icmd.equals(command)) {
          // well this command is to be ignored on this property
          StringTokenizer stok =
                  new StringTokenizer((String)entry.getValue(), ",");
          while (stok.hasMoreTokens()) {
            propsToRemove.add(stok.nextToken());
          }
        }
      }
    }
    for (String propName : propsToRemove) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Removing property for " + command + ": " + propName);
      }
      JccConfig.getInstance().remove(propName);
    }

  }

  /**
   * Adds miscellaneous system properties to the server
   * process.
   */
  private static void addMiscSysProps(ArrayList<String> argList)
          throws IOException {
    final String sysPropPrefix = "sysprop.";
    Properties serverProps = JccConfig.getInstance();
    for (Enumeration e = serverProps.propertyNames(); e.hasMoreElements(); ) {
      String pname = (String) e.nextElement();
      // A property sysprop.foo=bar becomes -Dfoo=bar. propertyNames also includes default
      // properties.
      if (pname.startsWith(sysPropPrefix)) {
        argList.add(
                "-D"
                        + pname.substring(sysPropPrefix.length())
                        + "="
                        + serverProps.getProperty(pname)
        );
      }
    }
  }

  /**
   * Adds the command switches thst start with -XX to the VM's
   * command line.
   */
  private static void addXXOptions(ArrayList<String> argList)
          throws IOException {
    final String xxOptPrefix = "xx.opt.";
    Properties serverProps = JccConfig.getInstance();
    for(Enumeration e = serverProps.propertyNames(); e.hasMoreElements();) {
      String pname = (String) e.nextElement();
      // A property xx.opt.MaxHeapFreeRatio=70 becomes -XX:MaxHeapFreeRatio=70. A blank value adds
      // only the name, so xx.opt.+UseG1GC becomes -XX:+UseG1GC.
      if (pname.startsWith(xxOptPrefix)) {
        String optString =
                "-XX:" + pname.substring(xxOptPrefix.length());
        String pvalue = serverProps.getProperty(pname);
        if (pvalue != null && pvalue.trim().length() > 0) {
          optString += "=" + pvalue;
        }
        argList.add(optString);
      }
    }
  }

  /**
   * Adds misc options to the VM's command line.
   */
  private static void addMiscOptions(ArrayList<String> argList)
          throws IOException {
    final String optPrefix = "misc.opt.";
    Properties serverProps = JccConfig.getInstance();
    for(Enumeration e = serverProps.propertyNames(); e.hasMoreElements();) {
      String pname = (String) e.nextElement();
      // The key suffix is used verbatim and must carry its own dash: misc.opt.-verbose:gc with an
      // empty value becomes -verbose:gc.
      if (pname.startsWith(optPrefix)) {
        String optString =
                pname.substring(optPrefix.length());
        String pvalue = serverProps.getProperty(pname);
        if (pvalue != null && pvalue.trim().length() > 0) {
          optString += "=" + pvalue;
        }
        argList.add(optString);
      }
    }
  }

  /**
   * Creates the server's classpath. The method also appends
   * the <code>xclasspath</code> to the classpath if that property is found
   * in the related properties of the server.
   *
   * @param jchemHome the beldetia.jchem.home of the server
   * @return the classpath (the jchem.jar from <jchemHome>/lib and the xclasspath)
   */
  private static String createClasspath(File jchemHome)
          throws IOException {
    StringBuilder cp = new StringBuilder();
    cp.append(getJChemJarPath(jchemHome).getCanonicalPath());
    // The xclasspath value goes after jchem.jar, joined by the platform path separator, for
    // example /opt/jc/lib/jchem.jar:/extra/x.jar.
    String xclasspath = getServerProperty("xclasspath");
    if (xclasspath != null) {
      cp.append(File.pathSeparator).append(xclasspath);
    }
    if (logger.isLoggable(Level.INFO)) {
      logger.info("Using classpath: " + cp);
    }
    return cp.toString();
  } // createClasspath

  /**
   * Gets the path of our jchem.jar from the jchem.home and if it does not
   * exist, than it throws.
   *
   */
  private static File getJChemJarPath(File jchemHome)
          throws IOException {
    final File jclib = new File(jchemHome, "lib");
    File jchemJar = new File(jclib, "jchem.jar");
    // A missing jar is reported as a RuntimeException, not an IOException.
    if (!jchemJar.exists()) {
      throw new RuntimeException(
              "No such file: " + jchemJar.getCanonicalPath() + '.'
      );
    }
    return jchemJar;
  } // getJChemJarPath

    /**
     * Gets the single instance of this class.
     */
  public static Bootstrapper getInstance() {
    return instance;
  } // getInstance

  public static void main(String[] args) {
    int childExitValue = 0;
    try {
      initLogConfig();
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Server control process started");
      }
      // the server working directory may be given with --srv-work-dir
      String serverWorkingDirectoryPath =
              System.getProperty("user.dir");
      // The value after --srv-work-dir becomes the working directory. If it is missing, args[++i]
      // throws and main exits with 1.
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        if (arg.equals("--srv-work-dir")) {
          serverWorkingDirectoryPath = args[++i];
        }
      }
      String cmd = "start";
      // The command defaults to start. It is the last argument unless the last two are
      // "--srv-work-dir <dir>", in which case it is the first argument when there are more than
      // two. So [stop] gives stop, [--srv-work-dir, /x] gives start, and [stop, --srv-work-dir,
      // /x] gives stop.
      if (args.length > 0 && !(args.length > 1 && args[args.length - 2].equals("--srv-work-dir"))) {
        cmd = args[args.length - 1];
      } else if (args.length > 2) {
        cmd = args[0];
      }
      File serverWorkingDirectory =
              new File(serverWorkingDirectoryPath).getCanonicalFile();

      getInstance().serverControl(
              null, serverWorkingDirectory, cmd
      );
      // This keeps this JVM alive while a started server runs. For other commands serverProcezz is
      // null, so lastExitValue still holds the admin process's exit code.
      getInstance().waitForServerProcezz();
      childExitValue = getInstance().lastExitValue;
      // A non-zero child exit is turned into an exception so the handler below can reuse that
      // code.
      if (childExitValue != 0) {
        throw new IllegalStateException("Server process exited with code " + childExitValue);
      }
    } catch (Throwable t) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "error", t);
      }
      // The process exits with the child's non-zero code, otherwise with 1. System.exit is reached
      // only on failure.
      int myExitValue = 1;
      if (childExitValue != 0) {
        myExitValue = childExitValue;
      }
      System.exit(myExitValue);
    }
  } // main
} // Bootstrapper
