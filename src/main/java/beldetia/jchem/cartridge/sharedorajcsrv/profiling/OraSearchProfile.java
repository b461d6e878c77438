package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * The part of a search profile measured inside Oracle; the Oracle side fills it and hands it to the server at
 * the end of the search, which keeps it with the search profile.
 */
public class OraSearchProfile implements Serializable {

    private static final long serialVersionUID = 1L;
}
