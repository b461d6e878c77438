/*
 * Stand-in for the vendor's OracleColumnSettings (JChem library, not served by any registry): Oracle DDL of the
 * objects of structure tables.
 */
package beldetia.jchem.base.persist.impl.sql;

/**
 * DDL texts in Oracle's syntax (which the H2 stand-in accepts too).
 */
public enum OracleColumnSettings {

    INSTANCE;

    /**
     * @return the CREATE SEQUENCE statement of a sequence counting from 1
     */
    public String createSequenceString(String sequenceName) {
        return createSequenceString(sequenceName, "1");
    }

    /**
     * @return the CREATE SEQUENCE statement of a sequence starting at the value
     */
    public String createSequenceString(String sequenceName, String startWith) {
        return "CREATE SEQUENCE " + sequenceName + " START WITH " + startWith;
    }
}
