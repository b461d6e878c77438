/*
 * Shared base for table scans. Construction records a reverse index-name mapping and wraps the
 * scan in a RemoteTask that carries the result timeout. Each hit fetch pings that task before
 * delegating to the subclass's getNextHits0, and every fetch error is routed through
 * RmiExceptionHandler. Options such as haltOnError are parsed from the scan info on first use and
 * then reused.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.common.util.CxOptions;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.server.task.RemoteTask;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public abstract class TableScanBaseImpl implements TableScan {

    private static final Logger logger = Logger.getLogger(TableScanBaseImpl.class.getName());

    /**
     * Static across all scans, this maps a qualified index table name to "indexSchema.indexName".
     * Each constructor adds or overwrites its entry, so the latest scan of a table wins.
     */
    private static final ConcurrentHashMap<String, String> idxNameReverseMap = new ConcurrentHashMap<>();

    private final TableScanInfo tableScanInfo;

    private volatile CxOptions cxOptions;

    private volatile Boolean haltOnError;

    private final TimeWatchedTask task;

    protected TableScanBaseImpl(TableScanInfo tableScanInfo) throws IOException {
        idxNameReverseMap.put(tableScanInfo.getIndexTableQName(),
                tableScanInfo.getIndexSchemaName() + "." + tableScanInfo.getIndexName());
        this.tableScanInfo = tableScanInfo;
        task = new RemoteTask(this, tableScanInfo.getSessionInfo(),
                tableScanInfo.getUserAssignedId(), getScanResultTimeout(tableScanInfo));
    }

    /**
     * @return the "resultTimeout" option value, or -1 if it is not set
     */
    public static int getScanResultTimeout(TableScanInfo tableScanInfo) {
        // For example, resultTimeout=30 gives 30, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        final CxOptions cxOptions = new CxOptions(tableScanInfo.getOptions());
        String timeoutValue = cxOptions.getStringValue("resultTimeout");
        if (timeoutValue == null) {
            return -1;
        }
        return Integer.parseInt(timeoutValue);
    }

    @Override
    public void dispose() throws Exception {
        task.dispose();
    }

    /**
     * @return null
     */
    @Override
    public Long getMemoryUsage() throws Exception {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public String getDescription() throws Exception {
        return null;
    }

    @Override
    public long getId() throws RemoteException {
        // The id is whatever the task's ping returns, so each id lookup also pings the task.
        return task.ping();
    }

    @Override
    public byte[][] getNextHits() throws RemoteException {
        try {
            // The task is pinged on every fetch before the subclass does any work. Every Throwable
            // from either step goes to handleError.
            task.ping();
            return getNextHits0();
        } catch (Throwable e) {
            RmiExceptionHandler.handleError(logger, e);
            assert false;
            // this code is unreachable
            return null;
        }
    }

    protected int getThreadCount(String workerCountPropertyName) throws IOException {
        return getThreadCount(tableScanInfo, workerCountPropertyName);
    }

    /**
     * A positive count in the scan info wins. Zero or a negative value falls back to the named
     * JccConfig property; for example, 0 with "evaluator.scan.thread.count" reads that property.
     */
    public static int getThreadCount(TableScanInfo tableScanInfo, String workerCountPropertyName) throws IOException {
        int threadCount = tableScanInfo.getThreadCount();
        if (threadCount <= 0) {
            threadCount = JccConfig.getInstance().getThreadCount(workerCountPropertyName);
        }
        return threadCount;
    }
    
    /**
     * Same rule with a fixed fallback: a scan count of 4 returns 4, while 0 returns
     * defaultThreadCount.
     */
    public static int getThreadCount(TableScanInfo tableScanInfo, int defaultThreadCount) throws IOException {
        int threadCount = tableScanInfo.getThreadCount();
        if (threadCount <= 0) {
            threadCount = defaultThreadCount;
        }
        return threadCount;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[super=" + super.toString() + ",tableScanInfo=" + tableScanInfo + "]";
    }

    protected abstract byte[][] getNextHits0() throws Exception;

    /**
     * Helper method to get the index name for a qualified index table name.
     *
     * @param idxTableQName qualified index table name:
     *                      <pre>&lt;schema&gt;.&lt;index table name&gt;</pre>
     * @return <pre>&lt;index schema&gt;.&lt;index name&gt;</pre>
     */
    public static String getIndexNameByIdxTableQName(String idxTableQName) {
        return idxNameReverseMap.get(idxTableQName);
    }

    /**
     * Parsed from the scan's options on first use and cached in the volatile field.
     */
    protected CxOptions getCxOptions() {
        if (cxOptions == null) {
            cxOptions = new CxOptions(tableScanInfo.getOptions());
        }

        return cxOptions;
    }

    protected boolean getHaltOnError() {
        if (haltOnError == null) {
            // Defaults to true when the option is absent.
            haltOnError = getCxOptions().getBoolValue("haltOnError", true);
        }

        return haltOnError;
    }
}
