/*
 * Stand-in for the vendor's JChemCache (JChem library, not served by any registry): the rows of a structure table
 * or index table held in memory for searching.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.util.ConnectionHandler;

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

    JChemCache(String tableName, boolean pinned) {
        this.tableName = tableName;
        this.pinned = pinned;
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
     * Reads the cached rows from the table.
     */
    public void loadCache(ConnectionHandler ch) {
        throw new UnsupportedOperationException("The distributed node engine is not part of this build");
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
