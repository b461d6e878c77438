/*
 * Stand-in for the vendor's DistributedSearchParameters (JChem library, not served by any registry): a search as
 * the master sends it to a node.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.sss.search.JChemSearchOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The table searched (a JChem table, or an index table with its indexed table and column) and the search: its
 * options (a copy without the filter query, which the master runs), the query as text (SMARTS in query mode) or a
 * query fingerprint, the cd_ids the search is limited to (null: none) and the number of threads.
 */
public class DistributedSearchParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    private final String indexTable;

    private final String indexColumn;

    private final JChemSearchOptions searchOptions;

    private final String query;

    private final boolean queryMode;

    private final int[] queryFingerprint;

    private final int[] filterIds;

    private final int threadCount;

    public DistributedSearchParameters(DistributedTableInfo table, JChemSearchOptions searchOptions, String query,
                                       boolean queryMode, int[] queryFingerprint, int[] filterIds, int threadCount) {
        this.tableName = table.getTableName();
        this.indexTable = table.getIndexedTable();
        this.indexColumn = table.getIndexedColumn();
        this.searchOptions = copy(searchOptions);
        this.searchOptions.setFilterQuery(null);
        this.query = query;
        this.queryMode = queryMode;
        this.queryFingerprint = queryFingerprint;
        this.filterIds = filterIds;
        this.threadCount = threadCount;
    }

    private static JChemSearchOptions copy(JChemSearchOptions options) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(options);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (JChemSearchOptions) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Search options not copied: " + e.getMessage(), e);
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * @return the indexed table of an index table, null for a JChem table
     */
    public String getIndexTable() {
        return indexTable;
    }

    public String getIndexColumn() {
        return indexColumn;
    }

    public JChemSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public String getQuery() {
        return query;
    }

    public boolean isQueryMode() {
        return queryMode;
    }

    public int[] getQueryFingerprint() {
        return queryFingerprint;
    }

    public int[] getFilterIds() {
        return filterIds;
    }

    public int getThreadCount() {
        return threadCount;
    }
}
