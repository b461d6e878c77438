package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * The profile of one search: what the JChem Server measured and what the Oracle side reported.
 */
public class SearchProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public long profileId;
    public final ComputeSearchProfile computeSearchProfile = new ComputeSearchProfile();
    public OraSearchProfile oraSearchProfile;
}
