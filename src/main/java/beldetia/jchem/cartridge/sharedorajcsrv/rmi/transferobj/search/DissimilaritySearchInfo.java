package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

/**
 * A similarity or dissimilarity search (jc_tanimoto, jc_tversky, jc_dissimilarity, ...).
 */
public class DissimilaritySearchInfo extends SearchInfo {

    private static final long serialVersionUID = 1L;
}
