/*
 * Stand-in for the vendor's CTColumnsUpdater (JChem library, not served by any registry): stores Chemical Terms
 * column values of rows.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Updates the given Chemical Terms columns of rows of a table, by cd_id, over the handler's connection (the caller
 * commits). Column names are quoted as {@link Statement#enquoteIdentifier(String, boolean)} does, like the DDL that
 * adds them.
 */
public class CTColumnsUpdater {

    private final PreparedStatement update;

    private final int columnCount;

    public CTColumnsUpdater(ConnectionHandler ch, String table, String[] columns) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        try (Statement stmt = ch.getConnection().createStatement()) {
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? ", " : "").append(stmt.enquoteIdentifier(columns[i], false)).append(" = ?");
            }
        }
        this.update = ch.getConnection().prepareStatement(sql.append(" WHERE cd_id = ?").toString());
        this.columnCount = columns.length;
    }

    /**
     * @param values the values of the columns, in the order they were given
     */
    public synchronized void updateRow(int cdId, Object[] values) throws SQLException {
        for (int i = 0; i < columnCount; i++) {
            update.setObject(i + 1, values[i]);
        }
        update.setInt(columnCount + 1, cdId);
        update.executeUpdate();
    }
}
