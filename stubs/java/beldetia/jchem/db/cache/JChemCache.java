/*
 * Stand-in for the vendor's JChemCache (JChem library, not served by any registry): the rows of a structure table
 * or index table held in memory for searching.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The cached rows of a table, as structure records by cd_id (see StructureRecord: cd_id, rowid, SMILES, flags,
 * fingerprint words), in cd_id order.
 */
public class JChemCache {

    private final String tableName;

    private final boolean pinned;

    private final Map<Long, StructureRecord> records = new ConcurrentSkipListMap<>();

    private final CacheDirectUpdater cacheUpdater = new CacheDirectUpdater();

    private volatile boolean readOnly;

    private final boolean cartridgeTable;

    private final IdAcceptor idAcceptor;

    private final Map<String, String> tableProperties;

    JChemCache(String tableName, boolean pinned) {
        this(tableName, false, null, null, pinned);
    }

    /**
     * The cache of a search node: the rows of the table that the acceptor accepts (all if it is null).
     *
     * @param tableProperties the table's properties, which searches on the cache use
     */
    public JChemCache(String tableName, boolean cartridgeTable, IdAcceptor idAcceptor,
                      Map<String, String> tableProperties, boolean pinned) {
        this.tableName = tableName;
        this.pinned = pinned;
        this.cartridgeTable = cartridgeTable;
        this.idAcceptor = idAcceptor;
        this.tableProperties = tableProperties;
    }

    public String getTableName() {
        return tableName;
    }

    boolean isPinned() {
        return pinned;
    }

    /**
     * Adds new rows, replaces changed ones and removes deleted ones (by cd_id).
     */
    public void editStructureRecords(List<StructureRecord> inserts, List<StructureRecord> updates, int[] deletes) {
        for (StructureRecord sr : inserts) {
            records.put(sr.getId(), sr);
        }
        for (StructureRecord sr : updates) {
            records.put(sr.getId(), sr);
        }
        for (int cdId : deletes) {
            records.remove((long) cdId);
        }
    }

    /**
     * @return the cd_ids of the cached rows, in order
     */
    public List<Long> getAllIDs() {
        return new ArrayList<>(records.keySet());
    }

    /**
     * Drops all cached rows.
     */
    public void resetCache() {
        records.clear();
    }

    public CacheDirectUpdater getCacheUpdater() {
        return cacheUpdater;
    }

    /**
     * Sets whether the cache follows its table by itself (a read-only one is only given changes).
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Reads the rows of the table that the cache holds over the handler's connection, unless the cache is read-only
     * (a read-only cache is only given changes).
     */
    public void loadCache(ConnectionHandler ch) throws SQLException {
        if (readOnly) {
            return;
        }
        List<StructureRecord> rows = new ArrayList<>();
        for (StructureRecord sr : CacheManager.INSTANCE.readStructureRecords(ch, tableName, cartridgeTable)) {
            if (idAcceptor == null || idAcceptor.isAccepted(sr.getId())) {
                rows.add(sr);
            }
        }
        editStructureRecords(rows, new ArrayList<>(), new int[0]);
    }

    /**
     * @return the table's properties given to a node cache, else null
     */
    public Map<String, String> getTableProperties() {
        return tableProperties;
    }

    /**
     * @return the cached rows, in cd_id order
     */
    public List<StructureRecord> getStructureRecords() {
        return new ArrayList<>(records.values());
    }

    /**
     * @return the estimated memory of the cached rows, in bytes
     */
    long getMemoryUsage() {
        long bytes = 0;
        for (StructureRecord sr : records.values()) {
            bytes += 64 + 2L * (sr.getStructure() == null ? 0 : sr.getStructure().length())
                    + 4L * (sr.getFingerPrints() == null ? 0 : sr.getFingerPrints().length);
        }
        return bytes;
    }
}
