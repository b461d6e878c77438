package beldetia.jchem.cartridge.util.hitfinder;

/**
 * A row of a scanned table: its cd_id, the information returned for it when it is a hit (its rowid) and the
 * object a hit finder tests.
 */
public class HitFinderInput<T> {

    private final int cdId;

    private final byte[] extraInformation;

    private final T scanObject;

    public HitFinderInput(int cdId, byte[] extraInformation, T scanObject) {
        this.cdId = cdId;
        this.extraInformation = extraInformation;
        this.scanObject = scanObject;
    }

    public int getCdId() {
        return cdId;
    }

    public byte[] getExtraInformation() {
        return extraInformation;
    }

    public T getScanObject() {
        return scanObject;
    }
}
