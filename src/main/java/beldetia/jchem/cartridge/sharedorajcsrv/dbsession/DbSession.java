package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A database session of the cartridge: its JDBC connection and the owner of the chemistry schema (the JCC owner).
 */
public interface DbSession {

    /**
     * @return the owner of the chemistry schema; the user of the session if none was given
     */
    String getJccOwner() throws SQLException;

    /**
     * @return the JDBC connection of the session
     */
    Connection getConnection();

    /**
     * Prepares a statement that the session may keep for reuse.
     */
    PreparedStatement prepareStatement(String stmt) throws SQLException;

    /**
     * Prepares a statement that is used once (DDL, for example).
     */
    PreparedStatement prepareStatementNoCache(String stmt) throws SQLException;
}
