/*
 * Molecule search options subclass that filters cartridge option names before they reach the base
 * class. absoluteStereo, ignoreMixtureBrackets and tdf turn into stereo flags, mix Sgroup matching
 * or a local flag. dissimilarityThreshold and dissimilarityMetric are kept in fields that only the
 * getters expose. A long list of other names is accepted and dropped, and unknown names go to the
 * inherited setOption. The String constructor starts as a substructure search and applies the
 * option string with the inherited setOptions.
 */
package beldetia.jchem.cartridge.adapters;

import beldetia.common.util.CxOptions;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * implementation diff vs. base version:
 * override setOption supports new options
 */
public class MolSearchOptionsAdapter extends MolSearchOptions {

    private static final long serialVersionUID = 2192532517545535506L;

    private static final Logger logger = Logger.getLogger(MolSearchOptionsAdapter.class.getName());

    /**
     * Set only by the tdf option and false until then.
     */
    private boolean tdf;

    /**
     * Defaults to 0.3 and is stored as given, unlike the JChem adapter, which turns a similarity
     * into 1 minus it.
     */
    private float disSimilarityThreshold = (float) 0.3;

    /**
     * Defaults to "tanimoto"; any string passed through dissimilarityMetric replaces it without
     * checking.
     */
    private String disSimilarityMetric = "tanimoto";

    public MolSearchOptionsAdapter(String options) {
        super(SearchConstants.SUBSTRUCTURE);
        this.setOptions(options);
    }
    
    /**
     * Creates options for the given search type.
     * @param searchType search type
     */
    public MolSearchOptionsAdapter(int searchType) {
        super(searchType);
    }
    
    @Override
    public void setOption(String optionName, String value) {
        // Both arguments must be non-null, so a null value throws NullPointerException here, where
        // the JChem adapter would ignore it.
        Objects.requireNonNull(optionName);
        Objects.requireNonNull(value);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("optionsName=" + optionName + ", value=" + value);
        }

        // The value is matched without regard to case: "c" or "C" clears absolute stereo for query
        // and target, "a" or "A" sets it for both, and any other value leaves both flags as they
        // were.
        if (optionName.equalsIgnoreCase("absoluteStereo")) {
            String lowerCaseValue = value.toLowerCase();
            if ("c".equals(lowerCaseValue)) {
                setQueryAbsoluteStereo(false);
                setTargetAbsoluteStereo(false);
            } else if ("a".equals(lowerCaseValue)) {
                setQueryAbsoluteStereo(true);
                setTargetAbsoluteStereo(true);
            }

        } else if (optionName.equalsIgnoreCase("threadCnt")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("usrOpId")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("haltOnError")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("markushScreening")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("markushFPScreening")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("descriptorName")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("earlyResults")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("requireCommit")) {
            // here we just ignore it
        } else if (optionName.equalsIgnoreCase("ignoreMixtureBrackets")) {
            // Inverted as in the JChem adapter: a true value turns mix Sgroup matching off.
            boolean b = CxOptions.getBooleanValue(optionName, value, false);
            setMixSgroupMatching(!b);
        } else if (optionName.equalsIgnoreCase("tdf")) {
            tdf = CxOptions.getBooleanValue(optionName, value, false);
        } else if (optionName.equalsIgnoreCase("indexCost")) {} 
        else if (optionName.equalsIgnoreCase("funcCost")){
        } else if(optionName.equalsIgnoreCase("resultTimeout")) {}
        else if(optionName.equalsIgnoreCase("ctFilter")){
            // intentionally empty
        } else if(optionName.equalsIgnoreCase("filterQuery")){
            // intentionally empty
        } else if(optionName.equalsIgnoreCase("simThreshold")){
            // intentionally empty
        } else if(optionName.equalsIgnoreCase("dissimilarityThreshold")){
            // Parsed straight into the field; text that is not a number throws
            // NumberFormatException and leaves the old threshold in place.
            disSimilarityThreshold = Float.parseFloat(value);
        } else if(optionName.equalsIgnoreCase("dissimilarityMetric")){
            disSimilarityMetric = value;
        } else if(optionName.equalsIgnoreCase("screenConfig")){
            // intentionally empty
        } else if(optionName.equalsIgnoreCase("maxHitCount")) {}
        else if(optionName.equalsIgnoreCase("maxResults")){}
        else {
            // Only unmatched names reach the base class, so simThreshold, screenConfig and the
            // other ignored names never change the inherited options here.
            super.setOption(optionName, value);
        }
    }

    public boolean isTdf() {
        return tdf;
    }

    public float getDisSimilarityThreshold() {
        return disSimilarityThreshold;
    }

    public String getDisSimilarityMetric() {
        return disSimilarityMetric;
    }
}
