package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single inserter of a concurrent index build: the workers put their entries into a queue of
 * <code>indexQueueCapacity</code> entries (configuration, default 5000) and this inserts them with one
 * {@link IndexDataInserter}, until the queue is closed and empty. With a capacity of 0 or less there is no queue
 * ({@link #getIndexDataQueue()} is null) and each worker inserts its entries itself.
 */
public class IndexDataQueueProcessor implements Callable<Object> {

    private final IndexingInfo ii;

    private final AtomicInteger cdIdCounter;

    private final IndexingErrorHandler indexingErrorHandler;

    private final IndexingCacheLoader indexingCacheLoader;

    private final BlockingQueue<IndexEntry> queue;

    private volatile boolean closed;

    public IndexDataQueueProcessor(IndexingInfo ii, AtomicInteger cdIdCounter,
                                   IndexingErrorHandler indexingErrorHandler, IndexingCacheLoader indexingCacheLoader)
            throws Exception {
        this.ii = ii;
        this.cdIdCounter = cdIdCounter;
        this.indexingErrorHandler = indexingErrorHandler;
        this.indexingCacheLoader = indexingCacheLoader;
        int capacity = JccConfig.getInstance().getIndexQueueCapacity();
        this.queue = capacity > 0 ? new LinkedBlockingQueue<IndexEntry>(capacity) : null;
    }

    /**
     * @return the queue the workers put their entries into, or null if each worker inserts its own
     */
    public BlockingQueue<IndexEntry> getIndexDataQueue() {
        return queue;
    }

    /**
     * Tells that no more entries come: the processor ends once it has inserted those in the queue.
     */
    public void closeQueue() {
        closed = true;
    }

    @Override
    public Object call() throws Exception {
        IndexDataInserter inserter = new IndexDataInserter(ii, cdIdCounter, indexingErrorHandler, indexingCacheLoader);
        try {
            while (true) {
                IndexEntry entry = queue.poll(100, TimeUnit.MILLISECONDS);
                if (entry != null) {
                    inserter.consume(entry);
                } else if (closed) {
                    // every entry was put before the queue was closed
                    for (entry = queue.poll(); entry != null; entry = queue.poll()) {
                        inserter.consume(entry);
                    }
                    return null;
                }
            }
        } finally {
            inserter.close();
        }
    }
}
