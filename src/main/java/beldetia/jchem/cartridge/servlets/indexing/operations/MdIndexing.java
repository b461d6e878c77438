package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.MdGeneratorIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subordinate indexing operation for building molecular descriptors.
 */
public class MdIndexing extends AbstractIndexing {

    /**
     * Own class logger instance.
     */
    private static final Logger logger = Logger.getLogger(MdIndexing.class.
	    getName());

    /**
     * One sub-operation is built per entry. Each weighs 1, so three entries give a total work of
     * 3.
     */
    private final MdManagementInfo[] mdInfos;

    /**
     * Filled lazily by getTotalWork. It stays empty until that method or execute runs.
     */
    private final CompositeIndexOperation composite = new CompositeIndexOperation();

    /**
     * 
     * @param indexingInfo
     * @param mdInfos
     * @throws IOException
     */
    public MdIndexing(final IndexingInfo indexingInfo,
	    final MdManagementInfo[] mdInfos) throws IOException {
	super(indexingInfo);
	this.mdInfos = mdInfos;
    }

    public String getDescription() throws Exception {
	return Arrays.asList(mdInfos).toString();
    }

    /**
     * Builds the sub-operations for the MD management requests and returns
     * their total work.
     */
    public int getTotalWork() throws Exception {
	// Each call appends to the composite rather than rebuilding it. For that reason execute only
	// calls this when the composite is still empty.
	for (final MdManagementInfo i : mdInfos) {
	    final String opname = i.getOperation();
	    final String data = i.getData();
	    // An operation name of null fails here with a NullPointerException. An unknown name throws
	    // after the earlier entries have already been added to the composite.
	    if (opname.equals("delMd")) {
		composite.add(new IndexOperationSkeleton("delmd " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			delMdDesc(data);
		    }
		});
	    } else if (opname.equals("addMdConf")) {
		composite.add(new IndexOperationSkeleton("addmd " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			addMdConf(data);
		    }
		});
	    } else if (opname.equals("delMdConf")) {
		composite.add(new IndexOperationSkeleton("delmdcf " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			delMdConf(data);
		    }
		});
	    } else if (opname.equals("addDfltMdConf")) {
		composite.add(new IndexOperationSkeleton("adddfmdcf " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			addDefaultMd(data);
		    }
		});
	    } else if (opname
		    .equals("createDefaultMdTable")) {
		composite.add(new IndexOperationSkeleton("addmd " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			createDefaultMdTable(data);
		    }
		});
	    } else if (opname.equals("addMd")) {
		composite.add(new IndexOperationSkeleton("addmd " + data, 1) {

		    @Override
		    public void execute() throws Exception {
			addMd(data);
		    }
		});
	    } else {
		// Entries processed before the unknown one stay in the composite.
		throw new IllegalArgumentException(
			"Unexpected MD management operation name: " + opname);
	    }
	}
	return composite.getTotalWork();
    }

    /**
     * Deletes a molecular descriptor as requested by a "delMd" operation.
     * 
     * @param descriptorName
     *            Name of molecular descriptor to delete
     * @throws Exception
     */
    public void delMdDesc(final String descriptorName) throws Exception {
	final String idxTableName = getIndexingInfo().getIndexTableQName();
	// The third argument is true exactly when the index table is not a JChem table.
	final MDTableHandler mdTableHandler = new MDTableHandler(getCh(),
		idxTableName, !getIndexingInfo().isJchemTable());
	mdTableHandler.deleteMDTable(descriptorName);
    }

    /**
     * Delete all MD tables.
     * <p>
     * Errors are ignored case by case, but they are logged in applicable
     * situations.
     * 
     * @param tableOpInfo
     *            Identifies the table.
     * @throws Exception
     */
    public static void delAllMdDesc(final TableOpInfo tableOpInfo)
	    throws Exception {
	final String idxTableName = tableOpInfo.getIndexTableQName();
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("Deleting all molecular descriptor tables for "
		    + idxTableName + "...");
	}
	// Set only after the loop. A failing single descriptor is logged and skipped, yet the rest are
	// still committed. A failure while listing descriptors or creating the handler rolls back
	// instead.
	boolean commit = false;
	final ConnectionHandler ch = JccConnectionManager.getInstance()
		.getConnectionHandler(tableOpInfo,
			MdIndexing.class.getSimpleName());
	try {
	    final MDTableHandler mdTableHandler = new MDTableHandler(ch,
		    idxTableName, !tableOpInfo.isJchemTable());
	    final String[] mdNames = mdTableHandler.getMolecularDescriptors();
	    for (int i = 0; i < mdNames.length; i++) {
		final String mdName = mdNames[i];
		try {
		    if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deleting molecular descriptor " + mdName + "...");
		    }
		    mdTableHandler.deleteMDTable(mdName);
		} catch (final Exception e) {
		    // Logging the error as suggested in the method doc:
		    if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, e.getMessage(), e);
		    }
		}
	    }
	    commit = true;
	} finally {
	    // The nested finally closes the connection even when commit or rollback itself throws.
	    try {
		if (commit) {
		    ch.getConnection().commit();
		} else {
		    ch.getConnection().rollback();
		}
	    } finally {
		JccConnectionManager.getInstance().close(ch);
	    }
	}
    }

    /**
     * Adds default molecular descriptors.
     * <p>
     * Also fills them with data after adding them properly.
     * 
     * @param mdParamString
     *            Default parameters for the creation.
     * @throws Exception
     */
    public void addDefaultMd(final String mdParamString) throws Exception {
	// This stays null if table creation failed. In that case createDefaultMdTable has already
	// removed its own table, so the cleanup below only runs for failures after creation.
	MdParams mdParams = null;
	try {
	    mdParams = createDefaultMdTable(mdParamString);
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("Processing the following MD name for "
			+ getIndexingInfo().getIndexTableQName() + ": " + mdParams.getName());
	    }
	    generateStoreMdData(new String[] { mdParams.getName() });
	    // TODO: Check if further commit is needed or if it would throw an exception!!!
	    getCh().getConnection().commit();
	} catch (final Throwable throwable) {
	    // Removing the MDTables if an error was reported:
	    if (mdParams != null) {
		final MDTableHandler mdTableHandler = new MDTableHandler(
			getCh(), getIndexingInfo().getIndexTableQName(),
			!getIndexingInfo().isJchemTable());
		removeMdTables(new MdParams[] { mdParams }, mdTableHandler);
	    }
	    // Exceptions are rethrown unchanged. Errors are wrapped so they fit the throws clause.
	    if (throwable instanceof Exception) {
		throw (Exception) throwable;
	    }
	    throw new Exception(throwable);
	}
    }

    /**
     * Table definition step of adding new default molecular descriptor.
     * 
     * @param mdParams
     * @return
     * @throws Exception
     */
    public MdParams createDefaultMdTable(final String mdParams)
	    throws Exception {
	MDTableHandler mdTableHandler = null;
	MdParams params = null;
	Connection conn = null;
	try {
	    /*
	     * Creating the MDTable with an explicit commit:
	     */
	    // First getting the connection:
	    conn = getCh().getConnection();
	    // Setting autocommit off temporarily:
	    conn.setAutoCommit(false);
	    mdTableHandler = new MDTableHandler(getCh(),
		    getIndexingInfo().getIndexTableQName(),
		    !getIndexingInfo().isJchemTable());
	    params = MdParams.createDefaultMdConf(mdParams);
	    mdTableHandler.createMDTable(params.getName(), params.getType(),
		    params.getSettings(), params.getComment(), true);
	    // The table definition is committed before any data is generated. A later failure in
	    // addDefaultMd or addMd therefore cannot roll it back, and the table has to be deleted
	    // explicitly.
	    conn.commit();
	    if (logger.isLoggable(Level.FINE)) {
		logger.fine("Created MD name " + getIndexingInfo().getIndexTableQName() + ": " + params.getName());
	    }
	} catch (final Throwable throwable) {
	    // The connection is null only if getConnection itself failed.
	    if (conn != null) {
		// Rolling back the changes for MDTables in case of any error:
		conn.rollback();
	    }
	    // Removing the MDTables if an error was reported:
	    if (params != null && mdTableHandler != null) {
		removeMdTables(new MdParams[] { params }, mdTableHandler);
	    }
	    if (throwable instanceof Exception) {
		throw (Exception) throwable;
	    }
	    throw new Exception(throwable);
	}
	return params;
    }

    /**
     * Adds molecular descriptor from default or self-defined settings.
     * <p>
     * Also fills them with data after adding them properly.
     * <p>
     * In case of an addMd operation it provides MDTables with data when a
     * new molecular descriptor is defined.
     *
     * @param mdParams
     * @throws Exception
     */
    public void addMd(final String mdParams) throws Exception {
	final String idxTableName = getIndexingInfo().getIndexTableQName();
	MdParams[] parr = null;
	MDTableHandler mdTableHandler = null;
	try {
	    /*
	     * Creating the MDTables with an explicit commit:
	     */
	    // First getting the connection:
	    final Connection conn = getCh().getConnection();
	    // Setting autocommit off temporarily:
	    conn.setAutoCommit(false);
	    mdTableHandler = new MDTableHandler(getCh(), idxTableName,
		    !getIndexingInfo().isJchemTable());
	    parr = MdParams.extractInstanceArray(getCh()
		    .getConnection(), mdParams, true);
	    // All tables are created before a single commit. If one creation fails, removeMdTables is
	    // still asked to delete every entry in parr, including ones never created; those failures
	    // are only logged.
	    for (int i = 0; i < parr.length; i++) {
		parr[i].createMdTable(mdTableHandler);
	    }
	    conn.commit();
	    // Built only when FINE is enabled. Otherwise it stays null and nothing is logged.
	    StringBuilder debugBuffer = null;
	    final String[] mdNames = new String[parr.length];
	    for (int i = 0; i < parr.length; i++) {
		mdNames[i] = parr[i].getName();
		if (logger.isLoggable(Level.FINE)) {
		    if (debugBuffer == null) {
			debugBuffer = new StringBuilder(
				"Processing the following MD name for "
					+ getIndexingInfo().getIndexTableQName() + ": ");
		    } else {
			debugBuffer.append(", ");
		    }
		    debugBuffer.append(mdNames[i]);
		}
	    }
	    if (debugBuffer != null) {
		logger.fine(debugBuffer.toString());
	    }
	    generateStoreMdData(mdNames);
	    // TODO: Check if further commit is needed or if it would throw an exception!!!
	    getCh().getConnection().commit();

	} catch (final Throwable throwable) {
	    // Rolling back the changes for MDTables in case of any error:
	    getCh().getConnection().rollback();
	    // Removing the MDTables if an error was reported:
	    if (parr != null && mdTableHandler != null) {
		// parr is null if parsing the parameters failed, so no removal is attempted then.
		removeMdTables(parr, mdTableHandler);
	    }
	    if (throwable instanceof Exception) {
		throw (Exception) throwable;
	    }
	    throw new Exception(throwable);
	}
    }

    /**
     * Values are inserted for the given molecular descriptors.
     * 
     * @param mdNames
     * @throws Exception
     */
    public void generateStoreMdData(final String[] mdNames) throws Exception {
	// Initializing progress data, so first increment would result in 1:
	final AtomicInteger rCounter = new AtomicInteger();
	// One handler is shared by all worker threads. Errors it defers during the build surface in
	// checkDeferredErrors, after every worker has finished.
	final IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(
		getIndexingInfo());
	// Each worker gets its own MdGeneratorIndexer. All of them share rCounter and the error
	// handler.
	final ConcurrentIndexBuilder cib = new ConcurrentIndexBuilder(
		getIndexingInfo().getThreadCount()) {

	    @Override
	    protected StructureIndexer createStructIndexer() throws Exception {
		return new MdGeneratorIndexer(MdIndexing.this.getIndexingInfo(), mdNames,
			rCounter, indexingErrorHandler);
	    }
	};
	cib.build(getCh(), getSqlForStructures(true), null, getIndexingInfo());
	indexingErrorHandler.checkDeferredErrors();
	// Reached only if no deferred error was thrown, so a failed build neither resets the timestamp
	// nor commits.
	final DatabaseProperties dbProp = new DatabaseProperties(getCh(), true);
	TableInfo.resetTableValidityTimestamp(dbProp,
		getIndexingInfo().getIndexTableQName());
	getCh().getConnection().commit();
    }

    /**
     * Adds a config entry to an MD table as specified by indexingInfo.
     * 
     * @throws Exception
     */
    public void addMdConf(final String mdManagementData) throws Exception {
	final String idxTableName = getIndexingInfo().getIndexTableQName();
	final Connection conn = getCh().getConnection();
	conn.setAutoCommit(false);
	final MDTableHandler mdTableHandler = new MDTableHandler(getCh(),
		idxTableName, !getIndexingInfo().isJchemTable());
	// Separating the MD name and the definition:
	final int colPos = mdManagementData.indexOf(':');
	// Only the first colon splits: "a:b:c" gives name "a" and locator "b:c". Without a colon,
	// colPos is -1 and substring throws StringIndexOutOfBoundsException.
	final String mdName = mdManagementData.substring(0, colPos);
	final String definitionLocator = mdManagementData.substring(colPos + 1);
	final MdParams[] parr = MdParams.extractInstanceArray(getCh()
		.getConnection(), definitionLocator, false);
	for (int i = 0; i < parr.length; i++) {
	    mdTableHandler.setMDConfig(mdName, parr[i].getName(), parr[i]
		    .getSettings());
	}
	conn.commit();
    }

    /**
     * Delete a config entry from an MD table as specified by indexingInfo.
     * 
     * @throws Exception
     */
    public void delMdConf(final String mdManagementData) throws Exception {
	final String idxTableName = getIndexingInfo().getIndexTableQName();
	final Connection conn = getCh().getConnection();
	conn.setAutoCommit(false);
	final MDTableHandler mdTableHandler = new MDTableHandler(getCh(),
		idxTableName, !getIndexingInfo().isJchemTable());
	// Separating the MD name and the config name:
 	final int colPos = mdManagementData.indexOf(':');
	// Same split rule as addMdConf: "md1:cfg1" gives md1 and cfg1, and a missing colon makes
	// substring throw.
	final String mdName = mdManagementData.substring(0, colPos);
 	final String configName = mdManagementData.substring(colPos+1);
 	mdTableHandler.deleteMDConfig(mdName, configName);
	conn.commit();
    }

    /**
     * Clean-up method in the case of an error during MDTable creation: a
     * best-effort method for removing already created MDTables for the given
     * MD parameters.
     * 
     * @param parr
     *            Description of the MDTables to delete.
     * @param mdTableHandler
     *            Hook for MDTable creation-related operations.
     */
    private static void removeMdTables(final MdParams[] parr, final MDTableHandler mdTableHandler) {
	if (logger.isLoggable(Level.FINE)) {
	    logger.fine("Trying to remove MDTables after error in generating descriptors...");
	}
	// Each name is tried on its own so that one failure does not stop removal of the rest.
	// Throwable is caught here, and the caller then rethrows the original error.
	for (MdParams mdParam : parr) {
	    final String mdName = mdParam.getName();
	    try {
		// Trying to remove the current name:
		mdTableHandler.deleteMDTable(mdName);
	    } catch (final Throwable e) {
		if (logger.isLoggable(Level.SEVERE)) {
		    // Only the message is logged, not the stack trace.
		    logger.log(Level.SEVERE, "Error while trying to remove table for " + mdName + ": " + e.getMessage());
		}
	    }
	}
    }

    @Override
    public String getOpName() {
	return composite.getOpName();
    }

    @Override
    public void execute() throws Exception {
	try {
	    // Lets execute work even when getTotalWork was never called. It also avoids appending the
	    // operations a second time.
	    if (composite.size() == 0) {
		getTotalWork();
	    }
	    executeSynch();
	} finally {
	    // dispose runs whether or not execution succeeded.
	    dispose();
	}
    }

    @Override
    public int getSofar() {
	return composite.getSofar();
    }

    @Override
    public long getProgressRefreshPeriod() {
	return composite.getProgressRefreshPeriod();
    }

    @Override
    protected void executePayLoad() throws Exception {
	composite.execute();
    }
}
