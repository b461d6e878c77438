/*
 * Stand-in for the vendor's WorkerFactory (JChem library, not served by any registry): makes the workers of a
 * WorkerController.
 */
package beldetia.util.concurrent.worker;

/**
 * Makes a new worker; each worker of a controller is made by its own call.
 */
public interface WorkerFactory<T> {

    Worker<T> createWorker() throws Exception;
}
