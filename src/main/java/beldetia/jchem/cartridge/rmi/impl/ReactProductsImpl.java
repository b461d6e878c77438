/*
 * Serves reaction products to a remote client in chunks taken from a blocking queue filled
 * elsewhere. Each getNextProducts call blocks on the queue. It returns up to resultChunkSize
 * strings, a shorter final chunk when the end marker arrives, and null once the stream is
 * finished. A Throwable taken from the queue is remembered and raised again on later calls.
 * dispose releases the remote task, then stops the reactor.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.RemoteTask;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactProductsImpl implements ReactProducts {
    
    private static final Logger logger = Logger.getLogger(ReactProductsImpl.class.getName());
    
    /**
     * Set to null when the end marker is taken, which is how later calls know the stream is
     * finished.
     */
    private LinkedBlockingQueue<?> productQueue;
    
    private final JCartReactor jCartReactor;
    private final int resultChunkSize;
    
    /**
     * The error taken from the queue; once set, every later call raises it again.
     */
    private Throwable error;
    
    private final RemoteTask remoteTask;

    private final String taskDescription;

    public ReactProductsImpl(SessionInfo userInfo, String userAssignedOpId, String taskDescription, LinkedBlockingQueue<?> productQueue, JCartReactor jCartReactor, int resultChunkSize) throws IOException {
        this.taskDescription = taskDescription;
        // The task is created with this instance, so it refers back to this object.
        remoteTask = new RemoteTask(this, userInfo, userAssignedOpId, 0);
        this.productQueue = productQueue;
        this.jCartReactor = jCartReactor;
        this.resultChunkSize = resultChunkSize;
    }

    /**
     * Blocks until a queue entry is available. For example, with chunk size 3 and entries a, b, c,
     * d followed by the end marker, the first call returns [a, b, c], the second [d], and the
     * third null.
     */
    @Override
    public String[] getNextProducts() throws RemoteException {
        try {
            if (hasPreviousMarkerOrError()) {
                return null;
            }
            ArrayList<String> newProducts = new ArrayList<>();
            String product = getNextProductFromQueue();

            StringBuilder debugBuffer = null;
            if (logger.isLoggable(Level.FINE)) {
                debugBuffer = new StringBuilder();
            }

            // Work through the queue and add any entries to the list
            while (product != null) {
                if (debugBuffer != null) {
                    if (debugBuffer.length() > 0) {
                        debugBuffer.append(";");
                    }
                    debugBuffer.append(product);
                }

                newProducts.add(product);

                // If it's full, don't pull any more off the queue
                if (newProducts.size() == resultChunkSize) {
                    String[] prodArray = new String[newProducts.size()];
                    newProducts.toArray(prodArray);
                    if (debugBuffer != null) {
                        logger.fine("Returning " + debugBuffer);
                    }
                    return prodArray;
                }

                product = getNextProductFromQueue();
            }

            return returnLeftOver(newProducts);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    private boolean hasPreviousMarkerOrError() throws Throwable {
        if (error != null) {
            throw error;
        }
        return productQueue == null;
    }

    private String getNextProductFromQueue() throws Throwable {
        // take blocks until an entry is supplied.
        Object obj = productQueue.take();
        // The marker is compared by reference, so only that exact string instance ends the stream.
        if (obj == "POISON") {
            productQueue = null;
            return null;
        }
        if (obj instanceof Throwable) {
            error = (Throwable) obj;
            throw error;
        }
        return (String) obj;
    }

    /**
     * Returns null when the end marker arrived with nothing collected, which is the same signal as
     * a finished stream.
     */
    private String[] returnLeftOver(ArrayList<String> newProducts) {
        if (newProducts.size() > 0) {
            // Return what's there
            String[] prodArray = new String[newProducts.size()];
            newProducts.toArray(prodArray);

            if (logger.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < prodArray.length; i++) {
                    String prod = prodArray[i];
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(prod);
                }
                logger.fine("Returning " + sb);
            }

            return prodArray;
        }
        // Nope, we're done
        return null;
    }

    /**
     * The reactor is stopped in the finally block even if disposing the task fails; each failure
     * goes to the handler separately.
     */
    @Override
    public void dispose() throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("dispose called");
        }
        try {
            remoteTask.dispose();
           } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        } finally {
              // Let the react know we're done
            try {
                jCartReactor.stop();
            } catch (Throwable throwable) {
                RmiExceptionHandler.handleError(logger, throwable);
            }
        }
    }

    /**
     * No memory figure is reported for this task.
     */
    @Override
    public Long getMemoryUsage() throws Exception {
        return null;
    }

    @Override
    public String getDescription() throws Exception {
        return taskDescription;
    }
}
