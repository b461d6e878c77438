/*
 * Stand-in for the vendor's CacheRegistrationUtil (JChem library, not served by any registry): registers
 * structure caches in the cache registration table (see TableInfo).
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Registration of the structure caches that keep the tables of a JChem property table in memory.
 */
public class CacheRegistrationUtil {

    private final ConnectionHandler conh;

    public CacheRegistrationUtil(ConnectionHandler conh) {
        this.conh = conh;
    }

    /**
     * Registers a cache for good (protected from being unregistered as stale).
     *
     * @throws SQLException also if the cache is registered already (a unique key violation)
     */
    public void registerPermanentCache(String cacheId) throws SQLException {
        try (PreparedStatement pstmt = conh.getConnection().prepareStatement("INSERT INTO "
                + TableInfo.getCacheRegistrationTableName(conh)
                + " (cache_id, registration_time, is_protected) VALUES (?, CURRENT_TIMESTAMP, 1)")) {
            pstmt.setString(1, cacheId);
            pstmt.executeUpdate();
        }
    }
}
