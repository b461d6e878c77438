/*
 * Stand-in for the vendor's RegenerationChecker (JChem library, not served by any registry): whether the data of a
 * table were computed by a compatible version.
 */
package beldetia.jchem.db;

import beldetia.jchem.version.JChemVersionInfo;

import java.sql.SQLException;

/**
 * Compares the {@code version} property of a table with the table version of this library.
 */
public class RegenerationChecker {

    private RegenerationChecker() {
    }

    /**
     * @return 0 if the table is of this version, 1 if it must be regenerated (no version, or an older one),
     *     2 if it was made by a newer version
     */
    public static int isRegenerationNeeded(String table, DatabaseProperties dbProps) throws SQLException {
        return isRegenerationNeeded(dbProps.getTableProperties(table).get("version"));
    }

    /**
     * Stand-in: {@link #isRegenerationNeeded(String, DatabaseProperties)} for the {@code version} property read.
     *
     * @param version the table's version property, or null
     */
    static int isRegenerationNeeded(String version) {
        if (version == null) {
            return 1;
        }
        int cmp = Integer.compare(Integer.parseInt(version.trim()), JChemVersionInfo.getJChemTableVersion());
        return cmp == 0 ? 0 : cmp < 0 ? 1 : 2;
    }
}
