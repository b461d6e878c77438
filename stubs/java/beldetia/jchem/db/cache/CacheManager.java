/*
 * Stand-in for the vendor's CacheManager (JChem library, not served by any registry): loads, finds and drops the
 * in-memory structure caches of tables (see JChemCache), in plain JDBC.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The structure caches of this JVM (kept in the CachePool). Loading reads every row of a JChem structure table
 * (its rowid pseudo column, or the ROWID column of the H2 stand-in) or of an index table (its {@code rid} column):
 * cd_id, rowid, cd_smiles, cd_flags and the fingerprint columns cd_fp1..N. The flags of a cached record are the
 * RowData flags (1: the SMILES is a SMARTS).
 */
public enum CacheManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(CacheManager.class.getName());

    private volatile int minNonCachedMemory;

    /**
     * Sets the memory (MB) that must stay free when a cache is loaded.
     */
    public void setMinNonCachedMemory(int megabytes) {
        this.minNonCachedMemory = megabytes;
    }

    /**
     * @return the cache of a table, or null if it is not loaded
     */
    public JChemCache findCache(ConnectionHandler ch, String table, boolean cartridgeTable) throws SQLException {
        return CachePool.getInstance().getCacheFor(key(ch, table));
    }

    /**
     * Loads the cache of a JChem structure table (again, if it was loaded).
     *
     * @param haltOnError whether a row that cannot be read fails the load (else it is left out)
     * @param pinCache whether the cache stays when unloaded with {@code onlyUnpinned}
     */
    public JChemCache loadCache(ConnectionHandler ch, String table, boolean haltOnError, boolean pinCache)
            throws SQLException {
        return load(ch, table, false, haltOnError, pinCache);
    }

    /**
     * Loads the cache of an index table (again, if it was loaded).
     */
    public JChemCache loadCache(ConnectionHandler ch, String idxTable, String baseTableQName, String column,
                                boolean haltOnError, boolean pinCache) throws SQLException {
        return load(ch, idxTable, true, haltOnError, pinCache);
    }

    private JChemCache load(ConnectionHandler ch, String table, boolean cartridgeTable, boolean haltOnError,
                            boolean pin) throws SQLException {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
        if (free < minNonCachedMemory * 1024L * 1024L) {
            throw new SQLException("Not enough memory to load the cache of " + table);
        }
        JChemCache cache = new JChemCache(table, pin);
        List<StructureRecord> records = readStructureRecords(ch, table, cartridgeTable, haltOnError);
        cache.editStructureRecords(records, Collections.<StructureRecord>emptyList(), new int[0]);
        CachePool.getInstance().putCacheFor(key(ch, table), cache);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Loaded " + records.size() + " row(s) of " + table);
        }
        return cache;
    }

    /**
     * Stand-in: reads the rows of a table as the structure records a cache of it holds, without caching them.
     *
     * @param cartridgeTable whether the table is an index table (its rowids are in {@code rid})
     */
    public List<StructureRecord> readStructureRecords(ConnectionHandler ch, String table, boolean cartridgeTable)
            throws SQLException {
        return readStructureRecords(ch, table, cartridgeTable, true);
    }

    private static List<StructureRecord> readStructureRecords(ConnectionHandler ch, String table,
                                                              boolean cartridgeTable, boolean haltOnError)
            throws SQLException {
        String sql = "SELECT t." + (cartridgeTable ? "rid" : "rowid") + ", t.* FROM " + table + " t";
        List<StructureRecord> records = new ArrayList<>();
        try (Statement stmt = ch.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            List<int[]> fpColumns = new ArrayList<>();
            int id = 0;
            int smiles = 0;
            int flags = 0;
            for (int i = 2; i <= md.getColumnCount(); i++) {
                String name = md.getColumnName(i).toUpperCase();
                if (name.matches("CD_FP\\d+")) {
                    fpColumns.add(new int[] {Integer.parseInt(name.substring("CD_FP".length())), i});
                } else if (name.equals("CD_ID")) {
                    id = i;
                } else if (name.equals("CD_SMILES")) {
                    smiles = i;
                } else if (name.equals("CD_FLAGS")) {
                    flags = i;
                }
            }
            fpColumns.sort((a, b) -> Integer.compare(a[0], b[0]));
            while (rs.next()) {
                try {
                    StructureRecord sr = new StructureRecordImpl();
                    sr.setId(rs.getLong(id));
                    sr.setRowid(rs.getString(1));
                    sr.setStructure(rs.getString(smiles));
                    sr.setFlags(StructureFlagSet.fromString(rs.getString(flags)).isCdSmilesContainsCxsmarts()
                            ? UpdateHandler.RowData.FLAG_CXSMARTS : 0);
                    int[] fp = new int[fpColumns.size()];
                    for (int i = 0; i < fp.length; i++) {
                        fp[i] = rs.getInt(fpColumns.get(i)[1]);
                    }
                    sr.setFingerPrints(fp);
                    records.add(sr);
                } catch (SQLException e) {
                    if (haltOnError) {
                        throw e;
                    }
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Row left out of the cache of " + table + ": " + e.getMessage());
                    }
                }
            }
        }
        return records;
    }

    /**
     * Drops the cache of a table, if it is loaded.
     *
     * @param onlyUnpinned whether a pinned cache stays
     */
    public void unloadCache(ConnectionHandler ch, String table, boolean cartridgeTable, boolean onlyUnpinned)
            throws SQLException {
        String key = key(ch, table);
        JChemCache cache = CachePool.getInstance().getCacheFor(key);
        if (cache != null && !(onlyUnpinned && cache.isPinned())) {
            CachePool.getInstance().removeCacheFor(key);
        }
    }

    /**
     * @return the cached tables and the estimated memory of each, in bytes
     */
    public Hashtable<String, Long> getCachedTables() {
        Hashtable<String, Long> tables = new Hashtable<>();
        for (Map.Entry<String, JChemCache> e : CachePool.getInstance().getCaches().entrySet()) {
            tables.put(e.getValue().getTableName(), e.getValue().getMemoryUsage());
        }
        return tables;
    }

    /**
     * The key of a table's cache: the identifier of the handler's property table (or its name) and the table.
     */
    private static String key(ConnectionHandler ch, String table) throws SQLException {
        return CachePool.getCacheHashKey(new DatabaseProperties(ch, true).getRepositoryId(), table);
    }
}
