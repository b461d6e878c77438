package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inserts index rows into the index table over a connection of its own, committing every
 * <code>idx.commit.interval</code> rows (default 1000) and when closed. The statement fills the columns the index table
 * has: cd_id (the next value of the counter, or the id of the entry's record if there is no counter), rid, the
 * columns of <code>IndexTableStruct</code> from the row data, cd_fp1..N from the fingerprint words and the Chemical
 * Terms columns from their values. With duplicate filtering, a structure that is in the table already (same hash and
 * structure) is not inserted but reported to the error handler. The records of inserted rows go to the cache loader,
 * if any.
 */
public class IndexDataInserter implements IndexDataConsumer {

    private static final Logger logger = Logger.getLogger(IndexDataInserter.class.getName());

    private final IndexingInfo ii;

    private final AtomicInteger cdIdCounter;

    private final IndexingErrorHandler indexingErrorHandler;

    private final IndexingCacheLoader indexingCacheLoader;

    private final ConnectionHandler ch;

    private final int commitInterval;

    /** The value of each column of the index table, resolved from its name and type once. */
    private final List<ColumnValue> values = new ArrayList<>();

    private final List<Integer> types = new ArrayList<>();

    private PreparedStatement insert;

    private PreparedStatement duplicateQuery;

    private int uncommitted;

    /**
     * @param cdIdCounter gives the cd_id of each row; null: the entries' records have their cd_ids
     * @param indexingCacheLoader null if the cache is not loaded while indexing
     */
    public IndexDataInserter(IndexingInfo ii, AtomicInteger cdIdCounter, IndexingErrorHandler indexingErrorHandler,
                             IndexingCacheLoader indexingCacheLoader) throws Exception {
        this.ii = ii;
        this.cdIdCounter = cdIdCounter;
        this.indexingErrorHandler = indexingErrorHandler;
        this.indexingCacheLoader = indexingCacheLoader;
        this.commitInterval = JccConfig.getInstance().getInt(JccConfig.IDX_COMMIT_INTERVAL_KEY, 1000);
        this.ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        try {
            String table = ii.getIndexTableQName();
            try (Statement stmt = ch.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.add(columnValue(md.getColumnName(i).toUpperCase(), md.getColumnType(i)));
                    types.add(md.getColumnType(i));
                    names.append(i > 1 ? ", " : "").append(stmt.enquoteIdentifier(md.getColumnName(i), false));
                    marks.append(i > 1 ? ", ?" : "?");
                }
                insert = ch.getConnection().prepareStatement(
                        "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
            }
            if (ii.isDuplicateFiltering()) {
                duplicateQuery = ch.getConnection().prepareStatement(
                        "SELECT cd_smiles FROM " + table + " WHERE cd_hash = ?");
            }
        } catch (SQLException | RuntimeException e) {
            JccConnectionManager.getInstance().close(ch);
            throw e;
        }
    }

    @Override
    public synchronized void consume(IndexEntry entry) throws Exception {
        UpdateHandler.RowData rd = entry.getIndexEntryData().getRowData();
        StructureRecord sr = entry.getIndexEntryData().getStructureRecord();
        if (duplicateQuery != null && isDuplicate(rd)) {
            indexingErrorHandler.handleError(entry.getRowid(), new InputData(rd.smiles),
                    new DuplicateStructureException("Duplicate structure: " + rd.smiles));
            return;
        }
        long cdId = cdIdCounter != null ? cdIdCounter.incrementAndGet() : sr.getId();
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i).of(cdId, entry.getRowid(), rd);
            if (value == null) {
                insert.setNull(i + 1, types.get(i));
            } else {
                insert.setObject(i + 1, value);
            }
        }
        insert.executeUpdate();
        if (indexingCacheLoader != null) {
            sr.setId(cdId);
            sr.setRowid(entry.getRowid());
            indexingCacheLoader.addStructureToCache(sr);
        }
        if (commitInterval > 0 && ++uncommitted >= commitInterval) {
            ch.getConnection().commit();
            uncommitted = 0;
        }
    }

    private boolean isDuplicate(UpdateHandler.RowData rd) throws SQLException, MolFormatException {
        if (rd.formula == null || rd.smiles == null) {
            return false;
        }
        Molecule mol = null;
        duplicateQuery.setInt(1, rd.hashCode);
        try (ResultSet rs = duplicateQuery.executeQuery()) {
            while (rs.next()) {
                mol = mol == null ? new MolHandler(rd.smiles).getMolecule() : mol;
                if (rs.getString(1) != null && new MolHandler(rs.getString(1)).getMolecule().isSameStructure(mol, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The value of an index table column in the row of an entry.
     */
    private interface ColumnValue {
        Object of(long cdId, String rowid, UpdateHandler.RowData rd);
    }

    /**
     * @param column the column name in upper case
     * @param type its {@link java.sql.Types} code
     * @return how the column's value is taken from an entry
     */
    private static ColumnValue columnValue(String column, int type) {
        switch (column) {
            case "CD_ID":
                return (cdId, rowid, rd) -> cdId;
            case "RID":
                return (cdId, rowid, rd) -> rowid;
            case "CD_STRUCTURE":
                boolean binary = JCartBasicSqlFunctions.isBinaryType(type);
                return (cdId, rowid, rd) -> rd.molString == null ? null
                        : binary ? rd.molString.getBytes(StandardCharsets.UTF_8) : rd.molString;
            case "CD_SMILES":
                return (cdId, rowid, rd) -> rd.smiles;
            case "CD_FORMULA":
                return (cdId, rowid, rd) -> rd.formula;
            case "CD_SORTABLE_FORMULA":
                return (cdId, rowid, rd) -> rd.sortableFormula;
            case "CD_MOLWEIGHT":
                return (cdId, rowid, rd) -> rd.formula == null ? null : rd.molWeight;
            case "CD_HASH":
                return (cdId, rowid, rd) -> rd.formula == null ? null : rd.hashCode;
            case "CD_FLAGS":
                return (cdId, rowid, rd) -> rd.getStoredFlags();
            case "CD_TAUT_HASH":
                return (cdId, rowid, rd) -> rd.getTautomerHashCode() == 0 ? null : rd.getTautomerHashCode();
            case "CD_TAUT_FRAG_HASH":
                return (cdId, rowid, rd) -> PersistenceSupport.getStringFromIntArray(rd.getTautomerFragmentHashCode());
            case "CD_SCREEN_DESCRIPTOR":
                return (cdId, rowid, rd) -> rd.getScreenDescriptor() == null ? null
                        : Base64Converter.encode(rd.getScreenDescriptor());
            case "CD_MARKUSH":
                return (cdId, rowid, rd) -> rd.getMarkushData();
            case "CD_TIMESTAMP":
                return (cdId, rowid, rd) -> new Timestamp(System.currentTimeMillis());
            default:
                if (column.matches("CD_FP\\d+")) {
                    int number = Integer.parseInt(column.substring(5));
                    return (cdId, rowid, rd) -> fingerprintWord(rd, number);
                }
                // the Chemical Terms values come with each row, keyed by column name
                return (cdId, rowid, rd) -> chemTermValue(rd.chemTermColValues, column);
        }
    }

    private static Object fingerprintWord(UpdateHandler.RowData rd, int number) {
        return number <= rd.fingerprint.length ? rd.fingerprint[number - 1] : 0;
    }

    private static Object chemTermValue(Map<String, Object> values, String column) {
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(column)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void close() throws Exception {
        try {
            insert.close();
            if (duplicateQuery != null) {
                duplicateQuery.close();
            }
            ch.getConnection().commit();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Index rows of " + ii.getIndexTableQName() + " committed");
            }
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }
}
