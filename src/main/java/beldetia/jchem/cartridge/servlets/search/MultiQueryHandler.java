/*
 * Runs several structure queries one after another on the same searcher and merges their hits into
 * a single stream without duplicates. execute is the producer: for each query it creates a
 * SingleQueryHandler and moves its hits into consolidatedHits while it runs. It then drains what
 * is left before the next query. getMoreHits is the consumer: it waits until enough hits are
 * buffered or the run has ended, then takes them all. consolidatedHits is both the buffer and the
 * monitor the two sides wait and notify on.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiQueryHandler extends LocalQueryHandlerBase {
    private static final Logger logger = Logger.getLogger(MultiQueryHandler.class.getName());

    private final List<QueryWithSource> queriesWithSource;
    /**
     * Index of the query being run; advanced only after that query's hits are fully drained.
     */
    private int currentQueryIdx;
    private SingleQueryHandler currentSingleHandler;
    private final List<byte[]> consolidatedHits = new ArrayList<byte[]>();
    /**
     * Never cleared, unlike consolidatedHits, so a hit already handed to the caller is still
     * recognised when a later query finds it again.
     */
    private final Set<ByteBuffer> foundHits = new HashSet<ByteBuffer>();

    public MultiQueryHandler(JChemSearch jcSearch,
            List<QueryWithSource> queriesWithSource,
            int desiredArraySize,
            ConnectionHandler connectionHandler,
            Long profileId) {

        super(connectionHandler, jcSearch, desiredArraySize, profileId);
        this.queriesWithSource = queriesWithSource;
    }

    /**
     * The last per-query handler is still open after execute ends and is disposed here.
     */
    public void dispose() throws Exception {
        super.dispose();
        if (currentSingleHandler != null) {
            currentSingleHandler.dispose();
        }
    }

    protected void execute() throws Exception {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Iteration on QueryHandlers has started");
            }
            // Stops early when this handler is no longer running, even if queries remain.
            while (status.isRunning() && currentQueryIdx < queriesWithSource.size()) {
                // The previous query's handler is disposed before the next is created, so only one
                // per-query handler is alive at a time.
                if (currentSingleHandler != null) {
                    currentSingleHandler.dispose();
                }
                currentSingleHandler = createSingleQueryHandler();
                currentSingleHandler.start();
                unblockHitReturn();
                // Pulls hits while the child runs; once it stops, the loop below keeps pulling
                // until an empty batch shows nothing was left.
                while (currentSingleHandler.status.isRunning()) {
                    consolidateNewHits(currentSingleHandler);
                }
                while (consolidateNewHits(currentSingleHandler)) {
                    // the hits not taken yet when the search completed
                }
                currentQueryIdx++;
            }
        } finally {
            // Runs even when a query throws, so a caller blocked in getMoreHits is woken and sees
            // the run as finished.
            status.setCompleted();
            synchronized (consolidatedHits) {
                consolidatedHits.notifyAll();
            }
        }
    }

    private SingleQueryHandler createSingleQueryHandler() {
        // Each child gets its own copy of the connection handler but shares the same JChemSearch
        // and chunk size.
        return new SingleQueryHandler(
                cloneConnectionHandler(),
                jcSearch,
                queriesWithSource.get(currentQueryIdx),
                desiredArraySize,
                profileId
        );
    }

    private ConnectionHandler cloneConnectionHandler() {
        return new ConnectionHandler(connectionHandler);
    }

    public List<byte[]> getMoreHits() throws InterruptedException, ExecutionException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("desiredArraySize=" + desiredArraySize);
        }

        if (isInProgressiveMode()) {
            checkAsynchResult();
        }

        List<byte[]> newHits;
        synchronized (consolidatedHits) {
            // Returns once at least desiredArraySize hits are buffered or the run is over. A batch
            // can therefore be larger than desiredArraySize, or smaller or empty at the end.
            while (status.isRunning()
                    && consolidatedHits.size() < desiredArraySize) {
                consolidatedHits.wait();
            }
            newHits = new ArrayList<byte[]>();
            newHits.addAll(consolidatedHits);
            consolidatedHits.clear();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("returning " + newHits.size() + " hit(s)");
            }
        }
        return newHits;
    }

    /**
     * Returns whether the child produced any hits, duplicates included, because the draining loop
     * in execute stops on the first empty batch.
     */
    private boolean consolidateNewHits(SingleQueryHandler qh) throws DatabaseSearchException, InterruptedException, ExecutionException {
        List<byte[]> newHits = qh.getMoreHits();
        synchronized (consolidatedHits) {
            for (byte[] newHit : newHits) {
                if (!containsHit(newHit)) {
                    consolidatedHits.add(newHit);
                    foundHits.add(ByteBuffer.wrap(newHit));
                }
            }
            consolidatedHits.notifyAll();
        }
        return !newHits.isEmpty();
    }

    // byte arrays have identity equality, so compare the contents (of every hit found, returned or not)
    private boolean containsHit(byte[] hit) {
        return foundHits.contains(ByteBuffer.wrap(hit));
    }

    public String getDescription() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < queriesWithSource.size(); i++) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(queriesWithSource.get(i).getQueryString());
        }
        return "Query handler for " + queriesWithSource.size() + " queries: " + sb;
    }

    /**
     * Adds an int-array estimate for the still-buffered hits to the base figure, or reports that
     * estimate alone when the base gives null or -1.
     */
    public synchronized Long getMemoryUsage() {
        Long jcSearchMem = super.getMemoryUsage();

        if (jcSearchMem != null && jcSearchMem != -1) {
            return jcSearchMem + TimeWatchedTask.intArrayMemory(consolidatedHits.size());
        } else {
            return TimeWatchedTask.intArrayMemory(consolidatedHits.size());
        }
    }
}
