/*
 * Pairs an error record with the time it was wrapped, which SessionErrors.removeOldErrors()
 * compares against the record expiration.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.Date;

class ErrorRecordWrapper 
{
    ErrorRecord errorRecord;    
    Date timeStamp;
    
    ErrorRecordWrapper(ErrorRecord errorRecord) {
        this.errorRecord = errorRecord;
        this.timeStamp = new Date();
    }
 
}
