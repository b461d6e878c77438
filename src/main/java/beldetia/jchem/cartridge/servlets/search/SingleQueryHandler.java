/*
 * Runs one database search for one QueryWithSource and returns its hits in batches. execute calls
 * runJChemSearch and then marks the shared status completed. runJChemSearch registers the
 * connection and gives the search a new handler over the same connection. It then sets the query,
 * runs the search, unblocks hit return and waits for completion. It fills the search profile when
 * a profile id is set and rethrows any search error. Its finally block unblocks hit return again,
 * commits or rolls back, and closes the connection. getMoreHits serves hits incrementally in
 * progressive mode; otherwise it returns the full list once and empty lists afterwards.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.ComputeSearchProfile;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a single db search
 */
public class SingleQueryHandler extends LocalQueryHandlerBase {
	private static final Logger logger = Logger
			.getLogger(SingleQueryHandler.class.getName());

	private final QueryWithSource queryWithSource;
	/**
	 * Set once the full hit list has been returned in non-progressive mode, so later calls return
	 * an empty list.
	 */
	private boolean nonProgrModeResultServed;

	public SingleQueryHandler(ConnectionHandler connectionHandler,
			JChemSearch jcSearch, QueryWithSource queryWithSource,
			int desiredArraySize, Long profileId) {
		super(connectionHandler, jcSearch, desiredArraySize, profileId);
		this.queryWithSource = queryWithSource;
	}

	@Override
	protected void execute() throws DatabaseSearchException,
			SQLException, IOException, InterruptedException, ExecutionException {
		try {
			runJChemSearch();
		} finally {
			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("search has stopped");
				}
			} finally {
				status.setCompleted();
			}
		}
	}

	protected void runJChemSearch() throws DatabaseSearchException,
			SQLException, IOException, InterruptedException, ExecutionException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("search for " + queryWithSource.getQueryString()
					+ " on behalf of " + connectionHandler.getLoginName()
					+ " has started");
		}
		// Registered before the try, so the close in the finally block always pairs with this
		// registration.
		JccConnectionManager
				.getInstance()
				.setConnection(connectionHandler,
						ModuleInfo.create(SingleQueryHandler.class,
								"run jc search"));
		try {
			// connection handler for the search, sharing the current connection
			ConnectionHandler committableCh = new ConnectionHandler(connectionHandler.getConnection(), connectionHandler.getPropertyTable(),true);
			committableCh.setDriver("oracle.jdbc.OracleDriver");
			committableCh.setLoginName(connectionHandler.getLoginName());
			committableCh.setPassword(connectionHandler.getPassword());
			committableCh.setUrl(connectionHandler.getUrl());
			jcSearch.setConnectionHandler(committableCh);
			// The query and runtime properties must both be set before run is called.
			setQuery(jcSearch);
			setRuntimeProperties(jcSearch);
			jcSearch.run();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("JChemSearch.run returned");
			}
			// Also called in the finally block, so hit return is unblocked even when run or a
			// later step throws.
			unblockHitReturn();
			jcSearch.waitUntilSearchComplete();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("JChemSearch.waitUntilSearchComplete returned");
			}
			if (profileId != null) {
				long endSearch = System.currentTimeMillis();
				// The start time is derived backwards: with endSearch 10000 and a search time of
				// 1500, startSearch is 8500.
				long startSearch = endSearch - jcSearch.getSearchTime();
				ComputeSearchProfile sp = JCartProfilerImpl
						.getSearchProfileLocal(profileId).computeSearchProfile;
				sp.startSearch = startSearch;
				sp.endSearch = endSearch;
				sp.screeningTime = jcSearch.getScreeningTime();
				sp.screenedCount = jcSearch.getScreenedCount();
				sp.hitCount = jcSearch.getResults().length;
				JChemSearchOptions sop = jcSearch.getSearchOptions();
				if (sop.getSearchType() == SearchConstants.SIMILARITY) {
					// The profile shows similarity as 1 minus the dissimilarity threshold; for
					// example, a threshold of 0.25 is recorded as " > 0.75".
					float simThreshold = 1.0f - sop.getDissimilarityThreshold();
					sp.queryParams = " > " + simThreshold;
				}
			}
			// Errors are raised only after waiting and profiling, so a failed search still has its
			// profile filled.
			Throwable error = jcSearch.getException();
			if (error != null) {
				// An IllegalArgumentException passes through unwrapped; any other throwable is
				// wrapped in DatabaseSearchException.
				if (error instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) error;
				} else {
					throw new DatabaseSearchException(error);
				}
			}
		} finally {
			try {
				unblockHitReturn();
			} finally {
				try {
					// A failed commit is logged and then rolled back; if the rollback itself
					// fails, that exception propagates.
					connectionHandler.getConnection().commit();
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE, e.getMessage(), e);
					}
					connectionHandler.getConnection().rollback();
				} finally {
					// This sits in the innermost finally, so the connection closes whether the
					// search, the commit or the rollback failed.
					JccConnectionManager.getInstance().close(connectionHandler);
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Connection closed for user "
								+ connectionHandler.getLoginName()
								+ " searching "
								+ queryWithSource.getQueryString());
					}
				}
			}
		}
	}

	private void setQuery(JChemSearch jcSearch) {
		Molecule queryMolecule = queryWithSource.getQueryMolecule();
		// A null molecule marks a fingerprint query, matching the two QueryWithSource
		// constructors.
		if (queryMolecule == null) {
			jcSearch.setQueryFingerprint(queryWithSource.getQueryFp());
		} else {
			jcSearch.setQueryStructure(queryMolecule);
		}
	}

	@Override
	protected List<byte[]> getMoreHits() throws InterruptedException,
			ExecutionException, DatabaseSearchException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(desiredArraySize + " hit(s) requested, status="
					+ status);
		}
		List<byte[]> moreHits;
		// An aborted search returns no hits without touching jcSearch.
		if (status.isAborted()) {
			return Collections.emptyList();
		}
		if (isInProgressiveMode()) {
			// checkAsynchResult runs before each progressive fetch, and desiredArraySize is passed
			// as the requested count.
			checkAsynchResult();
			moreHits = jcSearch
					.getAvailableExtraInformation(desiredArraySize);
		} else {
			// The full list is fetched on every call but handed out only on the first.
			List<byte[]> allHits = jcSearch.getExtraInformation();
			if (!nonProgrModeResultServed) {
				nonProgrModeResultServed = true;
				moreHits = allHits;
			} else {
				moreHits = Collections.emptyList();
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("returning " + moreHits.size() + " hit(s)");
		}
		return moreHits;
	}

	@Override
	public String getDescription() throws IOException {
		return "Query handler for " + queryWithSource.getQueryString();
	}

}
