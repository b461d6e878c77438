package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;

import java.sql.SQLException;

/**
 * The supporting database objects of an index table <code>T</code>: the index <code>T_HX</code> on its <code>cd_hash</code>
 * column, its update-log table <code>T_UL</code> and that table's sequence <code>T_ULSQ</code>.
 */
public class IndexingSqlFunctions {

    private IndexingSqlFunctions() {
    }

    /**
     * Creates the index on the structure hash column of an index table.
     *
     * @param tablespace the tablespace of the index, or null for the default
     */
    public static void createCdHashIndex(JcMetaDataFunctions md, String idxTableQName, String tablespace)
            throws SQLException {
        String sql = "CREATE INDEX " + getCdHashIndexName(idxTableQName) + " ON " + idxTableQName + " (cd_hash)";
        if (tablespace != null) {
            sql = sql + " TABLESPACE " + tablespace;
        }
        md.execDDLStatement(sql);
    }

    /**
     * Drops the index on the structure hash column of an index table.
     */
    public static void removeCdHashIndex(JcMetaDataFunctions md, String idxTableQName) throws SQLException {
        md.execDDLStatement("DROP INDEX " + getCdHashIndexName(idxTableQName));
    }

    /**
     * Creates the sequence of the update-log table of an index table.
     */
    public static void createUpdateLogSequence(JcMetaDataFunctions md, String idxTableQName) throws SQLException {
        md.execDDLStatement("CREATE SEQUENCE " + generateUpdateLogTableName(idxTableQName) + "SQ");
    }

    /**
     * @return the qualified name of the update-log table of an index table
     */
    public static String generateUpdateLogTableName(String idxTableQName) {
        return idxTableQName + "_UL";
    }

    private static String getCdHashIndexName(String idxTableQName) {
        return idxTableQName + "_HX";
    }
}
