/*
 * Streams every row of one index table through a multi-threaded hit finder and hands the resulting
 * hits back in chunks. Construction opens a connection, runs a single select over the whole table
 * and submits a HitFinderController whose workers pull rows through getNextInput. Callers then
 * drain hits with getNextHits0 and finally call dispose. The open result set, its statement and
 * the connection handler are shared state owned by this object. cleanUpConnection releases them,
 * and dispose calls it only after waiting for the controller.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.EvalTableScannerImpl;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderController;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderFactory;
import beldetia.jchem.cartridge.util.hitfinder.HitFinderInput;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvaluatorScan extends TableScanBaseImpl {

    private static final Logger logger = Logger.getLogger(EvaluatorScan.class.getName());

    private final TableScanInfo tableScanInfo;
    /**
     * Largest number of hits handed back by one getNextHits0 call.
     */
    private final int resultChunkSize;
    private ConnectionHandler ch;
    private PreparedStatement psCdSmilesLoader;
    private ResultSet rsMolReader;

    private final HitFinderFactory<HitStructure> hitFinderFactory;
    private HitFinderController hitFinderCtl;
    private Future<Object> hitFinderCtlFuture;

    public EvaluatorScan(TableScanInfo tableScanInfo, HitFinderFactory<HitStructure> hitFinderFactory,
                         int resultChunkSize) throws Exception {
        super(tableScanInfo);

        this.tableScanInfo = tableScanInfo;
        this.hitFinderFactory = hitFinderFactory;
        this.resultChunkSize = resultChunkSize;

        // Runs after the fields are assigned, because init reads tableScanInfo and, through
        // createStartWorkerController, hitFinderFactory.
        init();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("EvalTableScanResultImpl constructed");
        }
    }

    private void init() throws Exception {
        ch = EvalTableScannerImpl.getCm()
                .createConnectionHandler(tableScanInfo.getSessionInfo(), tableScanInfo.getJcpropTableName(),
                        ModuleInfo.create(EvaluatorScan.class, "init"));
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);

            final String rowidColumn;
            // JChem tables are addressed by the Oracle rowid pseudo-column, other index tables by
            // their own rid column.
            if (tableScanInfo.isJchemTable()) {
                rowidColumn = "rowid";
            } else {
                rowidColumn = "rid";
            }
            // The column order here (id, SMILES, structure, flags, row id) is what getNextInput
            // reads by position 1 to 5, so the two must change together.
            String stmt = "select cd_id, cd_smiles, " + tableScanInfo.getStructureColumnName() + ", cd_flags, " +
                    rowidColumn + " from " + tableScanInfo.getIndexTableQName();

            psCdSmilesLoader = conn.prepareStatement(stmt);
            rsMolReader = psCdSmilesLoader.executeQuery();
            createStartWorkerController();
        } catch (Throwable initError) {
            try {
                JccConnectionManager.getInstance().closeFix(ch);
            } catch (Throwable closeError) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", closeError);
                }
            }

            RmiExceptionHandler.handleError(logger, initError);
        }
    }

    private void createStartWorkerController() throws IOException {
        // The worker count is the scan's own setting, or else the "evaluator.scan.thread.count"
        // property; getNextInput supplies the rows, and the haltOnError option is passed through.
        hitFinderCtl = new HitFinderController(getThreadCount("evaluator.scan.thread.count"),
                this::getNextInput, hitFinderFactory, getHaltOnError());
        hitFinderCtlFuture = WorkUnitManager.getInstance().submit(hitFinderCtl);
    }

    @Override
    public synchronized void dispose() throws Exception {
        // Only the first failure is kept, so an error from cancelling or waiting on the controller
        // wins over a later cleanup error.
        Throwable error = null;

        try {
            super.dispose();
        } finally {
            try {
                if (hitFinderCtl != null) {
                    hitFinderCtl.cancel();
                    hitFinderCtl = null;
                }
                // Waiting for the controller before cleanUpConnection keeps the result set open
                // while workers may still be reading rows from it.
                hitFinderCtlFuture.get();
            } catch (Throwable t) {
                error = t;
            } finally {
                try {
                    cleanUpConnection();
                } catch (Throwable t) {
                    if (error == null) {
                        error = t;
                    }
                }
            }
        }

        if (error != null) {
            // With haltOnError, which defaults to true, the error goes to RmiExceptionHandler;
            // otherwise it is only logged at FINE level.
            if (getHaltOnError()) {
                RmiExceptionHandler.handleError(logger, error);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Error during disposing scan:", error);
                }
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("disposed");
        }
    }

    /**
     * The nested finally blocks close the statement and the connection handler even when closing
     * an earlier resource throws. The result set and statement fields are nulled, so a repeat call
     * skips them.
     */
    private void cleanUpConnection() throws SQLException {
        try {
            if (rsMolReader != null) {
                rsMolReader.close();
                rsMolReader = null;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("rsMolReader closed");
            }
        } finally {
            try {
                if (psCdSmilesLoader != null) {
                    psCdSmilesLoader.close();
                    psCdSmilesLoader = null;
                }
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("psCdSmilesLoader closed");
                }
            } finally {
                JccConnectionManager.getInstance().closeFix(ch);
            }
        }
    }

    @Override
    protected byte[][] getNextHits0() throws RemoteException, DatabaseSearchException, InterruptedException {
        byte[][] hits = hitFinderCtl.getAvailableNewExtraInformationArray(resultChunkSize);
        // An empty or missing chunk is reported as null.
        return (hits == null || hits.length == 0) ? null : hits;
    }

    /**
     * Serves as the controller's input source. Each call advances the shared result set by one row
     * and returns null once the rows run out.
     */
    private HitFinderInput<HitStructure> getNextInput() throws Exception {
        if (!rsMolReader.next()) {
            return null;
        }

        int cdId = rsMolReader.getInt(1);
        String smiles = rsMolReader.getString(2);
        InputData structure = JCartBasicSqlFunctions.readInputData(rsMolReader, 3);
        String flags = rsMolReader.getString(4);
        String rowid = rsMolReader.getString(5);
        return new HitFinderInput<>(cdId, ByteArrayConverterUtil.convertToByteArray(rowid),
                new ScanStructure(smiles, structure, flags));
    }
}
