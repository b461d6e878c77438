package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.util.concurrent.worker.Worker;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One of the workers of a concurrent index build: takes rows (rowid, structure[, cd_id]) one by one from the result
 * set it shares with the other workers and hands each to its own {@link StructureIndexer}, until the rows run out
 * or the worker is interrupted; then closes the indexer.
 */
public class IndexingWorker implements Worker<Object> {

    private final StructureIndexer indexer;

    private final ResultSet rows;

    private final AtomicLong counter;

    /**
     * @param counter counts the rows indexed by all workers
     */
    public IndexingWorker(StructureIndexer indexer, ResultSet rows, AtomicLong counter) {
        this.indexer = indexer;
        this.rows = rows;
        this.counter = counter;
    }

    @Override
    public Object call() throws Exception {
        try {
            boolean hasCdId;
            synchronized (rows) {
                hasCdId = rows.getMetaData().getColumnCount() > 2;
            }
            while (!Thread.currentThread().isInterrupted()) {
                String rowid;
                InputData structure;
                int cdId;
                synchronized (rows) {
                    if (!rows.next()) {
                        return null;
                    }
                    rowid = rows.getString(1);
                    structure = JCartBasicSqlFunctions.readInputData(rows, 2);
                    cdId = hasCdId ? rows.getInt(3) : -1;
                }
                indexer.index(rowid, structure, cdId);
                counter.incrementAndGet();
            }
            throw new InterruptedException("Indexing cancelled");
        } finally {
            indexer.close();
        }
    }
}
