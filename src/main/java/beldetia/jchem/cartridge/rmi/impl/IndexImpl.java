/*
 * Exposes index maintenance over RMI: truncating an index or its update log, starting create,
 * rebuild and alter operations as tasks, reading index table statistics, deleting descriptor
 * values, and polling or disposing long-running tasks by id. Every public method catches Throwable
 * and passes it to RmiExceptionHandler.handleError with the class logger. Tasks are looked up by
 * id through TimeWatchedTask, so a client starts a task, polls getLongopStatusSofar or
 * waitForProgressRefresh, and finally calls disposeLongop.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.operations.AbstractAsyncIndexing;
import beldetia.jchem.cartridge.servlets.indexing.operations.AlterIndex;
import beldetia.jchem.cartridge.servlets.indexing.operations.AlterIndexRebuild;
import beldetia.jchem.cartridge.servlets.indexing.operations.CreateIndex;
import beldetia.jchem.cartridge.servlets.indexing.operations.IndexOperation;
import beldetia.jchem.cartridge.servlets.indexing.operations.MdIndexing;
import beldetia.jchem.cartridge.servlets.indexing.operations.TruncateIndex;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Index;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.FetchIndexStats;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.AlterIndexInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexRebuildInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingTask;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.TableStatistics;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

public class IndexImpl implements Index {

    private static final Logger logger = Logger.getLogger(IndexImpl.class.getName());

    /**
     * Truncates the index.
     */
    public void truncateIndex(IndexingInfo indexingInfo) throws RemoteException {
        try {
            TruncateIndex truncate = new TruncateIndex(indexingInfo);
            // Clears the whole index through all(true); truncateUpdateLogTable below builds the
            // same TruncateIndex but calls updateLogTable() instead.
            truncate.all(true);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Truncates the update log table.
     */
    public void truncateUpdateLogTable(IndexingInfo indexingInfo) throws RemoteException {
        try {
            TruncateIndex truncate = new TruncateIndex(indexingInfo);
            truncate.updateLogTable();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Creates a new index.
     */
    public IndexingTask createIndex(IndexCreateInfo indexCreateInfo) throws RemoteException {
        try {
            return startTask(new CreateIndex(indexCreateInfo));
        } catch (Throwable throwable) {
            // The value returned by handleError is handed back as the task, so the caller gets
            // whatever it yields when it does not throw.
            return RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Rebuilds an existing index.
     */
    public IndexingTask rebuildIndex(IndexRebuildInfo indexRebuildInfo) throws RemoteException {
        try {
            // startTask takes a CreateIndex, so AlterIndexRebuild and AlterIndex are CreateIndex
            // subtypes and share the same start path.
            return startTask(new AlterIndexRebuild(indexRebuildInfo));
        } catch (Throwable throwable) {
            return RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Alters an existing index.
     */
    public IndexingTask alterIndex(AlterIndexInfo alterIndexInfo) throws RemoteException {
        try {
            return startTask(new AlterIndex(alterIndexInfo));
        } catch (Throwable throwable) {
            return RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Starts an indexing-related task.
     */
    private IndexingTask startTask(CreateIndex indexer) throws Exception {
        // Id, name and total work are copied into the transfer object before execute() is called;
        // if execute() throws, no task is returned and the error goes to the caller's catch block.
        IndexingTask task = new IndexingTask();
        task.taskId = indexer.getId();
        task.taskName = indexer.getOpName();
        task.totalWork = indexer.getTotalWork();
        indexer.execute();
        return task;
    }

    /**
     * Returns true if indexing is asynchronous. Default value is true.
     */
    private static boolean isIndexingAsynch() throws IOException {
        return JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAsynch", true);
    }

     /**
     * Gets index table statistics.
     */
    public String fetchIndexStats (FetchIndexStats fetchIndexStats) 
            throws RemoteException {
        try {
            // The statistics mode is the negation of isJchemTable, so a JChem table yields
            // TableStatistics(false).
            TableStatistics tblStats = new TableStatistics(!fetchIndexStats.isJchemTable());
            ConnectionHandler connectionHandler = JccConnectionManager.getInstance().getConnectionHandler(
                    fetchIndexStats, this.getClass().getSimpleName());
            try {
                String tableName = fetchIndexStats.getIndexTableQName();
                return tblStats.getPrintableStats(connectionHandler, tableName);
            } finally {
                // The connection is closed in the finally block even when statistics collection
                // fails, and before the outer catch sees the error.
                JccConnectionManager.getInstance().close(connectionHandler);
            }
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        // Reached only when handleError returns instead of throwing, in which case the caller gets
        // null.
        return null;
    }

     /**
     * Deletes all molecular descriptor values from an index table.
     */
    public void deleteAllMolDesc(TableOpInfo indexingInfo) throws RemoteException {
        try {
            MdIndexing.delAllMdDesc(indexingInfo);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

	/**
	 * Returns the progress of a time-consuming indexing task.
	 */
    public int getLongopStatusSofar(long taskId) throws RemoteException {
        try {
            // An id with no registered task yields 0 rather than an error.
            TimeWatchedTask task = TimeWatchedTask.get(taskId);
            if (task == null) {
                return 0;
            } else {
                // The task is pinged on every successful lookup, before the type check, so a
                // resource that is not asynchronous is still pinged.
                task.ping();
            }
            if (!(task.getResource() instanceof AbstractAsyncIndexing)) {
                return 0;
            }
            // Progress comes from the resource's getSofar(); tasks that are not
            // AbstractAsyncIndexing have already returned 0 above.
            return ((IndexOperation) task.getResource()).getSofar();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return 0;
    }

    /**
     * Waits for a progress refresh of an indexing task.
     * Returns true if there is no such asynchronous task.
     */
    public boolean waitForProgressRefresh(long taskId) throws RemoteException {
        try {
            TimeWatchedTask task = TimeWatchedTask.get(taskId);
            // True tells the caller there is nothing to wait for, both for a missing id and for a
            // resource that is not an AbstractAsyncIndexing.
            if (task == null) {
                return true;
            } else {
                task.ping();
            }
            if (!(task.getResource() instanceof AbstractAsyncIndexing)) {
                return true;
            }
            // Otherwise the answer comes from the asynchronous operation itself.
            return ((AbstractAsyncIndexing) task.getResource()).waitForProgressRefresh();
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return true;
    }

    /**
     * Disposes the data structures associated with an indexing task.
     */
    public void disposeLongop(long taskId) throws RemoteException {
        try {
            // Releases the task by id through TimeWatchedTask, which ends the start, poll and
            // dispose sequence.
            TimeWatchedTask.dispose(taskId);
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }
}
