/*
 * Stand-in for the vendor's JChemSearchOptions (JChem library, not served by any registry): the options of a
 * search over a structure table.
 */
package beldetia.sss.search;

import beldetia.common.util.CxOptions;
import beldetia.sss.search.options.MarkushScreeningType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Options of table search: those of single-molecule search plus screening, filters and similarity threshold.
 * Besides those of MolSearchOptions, the option string takes {@code maxResults} (or {@code maxHitCount}: the
 * search stops after that many hits), {@code absoluteStereo} ({@code a} or {@code c}) and, carried without effect
 * in the stand-in, {@code haltOnError}, {@code markushScreening}, {@code markushFPScreening}, {@code descriptorName}
 * and {@code tdf}.
 */
public class JChemSearchOptions extends MolSearchOptions {

    private static final long serialVersionUID = 1L;

    private static final String[] CARRIED = {"haltOnError", "markushScreening", "markushFPScreening",
        "descriptorName", "tdf"};

    private String descriptorConfig;

    private String chemTermsFilter;

    private String filterQuery;

    private float dissimilarityThreshold;

    private boolean dissimilarityThresholdExcluded;

    private boolean returnsNonHits;

    private MatchCountOptions matchCountOptions;

    private int maxResultCount;

    private boolean markushScreeningEnabled;

    private final Set<MarkushScreeningType> markushScreeningTypes = EnumSet.noneOf(MarkushScreeningType.class);

    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    @Override
    public void setOption(String name, String value) {
        if (name.equalsIgnoreCase("maxResults") || name.equalsIgnoreCase("maxHitCount")) {
            maxResultCount = Integer.parseInt(value.trim());
        } else if (name.equalsIgnoreCase("absoluteStereo")) {
            if (!value.equalsIgnoreCase("a") && !value.equalsIgnoreCase("c")) {
                throw CxOptions.badOptionValue(name, value);
            }
            setQueryAbsoluteStereo(value.equalsIgnoreCase("a"));
            setTargetAbsoluteStereo(value.equalsIgnoreCase("a"));
        } else {
            for (String carried : CARRIED) {
                if (carried.equalsIgnoreCase(name)) {
                    return;
                }
            }
            super.setOption(name, value);
        }
    }

    /**
     * The screening configuration of the molecular descriptor used.
     */
    public void setDescriptorConfig(String descriptorConfig) {
        this.descriptorConfig = descriptorConfig;
    }

    /**
     * A Chemical Terms expression that hits must satisfy.
     */
    public void setChemTermsFilter(String chemTermsFilter) {
        this.chemTermsFilter = chemTermsFilter;
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    /**
     * An SQL query whose result limits the hits.
     */
    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * The dissimilarity (1 - Tanimoto) below which a target is a hit in similarity search.
     */
    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    /**
     * Whether targets exactly at the threshold are left out of the result (else they are in it).
     */
    public void setDissimilarityThresholdExcluded(boolean excluded) {
        this.dissimilarityThresholdExcluded = excluded;
    }

    public boolean isDissimilarityThresholdExcluded() {
        return dissimilarityThresholdExcluded;
    }

    /**
     * Whether the search returns the targets that are not hits instead of the hits.
     */
    public void setReturnsNonHits(boolean returnsNonHits) {
        this.returnsNonHits = returnsNonHits;
    }

    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    /**
     * The match counts that make a hit; null: matching once is enough.
     */
    public void setMatchCountOptions(MatchCountOptions matchCountOptions) {
        this.matchCountOptions = matchCountOptions;
    }

    public MatchCountOptions getMatchCountOptions() {
        return matchCountOptions;
    }

    /**
     * @return the number of hits after which the search stops; 0: no limit
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Carried: a structure is never Markush in the stand-in.
     */
    public void setMarkushScreeningEnabled(boolean enabled) {
        this.markushScreeningEnabled = enabled;
    }

    /**
     * Carried: a structure is never Markush in the stand-in.
     */
    public void setMarkushScreeningType(MarkushScreeningType type, boolean enabled) {
        if (enabled) {
            markushScreeningTypes.add(type);
        } else {
            markushScreeningTypes.remove(type);
        }
    }

    /**
     * @return the table search settings, each as "name: value"
     */
    public List<String> toList() {
        List<String> list = new ArrayList<>();
        list.add("searchType: " + getSearchType());
        list.add("descriptorConfig: " + descriptorConfig);
        list.add("chemTermsFilter: " + chemTermsFilter);
        list.add("filterQuery: " + filterQuery);
        list.add("dissimilarityThreshold: " + dissimilarityThreshold
                + (dissimilarityThresholdExcluded ? " (excluded)" : ""));
        list.add("returnsNonHits: " + returnsNonHits);
        list.add("matchCountOptions: " + matchCountOptions);
        list.add("maxResultCount: " + maxResultCount);
        list.add("markushScreening: " + markushScreeningEnabled + " " + markushScreeningTypes);
        return list;
    }
}
