package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Decides whether a row of a scanned table is a hit. A hit finder is used by one thread only.
 */
public interface HitFinder<T> {

    boolean yieldsHit(T scanObject) throws Exception;
}
