/*
 * Stand-in for the vendor's SettingsHandler (JChem library, not served by any registry): the user's saved
 * JChem settings, such as the database connection (connection.jdbcUrl, connection.jdbcDriver,
 * connection.login, connection.password).
 */
package beldetia.jchem.db;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's JChem settings: the properties file <code>.jchem</code> in the dot directory (see DotfileUtil).
 */
public class SettingsHandler {

    /**
     * @return the saved settings, none if the file does not exist
     */
    public Properties getSettings() throws IOException {
        Properties settings = new Properties();
        File file = new File(DotfileUtil.getDotDir(), ".jchem");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }
}
