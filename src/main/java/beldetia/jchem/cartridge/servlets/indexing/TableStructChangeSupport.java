/*
 * Brings a table's columns in line with a wanted list: it reads the current columns from the
 * Oracle all_tab_cols view, then derives ALTER TABLE statements by comparing the two. Matching
 * columns are found with ColumnDescriptor equality and compared in full with isSame; an unchanged
 * column yields nothing, a changed one yields a MODIFY or a drop and re-add, and an unmatched one
 * yields a rename from a listed old name or an ADD. Statements come out in the order drop, modify,
 * add, then one per rename.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableStructChangeSupport {
    private static final Logger logger = Logger.getLogger(TableStructChangeSupport.class.getName());
    public static List<ColumnDescriptor> getActualColDefList(Connection conn, String owner, String tableName) throws SQLException {
        List<ColumnDescriptor> actualColDefList = new ArrayList<ColumnDescriptor>();
        String sql = "select * from all_tab_cols where owner = ? and table_name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The data dictionary stores unquoted identifiers in upper case, hence both arguments
            // are upper-cased.
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    actualColDefList.add(new ColumnDescriptor(rs));
                }
            }
        }
        return actualColDefList;
    }

    /**
     * Both inputs are changed: matched entries are removed from actualColDefList, and a new
     * definition's colSize may be raised. Columns left over in actualColDefList produce no
     * statement.
     */
    public static List<String> getRestructuringSqls(String tableName, List<ColumnDescriptor> actualColDefList, ColumnDescriptor[] newColDefs) {

        List<String> restructuringSqls = new ArrayList<String>();

        StringBuilder addClauses = new StringBuilder();
        StringBuilder dropClauses = new StringBuilder();
        StringBuilder modifyClauses = new StringBuilder();
        List<String> changeClauses = new ArrayList<String>();
        for (int i = 0; i < newColDefs.length; i++) {
            ColumnDescriptor newColDef = newColDefs[i];

            if (logger.isLoggable(Level.FINE))
                logger.fine("Processing coldef: "+newColDef);

            // 1. if it exists in the actual column list, and it matches --> do nothing
            if (actualColDefList.contains(newColDef)) {
                int ix = actualColDefList.indexOf(newColDef);
                ColumnDescriptor actual = actualColDefList.remove(ix);
                if (actual.isSame(newColDef)) {
                    // it exists, no modification required
                    continue;
                } else {
                    // Example: an actual size of 120 and a new size of 100 make the new size 120;
                    // if size was the only difference, the column is skipped.
                    if (newColDef.colSize < actual.colSize) {
                        // fix invalid reduction of col size, otherwise it is an impossible change by alter table.
                        newColDef.colSize = actual.colSize;
                        if (actual.isSame(newColDef)) {
                            // it exists, no modification required
                            continue;
                        }
                    }

                    // A column that cannot be modified is dropped and added again under the same
                    // name, so its data is not kept.
                    if (actual.isModifiable()) {
                        if (modifyClauses.length() > 0)
                            modifyClauses.append(", ");
                        modifyClauses.append(newColDef);
                    } else {
                        // drop old col, and then add it as a new
                        if (dropClauses.length() > 0)
                            dropClauses.append(", ");
                        dropClauses.append(actual.colName);
                        if (addClauses.length() > 0)
                            addClauses.append(", ");
                        addClauses.append(newColDef);
                    }
                }
            } else {
                // 1b. if it does not exist, check old names if they would match --> rename, if it matches
                boolean renamed = false;
                if (newColDef.oldNameList != null) {
                    for (int j = 0; j < newColDef.oldNameList.size(); j++) {
                        String oldName = newColDef.oldNameList.get(j);
                        // A copy of the new definition under the old name; the rename is emitted
                        // only when the table's column under that name matches it in full, and the
                        // first such old name wins.
                        ColumnDescriptor oldColDef = new ColumnDescriptor(newColDef, oldName);
                        if (actualColDefList.contains(oldColDef)) {
                            int ix = actualColDefList.indexOf(oldColDef);
                            ColumnDescriptor actual = actualColDefList.remove(ix);
                            if (actual.isSame(oldColDef)) {
                                // it exists, just rename (one column a statement)
                                changeClauses.add("RENAME COLUMN " + oldColDef.colName + " TO " + newColDef.colName);
                                renamed = true;
                                break;
                            }
                        }
                    }
                }
                if (!renamed) {
                    // 2. if it does NOT exist, and the new name not found, create it
                    if (addClauses.length() > 0)
                        addClauses.append(", ");
                    addClauses.append(newColDef);
                }
            }
        }

        // Drops run before adds, so a column that is dropped and re-added finds its name free;
        // renames come last, one statement each. The clauses list the appended definitions by
        // their toString, as in "alter table T drop ( A, B)".
        if (dropClauses.length() > 0)
            restructuringSqls.add("alter table "+tableName+" drop ( "+dropClauses+")");
        
        if (modifyClauses.length() > 0)
            restructuringSqls.add("alter table "+tableName+" modify ("+modifyClauses+")");
        
        if (addClauses.length() > 0)
            restructuringSqls.add("alter table "+tableName+" add ("+addClauses+")");
        
        for (String changeClause : changeClauses)
            restructuringSqls.add("alter table "+tableName+" "+changeClause);

        return restructuringSqls;
    }
}
