/*
 * Starts server-side table scans that evaluate chemical-term expressions or user-defined functions
 * over a table. For a chemical-term request, the index metadata is checked first: if a precomputed
 * chemical-term column matches the evaluation options, that column is scanned; otherwise each row
 * is evaluated with a hit finder. getHitCount reuses scan with an unbounded chunk size and
 * disposes of the scan afterwards.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.impl.scanresult.AutoCalcCtColScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvalHitFinder;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluatorScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.UserDefFuncHitFinder;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.UserDefFuncInfo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.logging.Logger;

public class EvalTableScannerImpl implements EvalTableScanner  {

    final static Logger logger = Logger.getLogger(EvalTableScannerImpl.class.getName());

    @Override
    public TableScan scan(TableScanInfo scanInfo, int resultChunkSize) throws RemoteException {
        try {
            TableScan scan = null;

            if (scanInfo instanceof EvalChemTermInfo) {
                EvalChemTermInfo evalInfo = (EvalChemTermInfo)scanInfo;
                String ctColName = getAutoCalcCtColName(evalInfo);
                if (ctColName == null) {
                    // The supplier lets the scan create a fresh EvalHitFinder each time it needs
                    // one, rather than sharing one instance.
                    scan = new EvaluatorScan(evalInfo, () -> new EvalHitFinder(evalInfo), resultChunkSize);
                } else {
                    scan =  new AutoCalcCtColScan(resultChunkSize, evalInfo, ctColName);
                }
            } else if (scanInfo instanceof UserDefFuncInfo) {
                final UserDefFuncInfo userDefFuncInfo = (UserDefFuncInfo)scanInfo;
                scan = new EvaluatorScan(userDefFuncInfo, () -> new UserDefFuncHitFinder(userDefFuncInfo),
                        resultChunkSize);
            }
            return scan;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    /**
     * Returns the matching chemical-term column name, or null if the index has none for these
     * options. The connection is opened per call and closed in finally.
     */
    private String getAutoCalcCtColName(EvalChemTermInfo evalInfo) throws Exception {
        Connection conn = getCm().getConnection(evalInfo.getSessionInfo(),
                ModuleInfo.create(EvalTableScannerImpl.class, "getAutoCalcCtColName"));
        try {
            JccIndexDescriptor indexDescriptor = new JccIndexDescriptor(new ClientSideSession(conn), evalInfo);
            return indexDescriptor.getChemTermColumn(evalInfo.getEvalOptions().getAsString());
        }finally {
            getCm().close(conn);
        }
    }

    public static JccConnectionManager getCm() throws Exception {
        return JccConnectionManager.getInstance();
    }

    public int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException {
        int hitCount = 0;
        // With Integer.MAX_VALUE as chunk size, the single getNextHits call is taken to hold every
        // hit, and its length is the count; no hits array gives 0.
        TableScan t = scan(evalChemTermInfo, Integer.MAX_VALUE);
        try {
            byte[][] hits = t.getNextHits();
            if (hits != null) {
                hitCount = hits.length;
            }
        }finally {
            try {
                // Dispose always runs, and a failure there is passed to the exception handler
                // instead of being ignored.
                t.dispose();
            }catch (Exception e) {
                RmiExceptionHandler.handleError(logger, e);
            }
        }
        return hitCount;
    }
}
