package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;

import java.io.Serializable;

/**
 * A one-to-one match of a query against a target structure (row-by-row operator evaluation).
 */
public class MolSearchParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public InputData query;

    public InputData target;

    /** The stored flags of the target, may be null. */
    public String targetFlags;

    /** The name of a SearchConstants search type, or null to take it from the options. */
    public String searchType;

    public String options;

    /** The structure table type of the target (3 = Markush). */
    public int structureType;

    public boolean absoluteStereo;

    /** {bits, ones per pattern, edges per pattern} of the fingerprint, may be null. */
    public int[] fingerPrintProps;

    public SearchStandardizationParams standardizationInfo;

    public TautomerSearchParams tautomerGenInfo;

    /** May be null. */
    public ScreenParams screenInfo;

    public InputData getQuery() {
        return query;
    }

    public InputData getTarget() {
        return target;
    }

    public String getTargetFlags() {
        return targetFlags;
    }

    public String getSearchType() {
        return searchType;
    }

    public String getOptions() {
        return options;
    }

    public int getStructureType() {
        return structureType;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public int[] getFingerPrintProps() {
        return fingerPrintProps;
    }

    public SearchStandardizationParams getStandardizationInfo() {
        return standardizationInfo;
    }

    public TautomerSearchParams getTautomerGenInfo() {
        return tautomerGenInfo;
    }

    public ScreenParams getScreenInfo() {
        return screenInfo;
    }

    @Override
    public String toString() {
        return "MolSearchParams[searchType=" + searchType + ", options=" + options + ", structureType=" + structureType
                + ", query=" + query + ", target=" + target + "]";
    }
}
