package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * A column of a cartridge table: name, type ({@link java.sql.Types}), size and earlier names.
 * Two descriptors are equal when their names are (case-insensitively); {@link #toString()} gives the column
 * definition as used in CREATE TABLE and ALTER TABLE.
 */
public class ColumnDescriptor {

    public String colName;

    /** The type, one of {@link java.sql.Types}. */
    private int colType;

    /** Length of character and binary columns, precision of numbers (0: none); 0 for other types. */
    public int colSize;

    private boolean nullable;

    /** Names the column had in earlier versions, or null. */
    public List<String> oldNameList;

    /**
     * @param colName the name of the column
     * @param colType the type, one of {@link java.sql.Types}
     * @param colSize the length or precision, 0 if none
     * @param oldNames names the column had in earlier versions, or null
     * @param nullable whether the column may hold NULL
     */
    public ColumnDescriptor(String colName, int colType, int colSize, String[] oldNames, boolean nullable) {
        this.colName = colName;
        this.colType = colType;
        this.colSize = isSized(colType) ? colSize : 0;
        this.oldNameList = oldNames == null ? null : Arrays.asList(oldNames);
        this.nullable = nullable;
    }

    /**
     * Reads the column from a row of the data dictionary view ALL_TAB_COLS
     * (COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, NULLABLE).
     */
    public ColumnDescriptor(ResultSet rs) throws SQLException {
        this.colName = rs.getString("COLUMN_NAME");
        this.colType = toSqlType(rs.getString("DATA_TYPE"));
        if (colType == Types.NUMERIC) {
            this.colSize = rs.getInt("DATA_PRECISION");
        } else if (isSized(colType)) {
            this.colSize = rs.getInt("DATA_LENGTH");
        }
        this.nullable = !"N".equals(rs.getString("NULLABLE"));
    }

    /**
     * A copy of the column under another name.
     */
    public ColumnDescriptor(ColumnDescriptor other, String otherName) {
        this.colName = otherName;
        this.colType = other.colType;
        this.colSize = other.colSize;
        this.nullable = other.nullable;
    }

    /**
     * @return whether the columns have the same name, type and size
     */
    public boolean isSame(ColumnDescriptor other) {
        return equals(other) && colType == other.colType && colSize == other.colSize;
    }

    /**
     * @return whether ALTER TABLE ... MODIFY can change the column (LOB and LONG columns cannot be changed)
     */
    public boolean isModifiable() {
        return colType != Types.CLOB && colType != Types.BLOB
                && colType != Types.LONGVARCHAR && colType != Types.LONGVARBINARY;
    }

    /**
     * @return the storage clause the column adds to CREATE TABLE; none of the cartridge's columns has one
     */
    public String getColumnStorageExtension() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnDescriptor && colName.equalsIgnoreCase(((ColumnDescriptor) o).colName);
    }

    @Override
    public int hashCode() {
        return colName.toUpperCase().hashCode();
    }

    /**
     * @return the column definition, for example <code>cd_hash NUMBER(10)</code>
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(colName).append(' ').append(getTypeName(colType));
        if (colSize > 0) {
            b.append('(').append(colSize).append(')');
        }
        if (!nullable) {
            b.append(" NOT NULL");
        }
        return b.toString();
    }

    private static boolean isSized(int sqlType) {
        return sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.NUMERIC
                || sqlType == Types.VARBINARY;
    }

    private static String getTypeName(int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
                return "VARCHAR2";
            case Types.CHAR:
                return "CHAR";
            case Types.NUMERIC:
                return "NUMBER";
            case Types.VARBINARY:
                return "RAW";
            case Types.CLOB:
                return "CLOB";
            case Types.BLOB:
                return "BLOB";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.ROWID:
                return "ROWID";
            case Types.LONGVARCHAR:
                return "LONG";
            case Types.LONGVARBINARY:
                return "LONG RAW";
            default:
                throw new IllegalArgumentException("No Oracle type for java.sql.Types " + sqlType);
        }
    }

    private static int toSqlType(String dataType) {
        if (dataType.equals("VARCHAR2") || dataType.equals("NVARCHAR2")) {
            return Types.VARCHAR;
        } else if (dataType.equals("CHAR") || dataType.equals("NCHAR")) {
            return Types.CHAR;
        } else if (dataType.equals("NUMBER") || dataType.equals("FLOAT")) {
            return Types.NUMERIC;
        } else if (dataType.equals("RAW")) {
            return Types.VARBINARY;
        } else if (dataType.equals("CLOB") || dataType.equals("NCLOB")) {
            return Types.CLOB;
        } else if (dataType.equals("BLOB")) {
            return Types.BLOB;
        } else if (dataType.equals("DATE")) {
            return Types.DATE;
        } else if (dataType.startsWith("TIMESTAMP")) {
            return Types.TIMESTAMP;
        } else if (dataType.equals("ROWID")) {
            return Types.ROWID;
        } else if (dataType.equals("LONG")) {
            return Types.LONGVARCHAR;
        } else if (dataType.equals("LONG RAW")) {
            return Types.LONGVARBINARY;
        }
        return Types.OTHER;
    }
}
