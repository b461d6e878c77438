package beldetia.jchem.cartridge.util.hitfinder;

/**
 * Makes the hit finders of a scan, one for each of its threads.
 */
public interface HitFinderFactory<T> {

    HitFinder<T> create() throws Exception;
}
