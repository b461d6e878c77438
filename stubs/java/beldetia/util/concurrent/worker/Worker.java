/*
 * Stand-in for the vendor's Worker (JChem library, not served by any registry): one of the workers of a
 * WorkerController.
 */
package beldetia.util.concurrent.worker;

import java.util.concurrent.Callable;

/**
 * Takes work units from a shared source and processes them until the source is exhausted; returns its result.
 */
public interface Worker<T> extends Callable<T> {
}
