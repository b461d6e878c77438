/*
 * Stand-in for the vendor's TableStatistics (JChem library, not served by any registry): a report on the rows and
 * fingerprints of a structure table or index table.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Counts the rows of a table, the rows without a structure (NULL cd_smiles) and the fingerprint bits set.
 */
public class TableStatistics {

    private final boolean cartridgeTable;

    /**
     * @param cartridgeTable whether the tables are index tables (else JChem structure tables)
     */
    public TableStatistics(boolean cartridgeTable) {
        this.cartridgeTable = cartridgeTable;
    }

    /**
     * @return the statistics, one line each
     */
    public String getPrintableStats(ConnectionHandler ch, String table) throws SQLException {
        long rows = 0;
        long empty = 0;
        long bits = 0;
        List<Integer> fpColumns = new ArrayList<>();
        try (Statement stmt = ch.getConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            int smiles = 0;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = md.getColumnName(i).toUpperCase();
                if (name.startsWith("CD_FP")) {
                    fpColumns.add(i);
                } else if (name.equals("CD_SMILES")) {
                    smiles = i;
                }
            }
            while (rs.next()) {
                rows++;
                if (smiles > 0 && rs.getString(smiles) == null) {
                    empty++;
                }
                for (int column : fpColumns) {
                    bits += Integer.bitCount(rs.getInt(column));
                }
            }
        }
        int fpBits = 32 * fpColumns.size();
        double average = rows == 0 ? 0 : (double) bits / rows;
        return (cartridgeTable ? "Index table " : "Structure table ") + table + "\n"
                + "Rows: " + rows + "\n"
                + "Rows without structure: " + empty + "\n"
                + String.format(Locale.ROOT, "Fingerprint: %d bits, %.1f set on average (%.1f%%)%n", fpBits, average,
                        fpBits == 0 ? 0 : 100 * average / fpBits);
    }
}
