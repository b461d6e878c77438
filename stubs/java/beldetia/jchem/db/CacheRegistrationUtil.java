/*
 * Stand-in for the vendor's CacheRegistrationUtil (JChem library, not served by any registry): registers structure
 * caches in the cache registration table (see TableInfo).
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Registration of the structure caches that may hold the tables of a property table.
 */
public class CacheRegistrationUtil {

    private final ConnectionHandler ch;

    public CacheRegistrationUtil(ConnectionHandler ch) {
        this.ch = ch;
    }

    /**
     * Sets the identifier under which this JVM's structure cache is registered. Stand-in: no effect (caches are
     * registered with {@link #registerPermanentCache}).
     */
    public static void setPermanentCacheID(String cacheId) {
    }

    /**
     * Sets whether cached rows keep their rowids (the cartridge returns hits as rowids). Stand-in: no effect (cached
     * rows always keep them).
     */
    public static void setRowIdNeeded(boolean needed) {
    }

    /**
     * Registers a cache for good; a cache registered already stays as it is.
     */
    public void registerPermanentCache(String cacheId) throws SQLException {
        String table = new DatabaseProperties(ch, true).getProperty(TableInfo.CACHE_REGISTRATION_TABLE_KEY);
        try (PreparedStatement pstmt = ch.getConnection().prepareStatement("INSERT INTO " + table
                + " (cache_id, registration_time, permanent) SELECT ?, ?, 1 FROM DUAL WHERE NOT EXISTS"
                + " (SELECT 1 FROM " + table + " WHERE cache_id = ?)")) {
            pstmt.setString(1, cacheId);
            pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(3, cacheId);
            pstmt.executeUpdate();
        }
    }
}
