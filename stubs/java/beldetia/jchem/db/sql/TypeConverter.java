/*
 * Stand-in for the vendor's TypeConverter (JChem library, not served by any registry): the database's own names
 * of the JDBC types JChem stores.
 */
package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Type names of the connected database (its DatabaseMetaData type information). JChem keeps long binary and long
 * character data in LOBs, so those are named by the database's BLOB and CLOB types.
 */
public class TypeConverter {

    private final Connection connection;

    public TypeConverter(Connection connection) {
        this.connection = connection;
    }

    /**
     * @return the database's name of the type JChem uses for the JDBC type code, or null if it has none
     */
    public String getLocalTypeByCode(int code) throws SQLException {
        int type = code == Types.LONGVARBINARY ? Types.BLOB : code == Types.LONGVARCHAR ? Types.CLOB : code;
        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) {
                if (rs.getInt("DATA_TYPE") == type) {
                    return rs.getString("TYPE_NAME");
                }
            }
        }
        return null;
    }
}
