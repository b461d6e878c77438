/*
 * Stand-in for the vendor's DotfileUtil (JChem library, not served by any registry):
 * the per-user dot directory that holds the default configuration files.
 */
package beldetia.common.util;

import java.io.File;

/**
 * The per-user dot directory: {@code ~/.beldetia} unless set otherwise.
 */
public class DotfileUtil {

    private static String dotDirName;

    private DotfileUtil() {
    }

    /**
     * Sets the path of the dot directory.
     */
    public static synchronized void setDotDirName(String name) {
        dotDirName = name;
    }

    /**
     * Returns the dot directory of the current user.
     */
    public static synchronized File getDotDir() {
        if (dotDirName != null) {
            return new File(dotDirName);
        }
        return new File(System.getProperty("user.home"), ".beldetia");
    }
}
