/*
 * Stand-in for the vendor's JChemSearchOptions (JChem library, not served by any registry): the options of a
 * search over a structure table.
 */
package beldetia.sss.search;

/**
 * Options of table search: those of single-molecule search plus screening, filters and similarity threshold.
 */
public class JChemSearchOptions extends MolSearchOptions {

    private static final long serialVersionUID = 1L;

    private String descriptorConfig;

    private String chemTermsFilter;

    private String filterQuery;

    private float dissimilarityThreshold;

    public JChemSearchOptions(int searchType) {
        super(searchType);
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

    /**
     * An SQL query whose result limits the hits.
     */
    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }
}
