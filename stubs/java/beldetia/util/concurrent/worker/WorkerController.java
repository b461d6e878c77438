/*
 * Stand-in for the vendor's WorkerController (JChem library, not served by any registry): runs a number of
 * workers side by side and combines their results.
 */
package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the workers of a factory, each on a thread of its own (threads idle for the keep-alive time end), until every
 * worker has returned; the result is the fold of the workers' results by {@link #processWorkerResult}, starting from
 * null. The first worker that fails cancels the others and its error is thrown; {@link #cancel()} interrupts the
 * workers, and the controller then throws a {@link CancellationException}.
 */
public abstract class WorkerController<T, R> implements Callable<R> {

    private final int threadCount;

    private final WorkerFactory<T> workerFactory;

    private final Timeout keepAlive;

    private final List<Future<T>> futures = new ArrayList<>();

    private boolean cancelled;

    public WorkerController(int threadCount, WorkerFactory<T> workerFactory, Timeout keepAlive) {
        this.threadCount = Math.max(1, threadCount);
        this.workerFactory = workerFactory;
        this.keepAlive = keepAlive;
    }

    /**
     * Combines the result of a worker with the results so far.
     */
    protected abstract R processWorkerResult(T workerResult, R workerControllerResult);

    @Override
    public R call() throws Exception {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount, keepAlive.getMillis(),
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "worker");
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        try {
            synchronized (this) {
                if (cancelled) {
                    throw new CancellationException();
                }
                for (int i = 0; i < threadCount; i++) {
                    futures.add(pool.submit(workerFactory.createWorker()));
                }
            }
            R result = null;
            for (Future<T> f : futures) {
                try {
                    result = processWorkerResult(f.get(), result);
                } catch (ExecutionException e) {
                    cancel();
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
            return result;
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Stops the workers.
     */
    public synchronized void cancel() {
        cancelled = true;
        for (Future<T> f : futures) {
            f.cancel(true);
        }
    }
}
