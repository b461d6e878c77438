package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

/**
 * An indexed structure search of a jc_* operator over a table.
 */
public class SearchInfo extends TableScanInfo {

    private static final long serialVersionUID = 1L;

    /** The operator: JC_CONTAINS..., JC_MATCHCOUNT, JC_EQUALS..., JC_COMPARE..., JC_DISSIMILARITY... */
    public String jccOperator;

    public InputData query;

    /** The search profile id, null when the search is not profiled. */
    public Long profileId;

    /** Return the hits in chunks as they are found. */
    public boolean earlyResults;

    public String getJccOperator() {
        return jccOperator;
    }

    public InputData getQuery() {
        return query;
    }

    public Long getProfileId() {
        return profileId;
    }

    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }

    @Override
    public String toString() {
        return super.toString() + "[jccOperator=" + jccOperator + ", query=" + query + ", options=" + options + "]";
    }
}
