/*
 * Stand-in for the vendor's DistributedTableInfo (JChem library, not served by any registry):
 * names the table whose structure cache lives on the search nodes; the key of the node caches.
 */
package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a structure table (or a cartridge index table with its indexed table and column)
 * cached on the distributed search nodes.
 */
public class DistributedTableInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    private final String indexedTable;

    private final String indexedColumn;

    /**
     * @param tableName the JChem structure table or the index table
     * @param indexedTable the indexed table of a cartridge index, null for a JChem table
     * @param indexedColumn the indexed column of a cartridge index, null for a JChem table
     */
    public DistributedTableInfo(String tableName, String indexedTable, String indexedColumn) {
        this.tableName = tableName;
        this.indexedTable = indexedTable;
        this.indexedColumn = indexedColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexedTable() {
        return indexedTable;
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }

    /**
     * @return true for a cartridge index on a table column, false for a JChem structure table
     */
    public boolean isCartridgeMode() {
        return indexedTable != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DistributedTableInfo)) {
            return false;
        }
        DistributedTableInfo other = (DistributedTableInfo) obj;
        return Objects.equals(tableName, other.tableName)
                && Objects.equals(indexedTable, other.indexedTable)
                && Objects.equals(indexedColumn, other.indexedColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, indexedTable, indexedColumn);
    }

    @Override
    public String toString() {
        return "DistributedTableInfo[tableName=" + tableName + ", indexedTable=" + indexedTable
                + ", indexedColumn=" + indexedColumn + "]";
    }
}
