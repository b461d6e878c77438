package beldetia.jchem.cartridge.sharedorajcsrv.jctable;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads the value of a Chemical Terms column of an index table (or JChem table) as a number in text form.
 */
public class ColumnTypeHandler {

    private ColumnTypeHandler() {
    }

    /**
     * Returns the value of a Chemical Terms column as text that {@link Double#parseDouble(String)} reads:
     * numbers as they are, booleans as 1 or 0. The column's type is taken from the result set.
     *
     * @param dbSession the session the result set was read in
     * @param idxTableQName the table the column belongs to
     * @param jcpropTableName the JChem property table of that table
     * @param isJchemTable whether the table is a JChem structure table
     * @param column the name of the column
     * @param rs the result set positioned on the row
     * @param columnIndex the index of the column in the result set
     * @return the value, or null if it is SQL NULL
     */
    public static String getValue(DbSession dbSession, String idxTableQName, String jcpropTableName,
                                  boolean isJchemTable, String column, ResultSet rs, int columnIndex)
            throws SQLException {
        switch (rs.getMetaData().getColumnType(columnIndex)) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
                BigDecimal number = rs.getBigDecimal(columnIndex);
                return number == null ? null : number.toPlainString();
            case Types.BOOLEAN:
            case Types.BIT:
                boolean flag = rs.getBoolean(columnIndex);
                return rs.wasNull() ? null : (flag ? "1" : "0");
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                double d = rs.getDouble(columnIndex);
                return rs.wasNull() ? null : String.valueOf(d);
            default:
                String s = rs.getString(columnIndex);
                if (s == null) {
                    return null;
                }
                s = s.trim();
                if (s.equalsIgnoreCase("true")) {
                    return "1";
                }
                if (s.equalsIgnoreCase("false")) {
                    return "0";
                }
                return s;
        }
    }
}
