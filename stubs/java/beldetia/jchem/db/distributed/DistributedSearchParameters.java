/*
 * Stand-in for the vendor's DistributedSearchParameters (JChem library, not served by any registry): a search as
 * the master sends it to a node.
 */
package beldetia.jchem.db.distributed;

import java.io.Serializable;

/**
 * The table searched (a JChem table, or an index table with its indexed table and column) and the search.
 */
public class DistributedSearchParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    private final String indexTable;

    private final String indexColumn;

    /**
     * @param indexTable the indexed table of an index table, null for a JChem table
     * @param indexColumn the indexed column of an index table, null for a JChem table
     */
    public DistributedSearchParameters(String tableName, String indexTable, String indexColumn) {
        this.tableName = tableName;
        this.indexTable = indexTable;
        this.indexColumn = indexColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexTable() {
        return indexTable;
    }

    public String getIndexColumn() {
        return indexColumn;
    }
}
