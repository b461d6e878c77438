/*
 * Stand-in for the vendor's DatabaseOptions (JChem library, not served by any registry): general settings of a
 * JChem property table.
 */
package beldetia.jchem.db;

import java.sql.SQLException;
import java.util.UUID;

/**
 * General settings of a property table.
 */
public class DatabaseOptions {

    private DatabaseOptions() {
    }

    /**
     * Gives the property table a new identifier (general property {@code propertytable.identifier}), which tells
     * the structure caches of its tables apart from those of other property tables.
     */
    public static void setPropertyTableIdentifier(DatabaseProperties dbProps) throws SQLException {
        dbProps.setProperty("propertytable.identifier", UUID.randomUUID().toString());
    }
}
