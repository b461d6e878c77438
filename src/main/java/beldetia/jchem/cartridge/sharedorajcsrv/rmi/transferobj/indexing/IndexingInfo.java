package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An indexing operation on a structure index: the index's parameters and how indexing errors are handled.
 */
public class IndexingInfo extends TableOpInfo {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_ERROR_TABLE_NAME_QUERY =
            "select jchem_core_pkg.get_error_table_name(?, ?, ?) errtabname from dual";

    /** Partition of the index, may be null. */
    public String indexPartition;

    /** Partition of the indexed table, may be null. */
    public String tablePartition;

    /** The structure column type of the indexed column. */
    public String structureColumnType;

    /** Error handling: y (halt), n, nf, nfp; null for the default. */
    public String errorHandlingMode;

    /** The table indexing errors are logged in, may be null. */
    public String errorTableName;

    /** Milliseconds between progress reports. */
    public long progressRefreshPeriod;

    public boolean duplicateFiltering;

    public boolean duplicateFilteringExclusive;

    public boolean duplicateSearchTautomer;

    /** The tautomer equality mode name, may be null. */
    public String tautomerEqualityMode;

    /**
     * @return the default error table name of an index, as the cartridge's PL/SQL makes it
     */
    public static String getDefaultIdxErrorTableName(DbSession dbSession, String indexSchema, String indexName,
                                                     String indexPartition) throws SQLException {
        try (PreparedStatement pstmt = dbSession.prepareStatement(DEFAULT_ERROR_TABLE_NAME_QUERY)) {
            pstmt.setString(1, indexSchema);
            pstmt.setString(2, indexName);
            pstmt.setString(3, indexPartition);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void setIndexTableQName(String indexTableQName) {
        this.indexTableQName = indexTableQName;
    }

    public String getIndexPartition() {
        return indexPartition;
    }

    public String getTablePartition() {
        return tablePartition;
    }

    public String getStructureColumnType() {
        return structureColumnType;
    }

    public String getErrorHandlingMode() {
        return errorHandlingMode;
    }

    public void setErrorHandlingMode(String errorHandlingMode) {
        this.errorHandlingMode = errorHandlingMode;
    }

    public String getErrorTableName() {
        return errorTableName;
    }

    public void setErrorTableName(String errorTableName) {
        this.errorTableName = errorTableName;
    }

    public long getProgressRefreshPeriod() {
        return progressRefreshPeriod;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public boolean isDuplicateFilteringExclusive() {
        return duplicateFilteringExclusive;
    }

    public boolean isDuplicateSearchTautomer() {
        return duplicateSearchTautomer;
    }

    public String getTautomerEqualityMode() {
        return tautomerEqualityMode;
    }
}
