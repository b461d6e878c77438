/*
 * Hit-evaluation failure that remembers the session and scan it arose in, so createErrorRecord()
 * can file it in the shared error cache.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.util.hitfinder.HitException;

public class EvaluationException extends HitException {

    private final String sessionId;
    
    private final long scanId;
    
    public EvaluationException(String message, EvalChemTermInfo evalInfo) {
        super(message);
        // Captured at construction so the failure can be recorded later without the eval info.
        this.sessionId = evalInfo.getSessionInfo().getSessionId();
        this.scanId = evalInfo.getScanId();        
    }
    
    public void createErrorRecord(String rowid, int cdId) {
        // Stores the failing row's rowid and cdId with this exception's stack trace and message
        // under the session.
        ErrorCacheImpl.instance().addErrorRecord(sessionId,
                new ErrorRecord(scanId, rowid, cdId,
                                JCartLogFunctions.stackTrace(this),
                                getMessage()));
    }

}
