package beldetia.jchem.cartridge.util.hitfinder;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the hit finders of a scan: each of its threads takes rows from the input (one at a time) and tests them
 * with a hit finder of its own, until the input ends, the scan is cancelled or an error ends it. The extra
 * information (rowids) of the hits is collected for the consumer. The error of a row (a HitException) ends the scan
 * when errors halt it; otherwise it is recorded ({@link HitException#createErrorRecord}) and the row is left out.
 * Any other error ends the scan.
 */
public class HitFinderController implements Callable<Object> {

    private static final Logger logger = Logger.getLogger(HitFinderController.class.getName());

    private final int threadCount;

    private final Callable<HitFinderInput<HitStructure>> input;

    private final HitFinderFactory<HitStructure> hitFinderFactory;

    private final boolean haltOnError;

    private final List<byte[]> hits = new ArrayList<>();

    private boolean done;

    private volatile boolean cancelled;

    private volatile Throwable error;

    /**
     * @param input gives the next row, null at the end
     */
    public HitFinderController(int threadCount, Callable<HitFinderInput<HitStructure>> input,
                               HitFinderFactory<HitStructure> hitFinderFactory, boolean haltOnError) {
        this.threadCount = Math.max(1, threadCount);
        this.input = input;
        this.hitFinderFactory = hitFinderFactory;
        this.haltOnError = haltOnError;
    }

    /**
     * Runs the threads until they have finished; errors are handed to the consumer.
     */
    @Override
    public Object call() throws Exception {
        List<Future<Object>> workers = new ArrayList<>();
        try {
            for (int i = 0; i < threadCount; i++) {
                workers.add(WorkUnitManager.getInstance().submit(this::work));
            }
            for (Future<Object> worker : workers) {
                worker.get();
            }
        } finally {
            synchronized (hits) {
                done = true;
                hits.notifyAll();
            }
        }
        return null;
    }

    private Object work() {
        try {
            HitFinder<HitStructure> hitFinder = hitFinderFactory.create();
            for (HitFinderInput<HitStructure> row = next(); row != null; row = next()) {
                try {
                    if (hitFinder.yieldsHit(row.getScanObject())) {
                        synchronized (hits) {
                            hits.add(row.getExtraInformation());
                            hits.notifyAll();
                        }
                    }
                } catch (HitException e) {
                    if (haltOnError) {
                        throw e;
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Row " + row.getCdId() + " left out: " + e.getMessage());
                    }
                    e.createErrorRecord(ByteArrayConverterUtil.convertToString(row.getExtraInformation()),
                            row.getCdId());
                }
            }
        } catch (Throwable t) {
            if (error == null) {
                error = t;
            }
        }
        return null;
    }

    private HitFinderInput<HitStructure> next() throws Exception {
        synchronized (input) {
            return cancelled || error != null ? null : input.call();
        }
    }

    /**
     * Stops the threads after the rows they are testing.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Waits until the given number of hits not yet returned is found, or the scan has ended.
     *
     * @return those hits (at most the number); none when the scan has ended
     * @throws DatabaseSearchException if the scan failed
     */
    public byte[][] getAvailableNewExtraInformationArray(int max) throws InterruptedException,
            DatabaseSearchException {
        synchronized (hits) {
            while (hits.size() < max && !done && error == null) {
                hits.wait();
            }
            if (error != null) {
                throw new DatabaseSearchException(error);
            }
            List<byte[]> chunk = hits.subList(0, Math.min(max, hits.size()));
            byte[][] result = chunk.toArray(new byte[chunk.size()][]);
            chunk.clear();
            return result;
        }
    }
}
