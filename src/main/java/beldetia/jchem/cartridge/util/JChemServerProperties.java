/*
 * Holds the cartridge's server settings as a Properties map backed by one file, with typed getters
 * that apply defaults, and some values derived at load time. load() reads the file, creating it
 * empty if absent, and only then adds the derived Marvin service entry and the dot-directory
 * setting, so those steps see the freshly read keys. store() writes the whole map back after
 * keeping a one-time ".orig" copy of the file. Most accessors are synchronized on the instance,
 * and the thread-count getters combine a configured value with the CPU count.
 */
package beldetia.jchem.cartridge.util;

import beldetia.common.util.DotfileUtil;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.util.connection.ConnectionString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class JChemServerProperties extends Properties implements JccConfigConstants {

    public static final String THREADS_PER_CALL_KEY_SEARCH = "jcSearchThreadsPerCall";
    public static final String THREADS_PER_CALL_KEY_REACT = "jcReactThreadsPerCall";
    public static final String THREADS_PER_CALL_KEY_INDEXING = "indexingThreadsPerCall";
    public static final String JCHEM_SERVER_RMI_PORT = "jchem.server.rmi.port";
    /**
     * File path used by both load() and store(); it is protected so a subclass can point it at
     * another file before reloading.
     */
    protected String propsFileName;

    /**
     * Kept as a plain field, not in the map, so load() never reads it and store() never writes it.
     */
    private boolean jcSearchInfoToStdError;

    public JChemServerProperties(String propsFileName) {
        this.propsFileName = propsFileName;
    }

    /**
     * Entries read here are added on top of whatever the map already holds; keys absent from the
     * file are not removed, so a caller wanting a fresh read must clear() first.
     */
    public synchronized void load() throws IOException {

        File propsFile = new File(propsFileName);
        // An empty file is created so a first run has something to read and store() later has a
        // file to copy to ".orig".
        if (!propsFile.exists()) {
            propsFile.createNewFile();
        }

        try (InputStream is = new FileInputStream(propsFile)) {
            load(is);
        }

        // Must follow the file load because both steps read keys that come from the file.
        createDerivedProperties();
        setJccLocalCxnHome();
    }

    /**
     * If "jcc.local.beldetia.home" names an existing directory, it becomes the dot-directory
     * through DotfileUtil; a missing key or a path that is not a directory leaves the current
     * setting unchanged.
     */
    private void setJccLocalCxnHome() {

        String jccLocalCxnHome = getProperty("jcc.local.beldetia.home");

        if (jccLocalCxnHome == null) return;

        File dir = new File(jccLocalCxnHome);
        if (dir.isDirectory()) {
            DotfileUtil.setDotDirName(jccLocalCxnHome);
        }
    }

    public void createDerivedProperties() throws IOException {
        createMarvinServiceConfiguration();
    }

    /**
     * Derives "marvin.services.config" from "marvin.services.config.file" and mirrors the path
     * into a system property. When the path names an existing file, the derived value is the
     * file's whole content; when nothing exists at the path, the path string itself is used; a
     * directory is rejected with IllegalArgumentException. Because the derived entry lives in this
     * map, store() writes it too.
     */
    private void createMarvinServiceConfiguration() throws IOException {

        String configFilePath = this.getProperty("marvin.services.config.file");

        // Without the key, both the system property and the derived entry are cleared, so a reload
        // after the key is deleted leaves no stale value behind.
        if (configFilePath == null) {
            System.clearProperty("beldetia.marvin.services.ServiceConfigurationPath");
            remove("marvin.services.config");
            return;
        }

        System.setProperty("beldetia.marvin.services.ServiceConfigurationPath", configFilePath);

        String configKey;

        File file = new File(configFilePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IllegalArgumentException("marvin.services.config.file is a directory: "
                        + configFilePath);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count;
            byte[] buffer = new byte[4096];

            try (FileInputStream inputStream = new FileInputStream(file)) {
                // Copies at most 4096 bytes per read until read returns -1 at end of file.
                for (count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)) {
                    baos.write(buffer, 0, count);
                }
                // toString() decodes the collected bytes with the platform default charset.
                configKey = baos.toString();
            }
        } else {
            configKey = configFilePath;
        }

        setProperty("marvin.services.config", configKey);
    }

    /**
     * The backup is made only when no ".orig" file exists, so it keeps the contents from before
     * the first store() and later stores never overwrite it. The properties file must already
     * exist, as load() ensures, or opening it for the copy throws FileNotFoundException.
     */
    public synchronized void store() throws IOException {
        File propFile = new File(propsFileName);
        File origFile = new File(propsFileName + ".orig");
        if (!origFile.exists()) {

            try (FileInputStream fin = new FileInputStream(propFile);
                 FileOutputStream fout = new FileOutputStream(origFile)) {

                byte[] buffer = new byte[4096];
                for (int rcount = fin.read(buffer); rcount != -1; rcount = fin.read(buffer)) {
                    fout.write(buffer, 0, rcount);
                }
            }
        }

        // Rewrites the whole file from the map, so comments and key order in the earlier file are
        // not kept; Properties.store also adds a date line under the header.
        try (OutputStream ostream = new FileOutputStream(propFile)) {
            store(ostream, "Cartridge Configuration");
        }
    }

    public synchronized String getDriver() {
        return getProperty("driver");
    }

    public synchronized void setDriver(String driver) {
        setProperty("driver", driver);
    }

    /**
     * An explicit "url" entry wins; only when it is absent is a URL built by ConnectionString from
     * the four oracle.server.* entries, any of which may be null here.
     */
    public synchronized String getUrl() {
        String url = getProperty("url");
        if (url == null) {
            String host = getProperty("oracle.server.host");
            String port = getProperty("oracle.server.port");
            String sid = getProperty("oracle.server.instance");
            String connectionType = getProperty("oracle.server.connectiontype");
            url = ConnectionString.getConnectionUrl(host, port, sid, connectionType);
        }
        return url;
    }

    public synchronized void setUrl(String url) {
        setProperty("url", url);
    }

    public synchronized String getLogin() {
        return getProperty("login");
    }

    public synchronized void setLogin(String login) {
        setProperty("login", login);
    }

    public synchronized String getPassword() {
        return getProperty("password");
    }

    /**
     * Null or empty input stores an empty string rather than removing the key, since a Properties
     * map cannot hold a null value; any other text is stored in the form produced by
     * JccCmdUtil.encrypt. getPassword() returns that stored form unchanged.
     */
    public synchronized void setPassword(String password) {
        String pw = "";
        if (password != null && password.length() > 0) {
            pw = JccCmdUtil.encrypt(password);
        }
        setProperty("password", pw);
    }

    /**
     * Returns the stored value passed through StringConverter.megfejt, which gives back text
     * without the marker wrapping unchanged; null when the key is absent.
     */
    public synchronized String getAdminPassword() {
        String pw = getProperty("adminPassword");
        return (pw == null ? null : StringConverter.megfejt(pw));
    }

    public synchronized void setAdminPassword(String adminPassword) {
        // Null or empty input keeps whatever admin password is already stored.
        if (adminPassword == null || adminPassword.isEmpty()) {
            return;
        }
        setProperty("adminPassword", JccCmdUtil.encrypt(adminPassword));
    }

    public synchronized String getFallbackOnSuperUser() {
        return getProperty("fallbackOnSuperUser");
    }

    public synchronized void setFallbackOnSuperUser(String fallbackOnSuperUser) {
        setProperty("fallbackOnSuperUser", fallbackOnSuperUser);
    }

    public synchronized String getReservedMemory() {
        return getProperty("reservedMemory");
    }

    public synchronized void setReservedMemory(String reservedMemory) {
        setProperty("reservedMemory", reservedMemory);
    }

    public synchronized boolean isJcSearchInfoToStdError() {
        return jcSearchInfoToStdError;
    }

    public synchronized void setJcSearchInfoToStdError(boolean jcSearchInfoToStdError) {
        this.jcSearchInfoToStdError = jcSearchInfoToStdError;
    }

    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * A missing key means true; any value other than "true" in some letter case parses as false.
     */
    public synchronized boolean isThreadCountLimitedToCpuCount() {
        String p = getProperty("threadCountLimitedToCpuCount");
        if (p == null) {
            return true;
        }
        return Boolean.parseBoolean(p);
    }

    public synchronized void setThreadCountLimitedToCpuCount(boolean limit) {
        setProperty("threadCountLimitedToCpuCount", String.valueOf(limit));
    }

    public synchronized int getJcSearchThreadsPerCall() {
        return getThreadCount(THREADS_PER_CALL_KEY_SEARCH);
    }

    public synchronized int getIndexingThreadsPerCall() {
        return getThreadCount(THREADS_PER_CALL_KEY_INDEXING);
    }

    public synchronized int getJcReactThreadsPerCall() {
        return getThreadCount(THREADS_PER_CALL_KEY_REACT);
    }

    /**
     * Looks up the key as given and then in lower case, so "jcSearchThreadsPerCall" also matches
     * "jcsearchthreadspercall", while other case mixes are not found. A missing value yields the
     * CPU count. With limiting on, a value of 16 on an 8-CPU machine gives 8; a non-numeric value
     * throws NumberFormatException.
     */
    public int getThreadCount(String workerCountPropertyName) {
        // property names are case insensitive
        String str = this.getProperty(workerCountPropertyName);
        if (str == null) {
            str = this.getProperty(workerCountPropertyName.toLowerCase());
        }
        if (str == null) {
            return getAvailableProcessors();
        } else {
            if (isThreadCountLimitedToCpuCount()) {
                return Math.min(Integer.parseInt(str), getAvailableProcessors());
            } else {
                return Integer.parseInt(str);
            }
        }
    }

    /**
     * Falls back to 64 when "reservedMemory" is unset; a non-numeric value throws
     * NumberFormatException.
     */
    public synchronized int getReservedMemoryEffective() {
        String str = getReservedMemory();

        if (str == null) {
            return 64;
        } else {
            return Integer.parseInt(str);
        }
    }

    /**
     * Defaults to 5000 when unset; a non-numeric value throws NumberFormatException.
     */
    public int getIndexQueueCapacity() {
        String value = getProperty("indexQueueCapacity");
        if (value == null) {
            return 5000;
        }
        return Integer.parseInt(value);
    }

    public String getServerConfigFileName() {
        return propsFileName;
    }

    /**
     * The default applies only when the key is missing; a present value that is not "true" in some
     * letter case yields false.
     */
    public boolean getBoolean(String key, boolean dfltValue) {
        String value = getProperty(key);
        if (value == null) {
            return dfltValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * The default applies only when the key is missing; a present but non-numeric value throws
     * NumberFormatException, as in getLong.
     */
    public int getInt(String key, int dflt) {
        String value = getProperty(key);
        if (value == null) {
            return dflt;
        }
        return Integer.parseInt(value);
    }

    public long getLong(String key, long dflt) {
        String value = getProperty(key);
        if (value == null) {
            return dflt;
        }
        return Long.parseLong(value);
    }

}
