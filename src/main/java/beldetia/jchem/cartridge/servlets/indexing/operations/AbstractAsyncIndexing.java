/*
 * Runs the indexing work either as a background work unit or on the calling thread, chosen by a
 * configuration flag that defaults to asynchronous. In asynchronous mode a caller polls
 * waitForProgressRefresh. Each poll waits on this object's monitor for up to the progress refresh
 * period. Once the worker has set ended and notified, the poll returns true and collects the
 * future's result. In synchronous mode dispose runs right after the work.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAsyncIndexing extends AbstractIndexing {

    private static final Logger logger = Logger.getLogger(AbstractAsyncIndexing.class.getName());

    private boolean ended;

    private Future<Object> resultOfUnderlyingSynchronous;

    protected AbstractAsyncIndexing(final IndexingInfo indexingInfo) throws IOException {
        super(indexingInfo);
    }

    public synchronized boolean waitForProgressRefresh() throws Exception {
        if (ended) {
            // Future.get rethrows any failure of executeSynch wrapped in an ExecutionException, so
            // errors reach the poller at the final poll.
            final Object o = resultOfUnderlyingSynchronous.get();
            assert o == null;
            return true;
        } else {
            // wait releases the monitor so notifyAllOnComplete can run. It returns false after a
            // timeout or a wake-up, and with a period of 0 it blocks until notified.
            this.wait(getIndexingInfo().getProgressRefreshPeriod());
            return false;
        }
    }

    @Override
    public void execute() throws Exception {
        final boolean asynch = JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAsynch", true);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("asynch=" + asynch);
        }

        if (asynch) {
            // Reset before submitting, so a poll cannot see the ended flag left from an earlier
            // run.
            ended = false;
            resultOfUnderlyingSynchronous = WorkUnitManager.getInstance().submit(() -> {
                try {
                    executeSynch();
                    return null;
                } finally {
                    // In a finally block so that waiting pollers are woken even when executeSynch
                    // throws.
                    notifyAllOnComplete();
                }
            });
        } else {
            try {
                executeSynch();
            } finally {
                // dispose is called only on this synchronous path.
                dispose();
            }
        }

    }

    @Override
    public long getProgressRefreshPeriod() {
        return getIndexingInfo().getProgressRefreshPeriod();
    }

    private synchronized void notifyAllOnComplete() {
        // Set under the same monitor that waitForProgressRefresh reads it under, so the next poll
        // sees it.
        ended = true;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("about to notifyAll()...");
        }
        this.notifyAll();
    }
}
