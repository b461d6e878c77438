/*
 * Process-wide configuration that extends JChemServerProperties with the location rule for its
 * file and a lazily created singleton. getInstance() builds and loads the instance once under the
 * class lock; the file comes from a system property when set, else ".cartridge" in the
 * dot-directory. setPropsFileName() switches files by clearing the map and reloading.
 */
package beldetia.jchem.cartridge.util;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

public class JccConfig extends JChemServerProperties {

    public static final String CONFIG_FILE_KEY = "beldetia.jchem.cartridge.config.file";
    public static final String ALLOW_SPEC_CREDENTIALS_KEY = "allowed.to.specify.credentials";
    public static final String ALLOW_SPEC_CREDENTIALS_SEP = ",";
    public static final String PASSW_ALWAYS_REQD_KEY = "password.always.required";
    public static final String SKIP_CONN_CONFIG_SANITY_CHECK_KEY = "skip.conn.config.sanity.check";
    public static final String JCHEM_SERVER_PORT = "jchem.server.port";
    public static final String IDX_COMMIT_INTERVAL_KEY = "idx.commit.interval";

    public static final String LOGGING_CONFIG_FILE_KEY = "logging.config.file";
    public static final String LOGGING_CONFIG_FILE_SYSPROP_KEY ="beldetia.jchem.cartridge.logging.config.file";

    public static final String ZOMBIE_TASK_TIMEOUT_KEY = "beldetia.jchem.cartridge.zombie.task.timeout";
    public static final int DEFAULT_ZOMBIE_TASK_TIMEOUT = 86400;

    private static JccConfig instance;

    /**
     * Creation and load happen under the class lock, so concurrent first callers share one loaded
     * instance; IOException or IllegalArgumentException from locating or reading the file reaches
     * the caller.
     */
    public static JccConfig getInstance() throws IOException {
        synchronized (JccConfig.class) {
            if (instance == null) {
                instance = new JccConfig();
                instance.load();
            }
        }
        return instance;
    }

    private JccConfig() throws IOException {
        super(JccConfig.getPropsFileName());
    }
    
    public synchronized void setPropsFileName(String propsFileName) throws IOException {
        this.propsFileName = propsFileName;
        // Clearing first matters because load() only adds entries; without it, keys missing from
        // the new file would survive from the old one.
        clear();
        load();
    }

    public static String getPropsFileName() throws IOException {
        String configFilePath = System.getProperty(JccConfig.CONFIG_FILE_KEY);
        // A path given by system property must exist and is returned in canonical form; a missing
        // file throws IllegalArgumentException instead of being created.
        if (configFilePath != null) {
            File f = new File(configFilePath);
            if (!f.exists()) {
                throw new IllegalArgumentException("Config file cannot be found: "+configFilePath);
            }
            return f.getCanonicalPath();
        }

        String fileSep = System.getProperty("file.separator");
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        // Strips one trailing separator so the join below does not double it: "/d/" becomes "/d"
        // and the result "/d/.cartridge". mkdirs() makes sure the directory exists so load() can
        // create the file in it.
        if (chemDir.endsWith(fileSep)) {
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        }
        File d = new File(chemDir);
        d.mkdirs();
        return chemDir+fileSep+".cartridge";
    }
}
