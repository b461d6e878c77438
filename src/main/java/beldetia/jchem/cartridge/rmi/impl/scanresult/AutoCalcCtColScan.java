/*
 * Scans an index table in a background task and hands back, in chunks, the row ids whose value in
 * a given column passes a numeric predicate. The constructor submits the reader to the
 * WorkUnitManager; the reader fills the shared results list and notifies when a chunk is ready or
 * the scan ends, while getNextHits0() waits on that list and drains it. A reader failure is stored
 * and rethrown as RemoteException on the next fetch. The connection, statement and result set are
 * used by the reader while it runs; dispose() closes them only after it has finished, otherwise
 * the reader triggers the close on exit.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoCalcCtColScan extends TableScanBaseImpl {

    private static final Logger logger = Logger.getLogger(AutoCalcCtColScan.class.getName());
    
    private Connection conn;

    private PreparedStatement pstmt;

    private ResultSet rs;
    
    private final int chunkSize;

    private final EvalChemTermInfo evalCtInfo;

    private final String ctColName;
        
    private CardinalPredicat cardinalPredicat;
    
    /**
     * Hit row ids converted to byte arrays; also the monitor for the producer/consumer handshake.
     */
    private final List<byte[]> results = new ArrayList<byte[]>();
 
    /**
     * First failure of the reader or of a fetch, checked by checkError().
     */
    private volatile Throwable error;
    
    /**
     * Set by the reader, under the results lock, when it stops for any reason.
     */
    private volatile boolean done;

    /**
     * Tells the reader loop to stop and to call dispose() itself when it exits.
     */
    private volatile boolean disposed;
    
    public AutoCalcCtColScan(int chunkSize, EvalChemTermInfo evalCtInfo, 
            String ctColName) throws Exception {
        super(evalCtInfo);
        this.chunkSize = chunkSize;
        this.evalCtInfo = evalCtInfo;
        this.ctColName = ctColName;        
        init(evalCtInfo.getIndexTableQName());
    }

    private void init(String idxTableQName) throws Exception {
        cardinalPredicat = new CardinalPredicat(evalCtInfo.getPredicateInfo());
        // Reading starts right away, before any fetch.
        WorkUnitManager.getInstance().submit(new AutoCalcCtColReader());
    }
    
    public synchronized void dispose() throws Exception {
        disposed = true;
        try {
            try {
                super.dispose();
            } finally {
                try {
                    // Resources are closed here only once the reader is done; if it is still
                    // running it sees disposed, stops reading and calls dispose() again from its
                    // finally block, this time with done set.
                    if (done && null != rs) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (done && null != pstmt) {
                        pstmt.close();
                        pstmt = null;
                    }
                }       
            }
        } finally {
            /*
             * The connection is closed only after the result set and the
             * statement are closed. While the reader still reads, it stops
             * and closes them itself.
             */        
            if (done && null != conn) {
                JccConnectionManager.getInstance().close(conn);
                conn = null;
            }
        }
    }

    protected synchronized byte[][] getNextHits0() throws RemoteException {
        byte[][] nextHits = null;
        synchronized (results) {
            // Returns when a full chunk is available or the reader has finished, so the last calls
            // can return fewer than chunkSize. Example: chunkSize 100 and 250 hits give 100, 100,
            // 50, then an empty array.
            while (results.size() < chunkSize && !done) {
                try {
                    // The loop re-checks the condition after each wake-up.
                    results.wait();
                } catch (InterruptedException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Interrupted", e);
                    }
                    // An interrupt is kept as the error unless the reader already failed, so
                    // checkError() below throws.
                    if (this.error == null) {
                        this.error = e;
                    }
                    break;
                }
            }            
            checkError();
            nextHits = new byte[results.size()][];
            results.toArray(nextHits);
            results.clear();            
        }
        return nextHits;
    }        
    
    private void checkError() throws RemoteException {
        if (this.error != null) {
            try {
                dispose();
            } catch (Throwable t) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", t);
                }
            }
            // Thrown after dispose(), which also tells a still-running reader to stop.
            throw new RemoteException(error.getMessage());
        }
    }

    private class AutoCalcCtColReader implements Callable<Object> {

        private DbSession dbSession;
        
        @Override
        public Object call() throws Exception {
            try {
                conn = JccConnectionManager.getInstance().getConnection(
                        evalCtInfo.getSessionInfo(),
                        ModuleInfo.create(AutoCalcCtColScan.class, "call"));
                dbSession = new ClientSideSession(conn);
                String rowidColumn;
		if (evalCtInfo.isJchemTable()) {
		    rowidColumn = "rowid";
		} else {
		    rowidColumn = "rid";
		}
                // getNextHit() reads the value from column 2 and the row id from column 3, so this
                // column order must be kept.
                pstmt = conn.prepareStatement("select cd_id, "
                                              + ctColName + " , "
                                              + rowidColumn
                                              + " from "
                                              + evalCtInfo.getIndexTableQName());
                rs = pstmt.executeQuery();
                for (String rowid = getNextHit(); rowid != null; rowid = getNextHit()) {
                    synchronized (results) {
                        results.add(ByteArrayConverterUtil.convertToByteArray(rowid));
                        // Only a full chunk wakes the consumer; the final partial chunk is
                        // signalled through done in the finally block.
                        if (results.size() >= chunkSize) {
                            results.notify();
                        }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable ends the scan; it is stored for the consumer instead of leaving
                // the task.
                error = e;
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", e);
                }
            } finally {
                synchronized (results) {
                    // Set under the results lock so a waiting getNextHits0() cannot miss the final
                    // notify.
                    done = true;
                    results.notify();
                }
                // dispose() was called while the reader was running and skipped closing; now that
                // done is set it closes the resources.
                if (disposed) {
                    dispose();
                }
            }
            return null;
        }
        
        private String getNextHit() throws Exception {
            String rowid = null;
 	    // Yields the row id of the next matching row, or null once the rows run out or dispose()
 	    // was called. Rows with a null value are skipped.
 	    while (!disposed && rs.next()) {
 		String rid = rs.getString(3);
                String idxTableQName = evalCtInfo.getIndexTableQName();
                String value = ColumnTypeHandler.getValue(dbSession,
                        idxTableQName, 
                        evalCtInfo.getJcpropTableName(),
                        evalCtInfo.isJchemTable(), 
                        ctColName, 
                        rs, 
                        2);
                if (value != null && isHit(value)) {
                    rowid = rid;
                    break;
                }
            }
            return rowid;
        }        
        
        private boolean isHit(String value) {
            // Double.parseDouble throws NumberFormatException for a non-numeric value, which ends
            // the scan with that error.
            return cardinalPredicat.isMatching(Double.parseDouble(value));        
 	}
        
    }
    
}
