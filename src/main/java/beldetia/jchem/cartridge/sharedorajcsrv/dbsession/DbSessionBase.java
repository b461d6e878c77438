package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the database sessions: knows the owner of the chemistry schema.
 */
public abstract class DbSessionBase implements DbSession {

    private String jccOwner;

    /**
     * @param jccOwner the owner of the chemistry schema, or null if it is the user of the session
     */
    protected DbSessionBase(String jccOwner) {
        this.jccOwner = jccOwner;
    }

    @Override
    public String getJccOwner() throws SQLException {
        if (jccOwner == null) {
            try (PreparedStatement pstmt = prepareStatement("SELECT USER FROM DUAL");
                 ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                jccOwner = rs.getString(1);
            }
        }
        return jccOwner;
    }
}
