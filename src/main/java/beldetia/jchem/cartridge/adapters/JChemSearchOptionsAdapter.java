/*
 * Search options subclass that accepts cartridge option names: a few are stored in fields read by
 * the getters, some become calls to base-class setters, several are accepted but ignored, and all
 * other names go to the inherited setOption. The String constructor starts from a substructure
 * search type and then applies the whole option string through the inherited setOptions.
 */
package beldetia.jchem.cartridge.adapters;

import beldetia.common.util.CxOptions;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JChemSearchOptionsAdapter extends JChemSearchOptions {

    private static final long serialVersionUID = -2282590922896890313L;

    private static final Logger logger = Logger.getLogger(JChemSearchOptionsAdapter.class.getName());

    /**
     * Starts true and changes only when a requireCommit option with a non-null value is set.
     */
    private boolean requireCommit = true;

    private String earlyResults;

    public JChemSearchOptionsAdapter(int type){
        super(type);
    }
    
    public JChemSearchOptionsAdapter(String options) {
        super(SearchConstants.SUBSTRUCTURE);
        this.setOptions(options);
    }

    @Override
    public void setOption(String name, String value) {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("name=" + name + ", value=" + value);
        }

        // A null name is rejected, but a null value returns before any name matching, so a null
        // value is dropped for every option and never reaches the superclass.
        if (name == null) {
            throw new IllegalArgumentException("optionName must not be null");
        }

        if (value == null) {
            return;
        }

        // empty branches: the option is ignored here
        if (name.equalsIgnoreCase("threadCnt")) {
        } else if (name.equalsIgnoreCase("earlyResults")) {
            earlyResults = value;
        } else if (name.equalsIgnoreCase("requireCommit")) {
            requireCommit = CxOptions.getBooleanValue("requireCommit", value,
                    true);
        } else if (name.equalsIgnoreCase("usrOpId")) {
        } else if (name.equalsIgnoreCase("indexCost")) {
        } else if (name.equalsIgnoreCase("funcCost")) {
        } else if (name.equalsIgnoreCase("ignoreMixtureBrackets")) {
            // The flag is inverted: ignoreMixtureBrackets set to true turns mix Sgroup matching
            // off.
            boolean b = CxOptions.getBooleanValue(name, value, false);
            setMixSgroupMatching(!b);
        } else if (name.equalsIgnoreCase("screenConfig")) {
            setDescriptorConfig(value);
        } else if (name.equalsIgnoreCase("ctFilter")) {
            setChemTermsFilter(value);
        } else if (name.equalsIgnoreCase("filterQuery")) {
            setFilterQuery(value);
        } else if (name.equalsIgnoreCase("simThreshold")) {
            // simThreshold is read as a similarity and stored as a dissimilarity, so 0.8 becomes 1
            // - 0.8 = 0.2 (within float rounding); a non-numeric value throws
            // NumberFormatException from Float.parseFloat.
            setDissimilarityThreshold(1 - Float.parseFloat(value));
        } else if (name.equalsIgnoreCase("resultTimeout")) {}
        else {
            // Only names not matched above reach the base class, so a name listed here can never
            // override base-class behaviour.
            super.setOption(name, value);
        }
    }
    
    public boolean isRequireCommit() {
        return requireCommit;
    }
    
    public String getEarlyResults() {
        return earlyResults;
    }

}
