package beldetia.jchem.cartridge.util.hitfinder;

/**
 * An error while deciding whether a row of a scanned table is a hit.
 */
public class HitException extends Exception {

    public HitException(String message) {
        super(message);
    }

    /**
     * Records the error as the error of the row, for the session of the scan; nothing here (the session is known
     * to subclasses only).
     */
    public void createErrorRecord(String rowid, int cdId) {
    }
}
