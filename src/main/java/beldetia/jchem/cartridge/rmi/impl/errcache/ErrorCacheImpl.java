/*
 * Keeps error records in memory per session id, shared through one lazily created instance, and
 * runs a background daemon thread that periodically drops expired records and long-empty sessions.
 * open() moves the status from STOPPED through STARTING to RUNNING and starts that thread; close()
 * moves it through STOPPING back to STOPPED and waits for the thread to finish. The map and the
 * status are guarded by the instance monitor. That monitor also carries the wait/notify handshake
 * between close(), setCleanUpInterval() and the clean-up loop. Records are stored, read and
 * expired through one SessionErrors object per session.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ErrorCacheImpl implements ErrorCache, Runnable {

    private static final Logger logger = Logger.getLogger(ErrorCacheImpl.class.getName());    

    /**
     * Named logger that addTraceToServerSideLog() forwards incoming log records to, separate from
     * this class's own logger.
     */
    private static final Logger oracleTraceLogger = Logger.getLogger(
	    "beldetia.jchem.cartridge.oracleTraceLog");

    
    private static enum Status { STOPPED, STARTING, RUNNING, STOPPING }

    /**
     * Holder idiom: the JVM creates the single instance on the first call to instance(), without
     * explicit locking.
     */
    private static class SingletonHolder {
        public static final ErrorCacheImpl instance = new ErrorCacheImpl();            
    }
    
    /**
     * Guarded by this object's monitor; every access runs inside a synchronized method, including
     * the clean-up loop.
     */
    private final Map<String,SessionErrors> bySessionIdErrMap = new HashMap<String,SessionErrors>();
    
    /**
     * Milliseconds the clean-up loop waits between passes; volatile so getCleanUpInterval() can
     * read it without the lock.
     */
    private volatile long errorCleanUpInterval;

    /**
     * Lets open() block until the clean-up thread has actually begun running.
     */
    private CountDownLatch openLatch;
    
    private volatile Status status = Status.STOPPED;
    
    private ErrorCacheImpl() { } 

    /**
     * Only legal from STOPPED, otherwise IllegalArgumentException, so a second open() while
     * running fails instead of starting a second thread.
     */
    public synchronized void open() { 
        if (status != Status.STOPPED) {
            throw new IllegalArgumentException("I am not stopped");
        }
        status = Status.STARTING;
        // Default interval: 10 * 60 * 1000 = 600000 ms, that is ten minutes.
        errorCleanUpInterval = 10 * 60 * 1000;
        try {
            startCleanUpThread();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
            // the clean-up thread is submitted and runs all the same
            Thread.currentThread().interrupt();
        }
        // The clean-up thread cannot enter its synchronized loop until this method returns and
        // releases the monitor, so the loop always starts seeing RUNNING.
        status = Status.RUNNING;        
    }
 
    /**
     * Sets STOPPING, wakes the loop out of its timed wait, then waits on the monitor until the
     * loop exits and calls notify(). Throws IllegalStateException unless RUNNING.
     */
    public synchronized void close() throws InterruptedException {
        if (status == Status.RUNNING) {
            status = Status.STOPPING;
            notify();
            wait();
            // Runs only after the loop has ended, so no clean-up pass overlaps the clear.
            bySessionIdErrMap.clear();
            status = Status.STOPPED;
        } else {
           throw new IllegalStateException("I am not running"); 
        }
    }
      
    // run() and cycleThroughCleanUp() stuff 

    public void run() {
        // Counted down before entering the synchronized loop, because open() still holds the
        // monitor while it waits on the latch; in the other order open() would never return.
        openLatch.countDown();
        cycleThroughCleanUp();
    }
    
    private synchronized void cycleThroughCleanUp() {
        // wait() releases the monitor, so other synchronized methods run while the loop sleeps.
        // Any Throwable from a pass is logged and the loop goes on.
        while (status != Status.STOPPING) {                     
            try {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Sleeping " + errorCleanUpInterval + "...");
                }
                wait(errorCleanUpInterval);
                // A wake-up from close() skips the pass; a wake-up from setCleanUpInterval() runs
                // one early pass, after which the next sleep uses the new interval.
                if (status != Status.STOPPING) {
                    cleanUp();
                } 
            } catch (Throwable t) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, t.getMessage(), t);
                }
            }
        }
        // Wakes close(), which is waiting on the same monitor.
        notify();
    }
    
    /**
     * Called with the monitor held. Each session first drops records older than its own record
     * expiration, then is removed if it has stayed empty past its own empty-session expiration.
     */
    private void cleanUp() {  
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Starting clean up");
        }
        Iterator<String> sidIterator = bySessionIdErrMap.keySet().iterator();
        while (sidIterator.hasNext()) {
            String sessionId = sidIterator.next();
            SessionErrors sessionErrors = bySessionIdErrMap.get(sessionId);
            if (sessionErrors == null) {
                continue;
            }
            sessionErrors.removeOldErrors();
            if (sessionErrors.isEmptyLongEnough()) {
                // Removing through the iterator avoids a ConcurrentModificationException from the
                // HashMap.
                sidIterator.remove();
            }
        }      
    }

    // addErrorRecord() stuff
    
    public synchronized void addErrorRecord(String sessionId, ErrorRecord errorRecord) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sessionId=" + sessionId + ", errorRecord=" + errorRecord);
        }        
        // Creates the session entry on first use.
        SessionErrors sessionErrors = getSessionErrors(sessionId);
        sessionErrors.addRecord(errorRecord);
    }
    
    // Some getters    
    
    public static ErrorCacheImpl instance() {
        return SingletonHolder.instance;
    }
    
    public long getCleanUpInterval() {
        return errorCleanUpInterval;
    }

    /**
     * notify() wakes the sleeping loop so the new value takes effect without waiting out the old
     * interval.
     */
    public synchronized void setCleanUpInterval(long cleanUpInterval) {
        errorCleanUpInterval = cleanUpInterval;        
        notify();
    }

    // Initialization stuff

    private void startCleanUpThread() throws InterruptedException {
        // A fresh latch for each open(), since a counted-down latch cannot be reused.
        openLatch = new CountDownLatch(1);
        // Single-thread pool with a daemon thread factory, so the clean-up thread does not keep
        // the JVM alive; shutdown() only refuses new tasks, the submitted one keeps running.
        ExecutorService executor = Executors.newFixedThreadPool(1, (r) -> {
	    Thread t = Executors.defaultThreadFactory().newThread(r);
	    t.setDaemon(true);
	    return t;
	});
        executor.submit(this);
        executor.shutdown();
        // May throw InterruptedException, which open() logs and turns back into the thread's
        // interrupt flag.
        openLatch.await();
    }

    // Utilities

    private SessionErrors getSessionErrors(String sessionId) {
        // Get-or-create: clearCache() and the per-session setters go through this, so they create
        // an entry for an unknown session id, which cleanUp() drops once it has been empty long
        // enough.
        SessionErrors sessionErrors = bySessionIdErrMap.get(sessionId);
        if (sessionErrors == null) {
            sessionErrors = new SessionErrors();
            bySessionIdErrMap.put(sessionId, sessionErrors);
        }
        return sessionErrors;
    }
    
    public synchronized int getSessionErrorsCount() {
        // Counts sessions, not records.
        return bySessionIdErrMap.size();
    }  
    
    // beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache
            
    public synchronized ErrorRecord[] getErrors(String sessionId, Long scanId, int count) {
        // An unknown session yields an empty array rather than null and creates no entry.
        SessionErrors sessionErrors = bySessionIdErrMap.get(sessionId);
        if (sessionErrors == null) {
            return new ErrorRecord[0];
        }
        // With scanId null records of any scan match; whether the returned records are removed
        // depends on the session's remove-on-access setting.
        ErrorRecord[] errRecords = sessionErrors.getErrorRecords(scanId, count);        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Returning " + Arrays.toString(errRecords) + " record(s)...");
        }
        return errRecords;
    }
    
    public synchronized int getErrorCount(String sessionId) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("sessionId=" + sessionId);
        }
        // Returns 0 for an unknown session without creating an entry.
        SessionErrors sessionErrors = bySessionIdErrMap.get(sessionId);
        if (sessionErrors == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("No errors found for sessionId=" + sessionId);
            }
            return 0;
        }
        return sessionErrors.getErrorCount();
    }

    // beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache

    public synchronized void clearCache(String sessionId) {
        // Clearing also marks the session empty from now, which starts its empty-session
        // expiration clock.
        getSessionErrors(sessionId).clearErrors();     
    } 
    
    public synchronized void setErrorRecordExpirationTime(String sessionId, long expirationTime) {
        getSessionErrors(sessionId).setErrorRecordExpirationTime(expirationTime);              
    }
    
    public synchronized void setEmptySessionErrorsExpirationTime(String sessionId, 
            long emptySessionErrorsExpirationTime) {
        getSessionErrors(sessionId).setEmptySessionErrorsExpirationTime(emptySessionErrorsExpirationTime);        
    }
    
    public synchronized void setRemoveRecordsOnAccess(String sessionId, 
            boolean removeRecordsOnAccess) {
        getSessionErrors(sessionId).setRemoveRecordsOnAccess(removeRecordsOnAccess);        
    }

    public void addTraceToServerSideLog(LogRecord logRecord) {
	try {
	    // A failure while logging is reported on standard error instead of reaching the caller.
	    oracleTraceLogger.log(logRecord);
	} catch (Exception e) {
	    e.printStackTrace();
	    System.err.println("serversidelog: " + logRecord);
	}
    }

}
