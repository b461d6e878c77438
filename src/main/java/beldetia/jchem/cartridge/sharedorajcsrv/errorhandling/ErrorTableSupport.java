package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes indexing errors into an index's error table
 * (INSERT_DATE DATE, INDEX_NAME VARCHAR2(70), RID ROWID, MESSAGE VARCHAR2(4000)).
 */
public class ErrorTableSupport {

    /** Width of the MESSAGE column. */
    private static final int MESSAGE_LENGTH = 4000;

    private ErrorTableSupport() {
    }

    /**
     * Inserts one error row; the caller commits.
     *
     * @param indexQName the index as SCHEMA.INDEX
     * @param rowid the rowid of the base-table row that failed
     * @param message the error message, cut to the width of the column
     * @param errorTable the error table
     */
    public static void insertErrorLog(Connection connection, String indexQName, String rowid, String message,
                                      String errorTable) throws SQLException {
        if (message != null && message.length() > MESSAGE_LENGTH) {
            message = message.substring(0, MESSAGE_LENGTH);
        }
        String sql = "INSERT INTO " + errorTable + " (INSERT_DATE, INDEX_NAME, RID, MESSAGE) VALUES (?, ?, ?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(2, indexQName);
            pstmt.setString(3, rowid);
            pstmt.setString(4, message);
            pstmt.executeUpdate();
        }
    }
}
