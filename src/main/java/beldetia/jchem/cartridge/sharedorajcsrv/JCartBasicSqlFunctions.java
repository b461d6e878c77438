package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.impl.InputData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Small SQL helpers: object names, structure columns, one-value queries.
 */
public class JCartBasicSqlFunctions {

    private JCartBasicSqlFunctions() {
    }

    /**
     * @return the name of a database object without its schema (<code>SCHEMA.NAME</code> gives <code>NAME</code>)
     */
    public static String oracleObjectBaseName(String qualifiedName) {
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    /**
     * Reads a structure column of any type: binary columns (BLOB, RAW, LONG RAW) as bytes, the others
     * (VARCHAR2, CLOB, LONG, ...) as text.
     *
     * @return the structure; {@link InputData#isNull()} if the column is NULL
     */
    public static InputData readInputData(ResultSet rs, int columnIndex) throws SQLException {
        return isBinaryType(rs.getMetaData().getColumnType(columnIndex)) ? new InputData(rs.getBytes(columnIndex))
                : new InputData(rs.getString(columnIndex));
    }

    /**
     * @param sqlType a {@link Types} code
     * @return whether a column of this type holds bytes (BLOB, RAW, LONG RAW) rather than text
     */
    public static boolean isBinaryType(int sqlType) {
        switch (sqlType) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return whether the structure is a SMILES of nothing: blank text
     */
    public static boolean isEmptySmiles(InputData structure) {
        return structure.getAsString().trim().isEmpty();
    }

    /**
     * Runs a query and returns the first column of its first row.
     *
     * @return the value, or null if the query returns no row
     */
    public static String getStringResult(Connection connection, String sql) throws SQLException {
        try (PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
