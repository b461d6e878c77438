/*
 * Base for indexing operations. executeSynch opens a connection, builds a client session and
 * metadata helpers over it, and runs the subclass's executePayLoad. It then commits, or rolls back
 * on failure, and always releases the connection. Subclasses reach the connection, session,
 * metadata and a lazily loaded index descriptor through protected accessors, which are set only
 * once executeSynch has started. The class also builds the SQL that reads indexed structures, and
 * getIndexSize counts those rows over a separate connection.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingCacheLoader;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * The template pattern is for the superclass defining subtle aspects of the indexing task execution the subclasses may
 * differ in to only override executePayLoad()
 *
 */
public abstract class AbstractIndexing implements Resource, IndexOperation {

    private static final Logger logger = Logger.getLogger(AbstractIndexing.class.getName());

    private IndexingInfo ii;

    private JcMetaDataFunctions metaData;

    /**
     * Replaced at the start of each executeSynch and closed at its end; afterwards it still refers
     * to the released handler.
     */
    private ConnectionHandler ch;

    private DbSession dbSession;

    /**
     * Loaded on the first getIndexDescriptor call and reused from then on.
     */
    private JccIndexDescriptor idxDesc;

    protected AbstractIndexing(final IndexingInfo ii) throws IOException {
        setIndexingInfo(ii);
    }

    @Override
    public void dispose() throws Exception {
    }

    @Override
    public Long getMemoryUsage() throws Exception {
        return null;
    }

    protected void executeSynch() throws Exception {
        boolean committed = false;
        // Every later accessor in this method depends on this handler, so it must be set before
        // the try block.
        setCh(JccConnectionManager.getInstance().getConnectionHandler(getIndexingInfo(), getClass().getSimpleName()));
        try {
            setDbSession(new ClientSideSession(getCh().getConnection()));
            setMetaData(new JcMetaDataFunctions(getDbSession()));

            executePayLoad();

            // Reached only when executePayLoad returns normally; the committed flag then stops the
            // rollback below.
            getCh().getConnection().commit();
            committed = true;
        } finally {
            try {
                // roll back only what was not committed, and only while the connection is still open
                if ((!committed) && (!getCh().getConnection().isClosed())) {
                    getCh().getConnection().rollback();
                }
            } finally {
                // The inner finally releases the connection even if the rollback itself throws.
                JccConnectionManager.getInstance().close(getCh());
            }
        }
    }

    protected JccIndexDescriptor getIndexDescriptor() throws SQLException, NoSuchJccIndexException {
        // Needs dbSession, so the first call must come after executeSynch has created the session.
        if (idxDesc == null) {
            idxDesc = JccIndexDescriptor.get(getDbSession(), getIndexingInfo());
        }
        return idxDesc;
    }

    protected abstract void executePayLoad() throws Exception;

    public IndexingInfo getIndexingInfo() {
        return ii;
    }

    protected void setIndexingInfo(final IndexingInfo ii) {
        this.ii = ii;
    }

    protected JcMetaDataFunctions getMetaData() {
        return metaData;
    }

    protected void setMetaData(final JcMetaDataFunctions metaData) {
        this.metaData = metaData;
    }

    protected ConnectionHandler getCh() {
        return ch;
    }

    protected void setCh(final ConnectionHandler ch) {
        this.ch = ch;
    }

    protected DbSession getDbSession() {
        return dbSession;
    }

    protected void setDbSession(final DbSession dbSession) {
        this.dbSession = dbSession;
    }

    protected String getSqlForStructures() {
        return getSqlForStructures(false);
    }

    /**
     * With withCdId the base and index tables are joined on rid = rowid and the partition is not
     * applied. Without it, for schema S, table T, column C and partition P, the result is "SELECT
     * rowid, C FROM S.T PARTITION (P)".
     */
    protected String getSqlForStructures(final boolean withCdId) {
        String sql;
        if (withCdId) {
            final String baseTblQName = getIndexingInfo().getBaseSchemaName() + "." + getIndexingInfo().getBaseTableName();
            final String idxColName = getIndexingInfo().getIndexedColumn();
            final String idxTblQName = getIndexingInfo().getIndexTableQName();
            sql = "SELECT " + idxTblQName + ".rid, " + baseTblQName + "." + idxColName + ", " + idxTblQName + ".cd_id "
                    + "FROM " + baseTblQName + ", " + idxTblQName + " where " + idxTblQName + ".rid = " + baseTblQName + ".rowid";
        } else {
            sql = "SELECT rowid, " + getIndexingInfo().getIndexedColumn() + " "
                    + "FROM " + getIndexingInfo().getBaseSchemaName() + "." + getIndexingInfo().getBaseTableName();

            final String tablePartition = getIndexingInfo().getTablePartition();
            if (tablePartition != null) {
                sql += " PARTITION (" + tablePartition + ")";
            }
        }
        return sql;
    }

    protected int getIndexSize() throws Exception {
        int totalwork = 0;
        // Opens its own connection instead of using the ch field, so it does not depend on
        // executeSynch having run.
        final ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(getIndexingInfo(), getClass().getSimpleName());
        try {
            // Counts the rows of the query without cd_id, partition clause included.
            final String sql = "SELECT COUNT(*) FROM (" + getSqlForStructures() + ")";

            try (PreparedStatement psTotalwork = ch.getConnection().prepareStatement(sql)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(sql);
                }
                try (ResultSet rsTotalwork = psTotalwork.executeQuery()) {
                    // COUNT(*) yields exactly one row, so the result of next() is not checked.
                    rsTotalwork.next();
                    totalwork = rsTotalwork.getInt(1);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Totalwork result: " + totalwork);
                    }
                }
            }
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
        return totalwork;
    }

    protected IndexingCacheLoader getIndexingCacheLoader() throws Exception {
        // The default supplies no cache loader; subclasses override this to provide one.
        return null;
    }

}
