/*
 * Stand-in for the vendor's OracleColumnSettings (JChem library, not served by any registry): the Oracle DDL
 * of the JChem persistence layer; the sequence statement is also accepted by the H2 stand-in for Oracle.
 */
package beldetia.jchem.base.persist.impl.sql;

/**
 * Oracle specific DDL.
 */
public class OracleColumnSettings {

    public static final OracleColumnSettings INSTANCE = new OracleColumnSettings();

    private OracleColumnSettings() {
    }

    /**
     * @return the statement creating a sequence that counts from 1
     */
    public String createSequenceString(String sequenceName) {
        return "CREATE SEQUENCE " + sequenceName + " START WITH 1 INCREMENT BY 1";
    }
}
