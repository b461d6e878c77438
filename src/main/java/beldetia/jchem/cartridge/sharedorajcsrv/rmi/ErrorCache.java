/*
 * Declares remote calls that keep errors per session, and each call is keyed by a session id
 * string. Callers read, count and clear records and set how long records live.
 * addTraceToServerSideLog is the only call not tied to a session.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.logging.LogRecord;

/**
 * The per-session cache of errors met while scanning, and the server-side log of the Oracle side's trace.
 */
public interface ErrorCache extends Remote {

    ErrorRecord[] getErrors(String sessionId, Long scanId, int count) throws RemoteException;

    int getErrorCount(String sessionId) throws RemoteException;

    void clearCache(String sessionId) throws RemoteException;

    void setErrorRecordExpirationTime(String sessionId, long expirationTime) throws RemoteException;

    void setEmptySessionErrorsExpirationTime(String sessionId, long emptySessionErrorsExpirationTime)
            throws RemoteException;

    void setRemoveRecordsOnAccess(String sessionId, boolean removeRecordsOnAccess) throws RemoteException;

    /**
     * A java.util.logging LogRecord can be sent over RMI because it is Serializable.
     */
    void addTraceToServerSideLog(LogRecord logRecord) throws RemoteException;
}
