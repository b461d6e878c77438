/*
 * Stand-in for the vendor's WorkUnitManager (JChem library, not served by any registry): the server's thread pool,
 * on which indexing, searches, scans and reactions run their work.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of daemon threads that grows as work is submitted (work units wait for one another, so none waits for a
 * free thread) and lets idle threads go after a minute. After {@link #shutdownNow()} the next
 * {@link #getInstance()} makes a new pool.
 */
public class WorkUnitManager extends ThreadPoolExecutor {

    private static WorkUnitManager instance;

    private WorkUnitManager() {
        super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "work-unit-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized WorkUnitManager getInstance() {
        if (instance == null || instance.isShutdown()) {
            instance = new WorkUnitManager();
        }
        return instance;
    }
}
