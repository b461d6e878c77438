/*
 * Stand-in for the vendor's MolSearchOptions (JChem library, not served by any registry): the options of a
 * search of one query against one target (see MolSearch).
 */
package beldetia.sss.search;

import beldetia.common.util.CxOptions;
import beldetia.sss.search.options.TautomerEqualityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of single-molecule search. Besides {@code t}: {@code stereoSearch} (y/n), {@code stereoModel}
 * (c comprehensive, g global, l local, d default) and {@code tautomerSearch} (y/n).
 * Of these the CDK matching uses the search type and stereo search; the others are carried.
 */
public class MolSearchOptions extends SearchOptions {

    private static final long serialVersionUID = 1L;

    private static final String STEREO_MODELS = "cgld";

    private boolean stereoSearch = true;

    private int stereoModel = 3;

    private boolean queryAbsoluteStereo;

    private boolean targetAbsoluteStereo;

    private int tautomerSearch;

    private TautomerEqualityMode tautomerEqualityMode = TautomerEqualityMode.getDefault();

    private boolean markushEnabled;

    private boolean mixSgroupMatching = true;

    private final List<DataSgroupComparator> userComparators = new ArrayList<>();

    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    @Override
    public void setOption(String name, String value) {
        if (name.equalsIgnoreCase("stereoSearch")) {
            stereoSearch = CxOptions.getBooleanValue(name, value, true);
        } else if (name.equalsIgnoreCase("stereoModel")) {
            int model = value.length() == 1 ? STEREO_MODELS.indexOf(Character.toLowerCase(value.charAt(0))) : -1;
            if (model < 0) {
                throw CxOptions.badOptionValue(name, value);
            }
            stereoModel = model;
        } else if (name.equalsIgnoreCase("tautomerSearch")) {
            tautomerSearch = CxOptions.getBooleanValue(name, value, false) ? 1 : 0;
        } else {
            super.setOption(name, value);
        }
    }

    /**
     * Stand-in: whether stereo features of the query must be matched.
     */
    public boolean isStereoSearch() {
        return stereoSearch;
    }

    /**
     * 0 comprehensive, 1 global, 2 local, 3 default (chosen by the search).
     */
    public int getStereoModel() {
        return stereoModel;
    }

    public void setStereoModel(int stereoModel) {
        this.stereoModel = stereoModel;
    }

    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
        this.queryAbsoluteStereo = queryAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
        this.targetAbsoluteStereo = targetAbsoluteStereo;
    }

    /**
     * 0: off; other values ask for tautomer search.
     */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int tautomerSearch) {
        this.tautomerSearch = tautomerSearch;
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }

    public void setTautomerEqualityMode(TautomerEqualityMode tautomerEqualityMode) {
        this.tautomerEqualityMode = tautomerEqualityMode;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        this.markushEnabled = markushEnabled;
    }

    /**
     * Whether mixture S-group brackets are matched.
     */
    public void setMixSgroupMatching(boolean mixSgroupMatching) {
        this.mixSgroupMatching = mixSgroupMatching;
    }

    public void addUserComparator(DataSgroupComparator comparator) {
        userComparators.add(comparator);
    }
}
