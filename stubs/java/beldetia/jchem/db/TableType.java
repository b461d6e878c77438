/*
 * Stand-in for the vendor's TableType (JChem library, not served by any registry): the kinds of JChem
 * structure tables and their numeric codes.
 */
package beldetia.jchem.db;

/**
 * Kinds of structure tables.
 */
public enum TableType {

    QUERY_STRUCTURES(4);

    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    /** The numeric table type used in property tables and options. */
    public int getLegacyCode() {
        return legacyCode;
    }
}
