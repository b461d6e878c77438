package beldetia.jchem.cartridge.util.hitfinder;

/**
 * An error while deciding whether a row of a scanned table is a hit.
 */
public class HitException extends Exception {

    public HitException(String message) {
        super(message);
    }
}
