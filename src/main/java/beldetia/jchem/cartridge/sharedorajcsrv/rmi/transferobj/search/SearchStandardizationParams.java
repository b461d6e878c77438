/*
 * Fixes at construction two independent switches, one for the query and one for the target, and
 * the configuration text to standardize with; MolSearchParams carries it into a one-to-one match.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

/**
 * Whether query and target are standardized before a one-to-one match, and with which configuration.
 */
public class SearchStandardizationParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each flag is set on its own; both, one or neither may be true.
     */
    private final boolean queryStandardizationNeeded;

    private final boolean targetStandardizationNeeded;

    /**
     * Stays null when no configuration is given; this class fills in no default, so users of the
     * getter must handle null.
     */
    private final String standardizerConfiguration;

    /**
     * @param standardizerConfiguration the standardizer configuration, null for the default
     */
    public SearchStandardizationParams(boolean queryStandardizationNeeded, boolean targetStandardizationNeeded,
                                       String standardizerConfiguration) {
        this.queryStandardizationNeeded = queryStandardizationNeeded;
        this.targetStandardizationNeeded = targetStandardizationNeeded;
        this.standardizerConfiguration = standardizerConfiguration;
    }

    public boolean isQueryStandardizationNeeded() {
        return queryStandardizationNeeded;
    }

    public boolean isTargetStandardizationNeeded() {
        return targetStandardizationNeeded;
    }

    public String getStandardizerConfiguration() {
        return standardizerConfiguration;
    }
}
