package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

import java.io.Serializable;

/**
 * An operation on an indexed table or a JChem structure table, as the Oracle side describes it:
 * the session, the table, its index and the JChem property table.
 */
public class TableOpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public SessionInfo sessionInfo;

    public String jcpropTableName;

    /** True for a JChem structure table, false for a cartridge index on a table column. */
    public boolean jchemTable;

    /** Schema of the indexed table (of the JChem table), may be null. */
    public String baseSchemaName;

    public String baseTableName;

    public String indexedColumn;

    public String indexSchemaName;

    public String indexName;

    /** Qualified name of the index table; for a JChem table the table itself. */
    public String indexTableQName;

    /** The structure table type (3 = Markush). */
    public int tableType;

    /** The index sub-type (1 = external fingerprint columns). */
    public int indexSubType;

    /** Number of worker threads; 0 or less means the configured default. */
    public int threadCount;

    /** The id the user gave the operation, may be null. */
    public String userAssignedId;

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String getJcpropTableName() {
        return jcpropTableName;
    }

    public boolean isJchemTable() {
        return jchemTable;
    }

    public String getBaseSchemaName() {
        return baseSchemaName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    /**
     * @return the qualified name of the indexed table (of the JChem table)
     */
    public String getTableQName() {
        return baseSchemaName == null ? baseTableName : baseSchemaName + "." + baseTableName;
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexTableQName() {
        return indexTableQName;
    }

    public int getTableType() {
        return tableType;
    }

    public int getIndexSubType() {
        return indexSubType;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public String getUserAssignedId() {
        return userAssignedId;
    }

    /**
     * @return the table as the distributed search nodes cache it
     */
    public DistributedTableInfo getDistributedTableInfo() {
        if (jchemTable) {
            return new DistributedTableInfo(getTableQName(), null, null);
        }
        return new DistributedTableInfo(indexTableQName, getTableQName(), indexedColumn);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[index=" + indexSchemaName + "." + indexName
                + ", indexTable=" + indexTableQName + ", table=" + getTableQName() + "(" + indexedColumn + ")"
                + ", jchemTable=" + jchemTable + ", userAssignedId=" + userAssignedId + "]";
    }
}
