package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an index table besides <code>cd_id</code>, <code>rid</code>, the fingerprint columns <code>cd_fp&lt;n></code> and the
 * Chemical Terms columns: one column for each value the row data of a structure holds. A JChem structure table
 * also holds the structure itself and its modification time.
 */
public class IndexTableStruct {

    /** Table type of Markush libraries. */
    private static final int TABLE_TYPE_MARKUSH = 3;

    private IndexTableStruct() {
    }

    /**
     * @param tableType the structure table type (3: Markush libraries, which also store the Markush data)
     * @param structureColumnType the SQL type of the structure column of a JChem table: BLOB, RAW or LONG RAW
     *     give a BLOB <code>cd_structure</code>, any other (or null) a CLOB
     * @param isJChemTable whether the table is a JChem structure table, which also has <code>cd_structure</code> and
     *     <code>cd_timestamp</code>
     * @return the column definitions
     */
    public static ColumnDescriptor[] getMiscColumnDefs(int tableType, String structureColumnType,
                                                       boolean isJChemTable) {
        List<ColumnDescriptor> cols = new ArrayList<ColumnDescriptor>();
        if (isJChemTable) {
            cols.add(new ColumnDescriptor("cd_structure", isBinary(structureColumnType) ? Types.BLOB : Types.CLOB,
                    0, null, true));
        }
        cols.add(new ColumnDescriptor("cd_smiles", Types.CLOB, 0, null, true));
        cols.add(new ColumnDescriptor("cd_formula", Types.VARCHAR, 190, null, true));
        cols.add(new ColumnDescriptor("cd_sortable_formula", Types.VARCHAR, 1000, null, true));
        cols.add(new ColumnDescriptor("cd_molweight", Types.NUMERIC, 0, null, true));
        cols.add(new ColumnDescriptor("cd_hash", Types.NUMERIC, 10, null, true));
        cols.add(new ColumnDescriptor("cd_flags", Types.VARCHAR, 20, null, true));
        cols.add(new ColumnDescriptor("cd_taut_hash", Types.NUMERIC, 10, null, true));
        cols.add(new ColumnDescriptor("cd_taut_frag_hash", Types.VARCHAR, 4000, null, true));
        cols.add(new ColumnDescriptor("cd_screen_descriptor", Types.CLOB, 0, null, true));
        if (tableType == TABLE_TYPE_MARKUSH) {
            cols.add(new ColumnDescriptor("cd_markush", Types.BLOB, 0, null, true));
        }
        if (isJChemTable) {
            cols.add(new ColumnDescriptor("cd_timestamp", Types.DATE, 0, null, true));
        }
        return cols.toArray(new ColumnDescriptor[cols.size()]);
    }

    private static boolean isBinary(String sqlType) {
        if (sqlType == null) {
            return false;
        }
        String t = sqlType.trim().toUpperCase();
        return t.startsWith("BLOB") || t.startsWith("RAW") || t.startsWith("LONG RAW");
    }
}
