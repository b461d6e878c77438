/*
 * Stand-in for the vendor's StructureTableOptionsCartridge (JChem library, not served by any registry): the settings
 * of a cartridge index table, saved in the JChem property table by DbJccSupport.saveCreationProperties.
 */
package beldetia.jchem.db;

import beldetia.sss.screen.StrucFPConfig;

/**
 * The options of a structure table (see StructureTableOptions) and those of an index table: error table and error
 * handling, duplicate filtering, structural keys, the indexed column's type and the index sub-type.
 */
public class StructureTableOptionsCartridge extends StructureTableOptions {

    private String errorTableName;

    private boolean tautomerDuplicateChecking;

    private boolean duplicateFiltering;

    private boolean duplicateExclusive;

    private StrucFPConfig structuralKeyConfig;

    private String structureColumnType;

    private String haltOnBadFormat;

    private int idxSubType;

    /**
     * @param name the index table, qualified with its schema
     */
    public StructureTableOptionsCartridge(String name, int tableType) {
        super(name, tableType);
    }

    public String getErrorTableName() {
        return errorTableName;
    }

    public void setErrorTableName(String errorTableName) {
        this.errorTableName = errorTableName;
    }

    public boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    public boolean isDuplicateExclusive() {
        return duplicateExclusive;
    }

    public void setDuplicateExclusive(boolean duplicateExclusive) {
        this.duplicateExclusive = duplicateExclusive;
    }

    public StrucFPConfig getStructuralKeyConfig() {
        return structuralKeyConfig;
    }

    public void setStructuralKeyConfig(StrucFPConfig structuralKeyConfig) {
        this.structuralKeyConfig = structuralKeyConfig;
    }

    public String getStructureColumnType() {
        return structureColumnType;
    }

    public void setStructureColumnType(String structureColumnType) {
        this.structureColumnType = structureColumnType;
    }

    /**
     * The error handling mode (y, n, nf, nfp).
     */
    public String getHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    public void setHaltOnBadFormat(String haltOnBadFormat) {
        this.haltOnBadFormat = haltOnBadFormat;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public void setIdxSubType(int idxSubType) {
        this.idxSubType = idxSubType;
    }
}
