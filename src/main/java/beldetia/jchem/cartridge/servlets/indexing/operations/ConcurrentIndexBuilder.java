/*
 * Base for index builders that run a source query and let a pool of worker threads index its rows.
 * Every worker shares one result set and the indexCounter, and gets its own StructureIndexer from
 * the subclass. An optional queue processor runs beside the worker controller, and whichever
 * finishes first decides whether workers are cancelled or the queue is closed.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingWorker;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConcurrentIndexBuilder {
	
	private final static Logger logger = Logger.getLogger(ConcurrentIndexBuilder.class.getName());	
	
	private int threadCount;
	
	/**
	 * Shared by every worker the factory creates.
	 */
	protected AtomicLong indexCounter = new AtomicLong();
		
	protected ConcurrentIndexBuilder(int threadCount){
		this.threadCount = threadCount;
	}
		
	protected void build(ConnectionHandler ch, String sourceDataSql, final IndexDataQueueProcessor indexDataQueueProcessor, IndexingInfo ii) throws Exception {		
		ResultSet sourceDataSet = null;
		PreparedStatement ps = ch.getConnection().prepareStatement(sourceDataSql);
		
		try{
			parametrizeSql(ps);
			sourceDataSet = ps.executeQuery();
			final ResultSet finalSourceDataSet = sourceDataSet;
			
			WorkerFactory<Object> workerFactory = new WorkerFactory<Object>() {				
				@Override
				public Worker<Object> createWorker() throws Exception {
					return new IndexingWorker(createStructIndexer(), finalSourceDataSet, indexCounter);
				}
			};
			
			// Zero means "use the configured threads per call"; the resolved count is stored, so
			// later builds on this instance reuse it.
			if(threadCount == 0)
				threadCount = JccConfig.getInstance().getIndexingThreadsPerCall();			
			
			// Keeps idle threads alive for 60 s; per-worker results are discarded.
			WorkerController<Object, Object> workerController = new WorkerController<Object, Object>(threadCount, workerFactory, new Timeout(60000)) { // 60s keepAlive
				@Override
				protected Object processWorkerResult(Object workerResult, Object workerControllerResult) {
					return null;
				}
			};

			ExecutorCompletionService<Object> ecs = new ExecutorCompletionService<Object>(WorkUnitManager.getInstance());
			Future<Object> fInserter = null;
			ecs.submit(workerController);
			if(indexDataQueueProcessor != null)
				fInserter = ecs.submit(indexDataQueueProcessor);
			    
			try {
				// The first task to finish decides the next step. If it is the inserter, the
				// workers are cancelled; if it is the controller, the queue is closed so the
				// inserter can drain and end. f.get() then rethrows that task's failure.
				Future<Object> f = ecs.take();
				if(f.equals(fInserter)){ // inserter failed ==> stop workers
					workerController.cancel();
				} else if(indexDataQueueProcessor != null){
					indexDataQueueProcessor.closeQueue();
				}
				f.get(); // throw if any of the insertTask or workerController failed
			} finally {
				if(indexDataQueueProcessor != null){
					// Waits for the second task as well, so its failure is also thrown and neither
					// task is left running.
					ecs.take().get(); // make sure that all the unfinished tasks throw or return gracefully
				}
			}
		} catch(SQLException sqlE) {
			if (logger.isLoggable(Level.SEVERE))
				logger.severe("Failing statement: " + sourceDataSql);
			throw sqlE;
		} finally {
			// The result set is closed before its statement; close failures are only logged at
			// FINER.
			try {
				if (sourceDataSet != null)
					sourceDataSet.close();
			} catch (SQLException sqlE) {
				if (logger.isLoggable(Level.FINER))
					logger.log(Level.FINER, "Closing statement failed: " + sourceDataSql, sqlE);
			} finally {
				try {
					ps.close();
				} catch (SQLException sqlE) {
					if (logger.isLoggable(Level.FINER))
						logger.log(Level.FINER, "Closing statement failed: " + sourceDataSql, sqlE);
				}
			}
		}
	}
	
	protected abstract StructureIndexer createStructIndexer() throws Exception; // every thread needs its own instance
	
	private void parametrizeSql(PreparedStatement ps){
	}
}
