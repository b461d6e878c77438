/*
 * Stand-in for the vendor's DatabaseTools (JChem library, not served by any registry): reading text columns
 * of result sets.
 */
package beldetia.util;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC helpers.
 */
public final class DatabaseTools {

    private DatabaseTools() {
    }

    /**
     * The column's value as text (a CLOB's characters), null for SQL NULL.
     */
    public static String readString(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value == null ? null : rs.getString(column);
    }
}
