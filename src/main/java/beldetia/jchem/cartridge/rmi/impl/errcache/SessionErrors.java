/*
 * Holds one session's error records in insertion order, each stamped when added, together with
 * per-session settings: how long records live, how long the session may stay empty before the
 * cache drops it, and whether reading records removes them. emptySince marks when the list became
 * empty and is cleared again by addRecord().
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class SessionErrors {

    /**
     * 28L * 24 * 3600 * 1000 = 2419200000 ms, 28 days; the L keeps the product in long arithmetic,
     * since it exceeds Integer.MAX_VALUE 2147483647.
     */
    private volatile long emptySessionErrorsExpirationTime = 28L * 24 * 3600 * 1000;
    
    /**
     * 3600 * 1000 = 3600000 ms, one hour.
     */
    private volatile long errorRecordExpirationTime = 3600 * 1000;
    
    private volatile boolean removeRecordsWhenAccessed = true;
    
    /**
     * null while records exist or before any emptiness check; set once by checkEmpty() and not
     * moved forward by later checks.
     */
    private volatile Date emptySince;   

    private final List<ErrorRecordWrapper> errors = new Vector<ErrorRecordWrapper>();

    public synchronized void addRecord(ErrorRecord errorRecord) {
        emptySince = null;
        errors.add(new ErrorRecordWrapper(errorRecord));
    }

    public synchronized void removeOldErrors() {       
        // The cutoff is computed once, and only when at least one record exists; checkEmpty()
        // still runs for an empty list. Example: with the one-hour default, a record stamped 61
        // minutes ago is removed and one stamped 59 minutes ago stays.
        Iterator<ErrorRecordWrapper> iter = errors.iterator();
        Date olderThan = null;
        while (iter.hasNext()) {
            if (olderThan == null) {
                olderThan = olderThan(errorRecordExpirationTime);
            }
            ErrorRecordWrapper wrapper = iter.next();
            if (wrapper.timeStamp.before(olderThan)) {
                iter.remove();
            }            
        }
        checkEmpty();
    }
    
    public synchronized ErrorRecord[] getErrorRecords(int count) {
        List<ErrorRecord> list = new ArrayList<ErrorRecord>();        
        Iterator<ErrorRecordWrapper> iter = errors.iterator();
        // Takes at most count records from the front; a count of 0 or less returns an empty array.
        for (int i = 0; iter.hasNext() && i < count; i++) { 
            ErrorRecord record = iter.next().errorRecord;   
            list.add(record);
            if (removeRecordsWhenAccessed) {
                iter.remove();
            }
        }       
        ErrorRecord[] records = new ErrorRecord[list.size()];
        list.toArray(records);
        return records;
    }
    
    public synchronized ErrorRecord[] getErrorRecords(Long scanId, int count) {
        List<ErrorRecord> list = new ArrayList<ErrorRecord>();        
        Iterator<ErrorRecordWrapper> iter = errors.iterator();
        // Scans from the front, skipping records of other scans, until count matches are
        // collected. Example: count 2, scanId 5, records with scan ids 5, 7, 5, 5 return the first
        // and third.
        while (iter.hasNext() && list.size() < count) {
            ErrorRecord record = iter.next().errorRecord;
            if (scanId == null || record.getScanId() == scanId.intValue()) {
                list.add(record);
                if (removeRecordsWhenAccessed) {
                    iter.remove();
                }
            }
        }  
        // Only an unfiltered read marks the session empty.
        if (scanId == null) {
            checkEmpty();
        }
        ErrorRecord[] records = new ErrorRecord[list.size()];
        list.toArray(records);
        return records;
    }
    
    public synchronized int getErrorCount() {
        return errors.size();
    }
      
    public synchronized void clearErrors() {
        errors.clear();
        checkEmpty();
    }
    
    public synchronized boolean isEmptyLongEnough() {
        if (emptySince == null) {
            return false;
        }
        return emptySince.before(olderThan(emptySessionErrorsExpirationTime));          
    }
    
    // Configuration stuff
    
    public void setEmptySessionErrorsExpirationTime(long emptySessionErrorsExpirationTime) {
        this.emptySessionErrorsExpirationTime = emptySessionErrorsExpirationTime;
    }

    public void setErrorRecordExpirationTime(long errorRecordExpirationTime) {
        this.errorRecordExpirationTime = errorRecordExpirationTime;
    }
  
    public void setRemoveRecordsOnAccess(boolean removeRecordsWhenAccessed) {
        this.removeRecordsWhenAccessed = removeRecordsWhenAccessed;
    }
    
    // Utilities
    
    private void checkEmpty() {
        // Keeps the first moment of emptiness, so isEmptyLongEnough() measures from when the list
        // first became empty.
        if (errors.isEmpty() && emptySince == null) {
            emptySince = new Date();
        }
    }
        
    /**
     * Now minus expirationTime; anything stamped before this instant has expired.
     */
    private Date olderThan(long expirationTime) {
        return new Date(new Date().getTime() - expirationTime);
    }
    
}
