/*
 * Stand-in for the vendor's StructureTableOptions (JChem library, not served by any registry): the settings a
 * JChem structure table is created with (see UpdateHandler.createStructureTable).
 */
package beldetia.jchem.db;

import beldetia.sss.search.options.TautomerEqualityMode;

import java.util.Map;

/**
 * Name, type, fingerprint, extra columns, standardizer and Chemical Terms columns of a new structure table.
 */
public class StructureTableOptions {

    private final String name;

    private final int tableType;

    private int fpNumberOfInts;

    private int fpNumberOfOnes;

    private int fpNumberOfBonds;

    private String extraColumnDefinitions;

    private String standardizerConfig;

    private boolean absoluteStereo;

    private Map<String, String> chemTermColsConfig;

    private TautomerEqualityMode tautomerEqualityMode;

    /**
     * @param name the table, qualified with its schema or not
     * @param tableType molecules (0), reactions (1), any structures (2), Markush libraries (3), queries (4)
     */
    public StructureTableOptions(String name, int tableType) {
        this.name = name;
        this.tableType = tableType;
    }

    public String getName() {
        return name;
    }

    public int getTableType() {
        return tableType;
    }

    public int getFpNumberOfInts() {
        return fpNumberOfInts;
    }

    public void setFpNumberOfInts(int fpNumberOfInts) {
        this.fpNumberOfInts = fpNumberOfInts;
    }

    public int getFpNumberOfOnes() {
        return fpNumberOfOnes;
    }

    public void setFpNumberOfOnes(int fpNumberOfOnes) {
        this.fpNumberOfOnes = fpNumberOfOnes;
    }

    public int getFpNumberOfBonds() {
        return fpNumberOfBonds;
    }

    public void setFpNumberOfBonds(int fpNumberOfBonds) {
        this.fpNumberOfBonds = fpNumberOfBonds;
    }

    /**
     * Column definitions added to CREATE TABLE as they are, e.g. {@code "mw NUMBER, name VARCHAR2(30)"}.
     */
    public String getExtraColumnDefinitions() {
        return extraColumnDefinitions;
    }

    public void setExtraColumnDefinitions(String extraColumnDefinitions) {
        this.extraColumnDefinitions = extraColumnDefinitions;
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    /**
     * Chemical Terms columns: column name (one of the extra columns) to expression.
     */
    public Map<String, String> getChemTermColsConfig() {
        return chemTermColsConfig;
    }

    public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
        this.chemTermColsConfig = chemTermColsConfig;
    }

    public TautomerEqualityMode getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }

    public void setTautomerEqualityMode(TautomerEqualityMode tautomerEqualityMode) {
        this.tautomerEqualityMode = tautomerEqualityMode;
    }
}
