package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * An error met on one row during a scan, kept for the Oracle session that ran the scan.
 */
public class ErrorRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long scanId;

    private final String rowid;

    private final int cdId;

    private final String stackTrace;

    private final String message;

    public ErrorRecord(long scanId, String rowid, int cdId, String stackTrace, String message) {
        this.scanId = scanId;
        this.rowid = rowid;
        this.cdId = cdId;
        this.stackTrace = stackTrace;
        this.message = message;
    }

    public long getScanId() {
        return scanId;
    }

    @Override
    public String toString() {
        return "ErrorRecord[scanId=" + scanId + ", rowid=" + rowid + ", cdId=" + cdId + ", message=" + message + "]";
    }
}
