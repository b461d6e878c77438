/*
 * Runs a JChemSearch for a query handler. When the search's run mode is 2 (progressive), the
 * search runs as a task on the shared WorkUnitManager so hits can be fetched while it goes on;
 * otherwise it runs inline. Subclasses supply execute, which runs the search, and getMoreHits,
 * which gathers the next batch. getNextHits returns each batch as an array of byte arrays, or null
 * once a batch is empty or the handler is aborted. The status and the latch are shared between the
 * caller and the task: unblockHitReturn releases readers waiting in checkAsynchResult, and dispose
 * stops the search and waits for the task.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for running a search query locally.
 */
public abstract class LocalQueryHandlerBase implements QueryHandler { 
  final static Logger logger = Logger.getLogger(LocalQueryHandlerBase.class.getName()); 
  protected volatile Status status = new Status();
  protected ConnectionHandler connectionHandler;
  protected int desiredArraySize;
  protected JChemSearch jcSearch;
  protected Long profileId;  
  Future<Object> jcSearchRunnerTask;
  /**
   * The latch counts from one, so the first countDown opens it for good and every later
   * checkAsynchResult passes without waiting.
   */
  protected CountDownLatch latch = new CountDownLatch(1);
  

  protected LocalQueryHandlerBase(final ConnectionHandler connectionHandler, JChemSearch jcSearch,
      int desiredArraySize, final Long profileId) {
    this.connectionHandler = connectionHandler;
    this.jcSearch = jcSearch;
    // A size of 0 or below throws here, so subclasses can count on batches of at least one.
    if (desiredArraySize <= 0)
      throw new IllegalArgumentException("desiredArraySize must be greater than 0");
    this.desiredArraySize = desiredArraySize;
    this.profileId = profileId;
  }
  
  
  /**
   * Sets the runtime properties like reserved memory for the cache manager and whether search
   * info is written to standard error.
   * 
   * @throws IOException
   *           if loading the server config file has failed.
   */
  protected static void setRuntimeProperties(JChemSearch jcSearch) throws IOException {
    JccConfig serverProperties = JccConfig.getInstance();
    String minNonCachedMemoryStr = serverProperties.getReservedMemory();
    
    // Without a reserved-memory setting the cache manager keeps its current limit. A non-numeric
    // value makes parseInt throw NumberFormatException.
    if (minNonCachedMemoryStr != null) {
      int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
      CacheManager.INSTANCE.setMinNonCachedMemory(minNonCachedMemory);
    }
    jcSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
  }
  
  
  @Override
  public void start() throws Exception {
    // Status turns to running before the search starts in either mode. In progressive mode start
    // returns as soon as the task is submitted.
    status.setRunning();
    if(isInProgressiveMode())
      executeAsynch();
    else
      execute();
    
  }
  
  @Override
  public byte[][] getNextHits() throws Exception {
    List<byte[]> nextHits = null;
    // After dispose aborts the handler, readers get null, the same answer as at the end of the
    // results.
    if (status.isAborted())
      return null;
    try {
      nextHits = getMoreHits();
      if (nextHits == null || nextHits.isEmpty()) {
        if (logger.isLoggable(Level.FINE))
          logger.fine("End of story, returning null...");
        return null;
      }
    } catch (MolFormatException mfe) {
      // Callers see StructureFormatException instead of MolFormatException.
      throw new StructureFormatException(mfe);
    }
    if (logger.isLoggable(Level.FINER))
      logger.finer("Returning " + nextHits.size() + " hit(s)...");
    byte[][] result = new byte[nextHits.size()][];
    nextHits.toArray(result);
    return result;
  }
  
  protected abstract List<byte[]> getMoreHits() throws Exception; 
  
  
  private void executeAsynch() {
		// The task converts the exception the same way. Anything execute throws stays in the
		// Future and comes out, wrapped in ExecutionException, when get runs in dispose or
		// checkAsynchResult.
		jcSearchRunnerTask = WorkUnitManager.getInstance().submit(() -> {
		try {
		  execute();
		  return null;
		} catch (MolFormatException mfe) {
		  throw new StructureFormatException(mfe);
		}
		});    
    
  }
  
  
  @Override
  public void dispose() throws Exception {
    if (logger.isLoggable(Level.FINER))
      logger.finer("[" + this + "]: " + "stop called");
    // The search is stopped and marked aborted before waiting. In progressive mode get then blocks
    // until the task ends and rethrows its failure.
    jcSearch.setRunning(false);
    status.setAborted();
    if (jcSearchRunnerTask != null)
      jcSearchRunnerTask.get();
  }
  
  
  protected void unblockHitReturn() {
    if (logger.isLoggable(Level.FINER))
      logger.finer("[" + this + "]: " + "unblockHitReturn called");
    latch.countDown();
  }

  protected void checkAsynchResult() throws InterruptedException, ExecutionException {
    if (logger.isLoggable(Level.FINER))
      logger.finer("[" + this + "]: " + "checkAsynchResult called");
    // Once the search is completed or aborted, get rethrows any task failure before the latch is
    // awaited. jcSearchRunnerTask is set only by executeAsynch.
    if (status.isCompleted() || status.isAborted())
      jcSearchRunnerTask.get();
    latch.await();
  }

  protected abstract void execute() throws Exception;
  
  
  /**
   * <p>
   * Gets the boolean value answering the question <blockquote> Is JchemSearch used in progressive
   * mode? </blockquote> of this {@link LocalQueryHandlerBase}.
   * </p>
   * 
   * @return <code>true</code> if JChemSearch is used in progressive mode.
   * 
   * @see LocalQueryHandlerBase#execute()
   */
  public boolean isInProgressiveMode() {
    return jcSearch.getRunMode()==2;
  }



  @Override
  public synchronized Long getMemoryUsage() {
    // The figure is given only after the search has started and stopped running, and it doubles in
    // progressive mode: an estimate of X for the result count becomes 2X. At any other time the
    // result is null.
    if (status.isStarted() && !status.isRunning())
      return TimeWatchedTask.intArrayMemory(jcSearch.getResultCount()) * (isInProgressiveMode() ? 2 : 1);
    else
      return null;
  }
  
  @Override
  public SearchExInfo createSearchExInfo() throws Exception {
    int screenedCountUnique = 0;
    int screenedCountTotal = 0;
    // screened counts may be unavailable; zeros are reported then
    try {
	    screenedCountUnique = jcSearch.getScreenedCountUnique();
	    screenedCountTotal = jcSearch.getScreenedCountTotal();
    } catch (NullPointerException ex) {
    }
    if (logger.isLoggable(Level.FINER))
      logger.finer("screenedCountUnique=" + screenedCountUnique + ", " +
        "screenedCountTotal=" + screenedCountTotal);
    return new SearchExInfo(screenedCountUnique, screenedCountTotal);
  }
  
}
