package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

/**
 * A request for the statistics of an index table.
 */
public class FetchIndexStats extends TableOpInfo {

    private static final long serialVersionUID = 1L;
}
