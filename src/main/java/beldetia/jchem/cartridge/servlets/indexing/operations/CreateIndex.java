/*
 * Creates a chemical structure index for a table as an asynchronous, time-watched task.
 * executePayLoad runs fixed steps in order: setUpSupportingTables creates the property table if it
 * is missing, the index table, the update log table and sequence, and the optional error table,
 * then stores the creation options and commits. buildIndex then runs concurrent indexers that
 * either write rows themselves or feed entries into a queue drained by IndexDataQueueProcessor.
 * Afterwards a cd_id sequence is created, the cd hash index is added and the connection is
 * committed. The shared cdIdCounter hands out cd_id values to every indexer and also drives
 * progress reporting.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexDataInserter;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexDataProducer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ExtFpColumnIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataConsumer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataInserter;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntry;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.SimpleIndexDataProducer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.SimpleIndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DbJccSupport;
import beldetia.jchem.db.StructureTableOptionsCartridge;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a new structure index for a specified table.
 */
public class CreateIndex extends AbstractAsyncIndexing implements Task {


  final static Logger logger = Logger.getLogger(CreateIndex.class.getName());

  public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  
  /** counter for records (index_id) **/
  private final AtomicInteger cdIdCounter = new AtomicInteger();

  /** whether index is built so far, created index table info is in metadata table */
  private boolean beforeRecreation = true;

  /**
   * Supplies this operation's id and is disposed together with it.
   */
  private final TimeWatchedTask task;


  /**
   * Wraps this operation in a TimeWatchedTask built from the session info and user-assigned id of
   * the indexing info; getId delegates to it.
   */
  public CreateIndex(IndexingInfo ii) throws IOException {
    super(ii);
    this.task = new TimeWatchedTask(this, ii.getSessionInfo(), ii.getUserAssignedId(), 0);
  }

  @Override
  public String getDescription() throws Exception {
    return getIndexingInfo().toString();
  }

  /**
   * The task is disposed in the finally block, so it is released even when the superclass disposal
   * throws.
   */
  @Override
  public void dispose() throws Exception {
    try {
      super.dispose();
    } finally {
      task.dispose();
    }
  }

  @Override
  public long getId() {
    return task.getId();
  }

  @Override
  public Resource getResource() {
    return this;
  }


  /**
   * The order matters: setUpSupportingTables stores the index table name on the indexing info, and
   * recreateSequence and indexSupportingTables both read that name. The final commit is needed
   * because auto-commit was switched off during setup.
   */
  @Override
  protected void executePayLoad() throws Exception {
    setUpSupportingTables(getDbSession(), getCh());
    buildIndex(getCh());
    indexSupportingTables();
    getCh().getConnection().commit();
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Indexing completed, returning...");
    }
  }

  /**
   * Runs after the build, using the index table name set during setup and the tablespace from the
   * create info.
   */
  protected void indexSupportingTables() throws Exception {
    IndexingSqlFunctions.createCdHashIndex(getMetaData(), getIndexingInfo().getIndexTableQName(),
      getIndexCreateInfo().getTablespaceName());
  }

  /**
   * Assumes the indexing info given to the constructor is an IndexCreateInfo; any other type fails
   * here with a ClassCastException.
   */
  private IndexCreateInfo getIndexCreateInfo() {
    return (IndexCreateInfo)getIndexingInfo();
  }

  /**
   * The property table must exist before cache ids are registered and metadata is stored. The
   * update log needs the index table name from the options. The error table name must be set on
   * the options before storeMetaData so that it is persisted with them. Returns the index table
   * name.
   */
  private String setUpSupportingTables(final DbSession dbSession,
          final ConnectionHandler ch) throws Exception {
	Connection conn = ch.getConnection();
	// Auto-commit is turned off so the metadata writes below take effect together at the explicit
	// commit.
	conn.setAutoCommit(false);
    if (!getMetaData().tableExists(getIndexingInfo().getJcpropTableName())) {
      DatabaseProperties.createPropertyTable(ch);
    }
    final CacheIdManagement cim = new CacheIdManagement();
    cim.registerCacheIdsForJcb(ch, dbSession.getJccOwner(),
      getIndexingInfo().getJcpropTableName());
    final StructureTableOptionsCartridge options=createInitIndexTable(dbSession);
     // Requires options
    setUpUpdateLog(getIndexCreateInfo(),options.getName());
    options.setErrorTableName(createIndexErrorTableMaybe(ch.getConnection()));
    storeMetaData(dbSession, options.getName(), options);
    conn.commit();
    getIndexingInfo().setIndexTableQName(options.getName());
    // Runs after the commit and after the table name is stored, because MdIndexing receives the
    // same indexing info.
    createMarkushDescriptorTableMaybe(dbSession);
    // When distributed mode is enabled, cached distributed nodes for this table's distributed
    // table info are dropped.
    if (AdminProperties.isDistributedEnabled()) {
      DistributedNodeCache.INSTANCE.deleteDistributedNodes(
        getIndexingInfo().getDistributedTableInfo());
    }
    return options.getName();
  }

  private void createMarkushDescriptorTableMaybe(DbSession dbSession) throws Exception {
    // table type 3: Markush structures
    if (getIndexingInfo().getTableType() == 3) {
      MdManagementInfo[] mdInfo = new MdManagementInfo[] { new MdManagementInfo("createDefaultMdTable","MSCR") };
      new MdIndexing(getIndexingInfo(),mdInfo).execute();
    }
  }

  /**
   * Builds and executes the CREATE TABLE statement and returns options holding the same
   * fingerprint settings. fp_props holds the fingerprint length in bits, the bits per pattern and
   * the pattern length; -1 in either of the last two keeps the table type default. Example: {512,
   * -1, 7} gives 16 int columns, the default bits per pattern and a pattern length of 7.
   */
  private StructureTableOptionsCartridge createInitIndexTable(DbSession dbSession) throws Exception {
    final IndexCreateInfo indexCreateInfo = getIndexCreateInfo();
    final String idxSchema = getIndexingInfo().getIndexSchemaName();
    final String idxName = getIndexingInfo().getIndexName();
    final String idxPartition = getIndexingInfo().getIndexPartition();
    final String idxTblQName = generateIdxTableQName(dbSession, idxSchema, idxName, idxPartition);
    final int tableType = getIndexingInfo().getTableType();
    final int[] fp_props = indexCreateInfo.getFpProperties();
    // The defaults are arrays indexed by table type, so tableType must be a valid index into each
    // of them.
    int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
    int path_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
    int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
    if (fp_props!=null) {
      // Integer division: 512 bits gives 16 columns, while 500 bits gives 15 and the remainder is
      // dropped.
      fp_size = fp_props[0]/32;
      if (fp_props[1]!=-1) {
        fp_bit = fp_props[1];
      }
      if (fp_props[2]!=-1) {
        path_length = fp_props[2];
      }
    }
    final List<String> structFpConfigList = createStructFpConfigList(dbSession,
            indexCreateInfo.getStructFpConfig());
    // Each structural key column holds 32 keys, rounded up: 40 structures need 2 columns and an
    // empty list needs 0. With 16 fingerprint ints this gives columns cd_fp1 to cd_fp18.
    final int structFpColCount = (int)Math.ceil(structFpConfigList.size()/32.0);
    final StrucFPConfig strucFpConfig=new StrucFPConfig();
    strucFpConfig.setMolStrings(structFpConfigList, true);
    final int totalFpColCount = fp_size + structFpColCount;
    // Master properties link the index to its property table and to its generated table name.
    final String idxQName = getMetaData().getIdxQName(idxSchema, idxName, idxPartition);
    getMetaData().setMasterProperty(idxSchema, idxQName+".JChemProperties",
      getIndexingInfo().getJcpropTableName());
    getMetaData().setMasterProperty(idxSchema, idxQName+".idxTable", idxTblQName);
    final StringBuilder stmt_buf = new StringBuilder();
    // The table has cd_id and rid, then the miscellaneous columns for the table type, then the
    // fingerprint columns, then the chemical term columns, and finally a composite primary key on
    // (cd_id, rid).
    stmt_buf.append("CREATE TABLE ").append(idxTblQName).append("(cd_id NUMBER(10,0) NOT NULL UNIQUE,");
    stmt_buf.append("rid ROWID NOT NULL UNIQUE,");
    final StringBuilder lobStorageExtension = new StringBuilder();
    final ColumnDescriptor[] colDefs=IndexTableStruct.getMiscColumnDefs(tableType, getIndexingInfo().getStructureColumnType(),
            getIndexingInfo().isJchemTable());
    for (int i=0; i<colDefs.length; i++) {
      final ColumnDescriptor columnDescriptor = colDefs[i];
      stmt_buf.append(columnDescriptor.toString()).append(",");
      // LOB storage clauses are collected here and appended after the closing parenthesis, after
      // any tablespace and storage clauses.
      final String columnStorageExtension = columnDescriptor.getColumnStorageExtension();
      if (columnStorageExtension!=null) {
        lobStorageExtension.append(columnStorageExtension);
      }
    }
    //create the column for fingerprint.
    for (int i=0; i<totalFpColCount; i++) {
      // Only the fingerprint columns after the first get a separator, because every miscellaneous
      // column above already ends with a comma.
      if (i>0) {
        stmt_buf.append(",");
      }
      stmt_buf.append("cd_fp"+(i+1)+" NUMBER(10,0) NOT NULL");
    }
    final CtColDefList ctColDefList = new CtColDefList();
    // Columns flagged with true are added first, then those with false, and the columns follow the
    // order in which they were added.
    ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCtsWcn(), true);
    ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCts(), false);
    final CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();
    for (int i=0; i<ctColDefArray.length; i++) {
      final CtColDefList.CtColDef ctColDef = ctColDefArray[i];
      stmt_buf.append(", ").append(ctColDef.getColName()).
              append(" ").append(ctColDef.getColType());
    }
    stmt_buf.append(", CONSTRAINT ");
    // The constraint name is the base object name of the table, as returned by
    // oracleObjectBaseName, followed by _jcp.
    stmt_buf.append(JCartBasicSqlFunctions.oracleObjectBaseName(idxTblQName));
    stmt_buf.append("_jcp PRIMARY KEY ( cd_id, rid )");
    stmt_buf.append(")");
    // The tablespace and storage clauses are added only when the create info supplies them.
    if (indexCreateInfo.getTablespaceName() != null) {
      stmt_buf.append(" TABLESPACE ").append(indexCreateInfo.getTablespaceName());
    }
    if (indexCreateInfo.getStorageClose() != null) {
      stmt_buf.append(" STORAGE (").append(indexCreateInfo.getStorageClose()+")");
    }
    stmt_buf.append(lobStorageExtension);
    getMetaData().execDDLStatement(stmt_buf.toString());
    // These options are later written to the property table by storeMetaData, and they drive how
    // entries are computed.
    final StructureTableOptionsCartridge options = new StructureTableOptionsCartridge(idxTblQName,tableType);
    options.setStandardizerConfig(indexCreateInfo.getStndzerConfig());
    options.setAbsoluteStereo(indexCreateInfo.isAbsoluteStereo());
    options.setTautomerDuplicateChecking(indexCreateInfo.isDuplicateSearchTautomer());
    options.setDuplicateFiltering(getIndexingInfo().isDuplicateFiltering());
    options.setChemTermColsConfig(ctColDefList.toMap());
    options.setStructuralKeyConfig(strucFpConfig);
    options.setFpNumberOfBonds(path_length);
    options.setFpNumberOfOnes(fp_bit);
    options.setFpNumberOfInts(fp_size);
    options.setStructureColumnType(getIndexingInfo().getStructureColumnType());
    options.setDuplicateExclusive(getIndexingInfo().isDuplicateFilteringExclusive());
    options.setHaltOnBadFormat(fixErrorHandlingMode());
    options.setIdxSubType(getIndexingInfo().getIndexSubType());
    // The tautomer equality mode is set only when one is supplied; otherwise the options keep
    // their own default.
    if (getIndexingInfo().getTautomerEqualityMode()!=null) {
      options.setTautomerEqualityMode(
        TautomerEqualityMode.getType(getIndexingInfo().getTautomerEqualityMode()));
    }
    return options;
  }

  /**
   * Any non-null mode is passed through unchanged.
   */
  private String fixErrorHandlingMode() {
    final String errorHandlingMode = getIndexingInfo().getErrorHandlingMode();
    if (errorHandlingMode==null) {
      // continue indexing when error occurs by default
      return "y";
    }
    return errorHandlingMode;
  }

  /**
   * Builds a separate ConnectionHandler on the session's connection, bound to the property table.
   * It saves the creation properties, then resets the validity timestamp stored under the
   * upper-cased table name.
   */
  private void storeMetaData(final DbSession dbSession, final String idxTblQName,
          StructureTableOptionsCartridge options) throws SQLException {
    ConnectionHandler ch = new ConnectionHandler();
    ch.setPropertyTable(getIndexingInfo().getJcpropTableName());
    ch.setConnection(dbSession.getConnection());
    DbJccSupport.saveCreationProperties(ch, options);
    final DatabaseProperties dbProp = new DatabaseProperties(ch, true);
    TableInfo.resetTableValidityTimestamp(dbProp, idxTblQName.toUpperCase());
  }

  /**
   * The log table is created before its sequence.
   */
  private void setUpUpdateLog(IndexCreateInfo indexCreateInfo, String idxTblQName) throws Exception {
        createUpdateLogTable(idxTblQName, indexCreateInfo.getTablespaceName());
        IndexingSqlFunctions.createUpdateLogSequence(getMetaData(),idxTblQName);
  }

  /**
   * Example: schema SCOTT, index MOLIDX and partition P1 give SCOTT.MOLIDX_P1_JCX; with no
   * partition the result is SCOTT.MOLIDX_JCX.
   */
  private String generateIdxTableQName(final DbSession dbSession, final String idxSchema, final String idxName, final String idxPartition) throws Exception {
    String idxTblQName = idxSchema+"."+idxName;
    if (idxPartition!=null) {
      idxTblQName = idxTblQName+"_"+idxPartition;
    }
    idxTblQName = idxTblQName+"_JCX";
    return idxTblQName;
  }

  /**
   * The configuration is an SQL query run on the session, and each row yields one structure
   * string. A null or empty configuration returns an empty list and so adds no structural key
   * columns.
   */
  private List<String> createStructFpConfigList(DbSession dbSession, String structFpConfig) throws Exception {
      List<String> list = new ArrayList<String>();
      if (structFpConfig != null && !structFpConfig.isEmpty()) {
           try (PreparedStatement ps = dbSession.prepareStatement(structFpConfig)) {
                try (ResultSet rset = ps.executeQuery()) {
                    final ResultSetMetaData metaData = rset.getMetaData();
                    final StringBuilder errMsg = new StringBuilder("Bad structural fingerprint configuration statement: ");
                    // The column count is checked before any row is read, so a wrong shape fails
                    // even when the query returns no rows.
                    if (metaData.getColumnCount()!=1) {
                        errMsg.append(" must return exactly one column -- containing a structure");
                        throw new IllegalArgumentException(errMsg.toString());
                    }
                    while (rset.next()) {
                        final InputData inputData = JCartBasicSqlFunctions.readInputData(rset, 1);
                        // A single NULL row aborts the whole index creation.
                        if (inputData.isNull()) {
                            errMsg.append("structure should be of dataype char, varchar,varchar2, lob or long and should not be NULL");
                            throw new IllegalArgumentException(errMsg.toString());
                        }
                        list.add(inputData.getAsString());
                    }
                }
                return list;
            }
            
      }
      return list;
  }

  /**
   * The log table name comes from the index table name. Each log row has an id, an info text and a
   * cache id.
   */
  protected void createUpdateLogTable(String idxTableQName, String tablespaceName) throws Exception {
    String sql="CREATE TABLE "+IndexingSqlFunctions.generateUpdateLogTableName(idxTableQName)+
      " (update_id number(10) primary key, update_info varchar2(120), cache_id varchar2(32))";
    if (tablespaceName!=null) {
      sql=sql+" TABLESPACE "+tablespaceName;
    }
    getMetaData().execDDLStatement(sql);
  }

  /**
   * Returns the error table name, which the caller stores in the options.
   */
  protected String createIndexErrorTableMaybe(final Connection connection) throws Exception {
    return IndexErrorTableSupport.createIndexErrorTableMaybe(connection, getIndexingInfo(), false);
  }
  
  // **************************************************************************************
  // ******** building main index table
  // **************************************************************************************

  protected void buildIndex(ConnectionHandler ch) throws Exception {
    if (logger.isLoggable(Level.FINER)) {
      logger.finer("BEGIN");
    }
    JccConnectionManager.setSqlTrace(ch.getConnection(), true);
    try {
      buildIndexConcurrently(ch);
    } finally {
      JccConnectionManager.setSqlTrace(ch.getConnection(), false);
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.finer("END");
    }
  }

  /**
   * In distributed mode each indexing node adds one list entry per indexing thread it allows.
   * Example: node A allowing 3 and node B allowing 2 gives [A,A,A,B,B] and 5 threads. Otherwise
   * the thread count comes from the indexing info.
   */
  private void buildIndexConcurrently(ConnectionHandler ch) throws Exception {
    final IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(getIndexingInfo());
    final IndexingCacheLoader indexingCacheLoader = getIndexingCacheLoader();
    final IndexDataQueueProcessor rdqProcessor = new IndexDataQueueProcessor(getIndexingInfo(), cdIdCounter,
      indexingErrorHandler, indexingCacheLoader);
    final List<IndexingNode> threadNodeList;
    final int threadCount;
    final boolean distributed = AdminProperties.isDistributedWithRmi()
      && DistributedParameters.INSTANCE.isIndexingOnNodes();
    if (distributed) {
      threadNodeList = new ArrayList<>();
      for (IndexingNode searchNode : SearchCloud.getIndexingNodes()) {
        final int indexingThreadsPerCallOnNode = searchNode.getNodeAdmin().getIndexingThreadsPerCall();
        for (int i=0; i<indexingThreadsPerCallOnNode; i++) {
          threadNodeList.add(searchNode);
        }
      }
      threadCount = threadNodeList.size();
    } else {
      threadNodeList = null;
      threadCount = getIndexingInfo().getThreadCount();
    }
    // Chooses the indexer for each thread. Subtype 1 always uses ExtFpColumnIndexer with a direct
    // inserter. Distributed mode binds the indexer to a node. In every other case a
    // SimpleIndexDataProducer feeds the consumer.
    final ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(threadCount) {
      @Override
      protected StructureIndexer createStructIndexer() throws Exception {
        final StructureIndexer structHandler;
        // index sub type 1: extended fingerprint columns
        if (getIndexingInfo().getIndexSubType()==1) {
          structHandler = new ExtFpColumnIndexer(getIndexingInfo(),
            new IndexDataInserter(getIndexingInfo(), cdIdCounter, indexingErrorHandler, indexingCacheLoader),
            indexingErrorHandler);
        } else if (distributed) {
          final IndexingNode indexingNode;
          // Indexers can be created from several threads, so removal from the shared list is
          // synchronized; each call takes one node slot from the head.
          synchronized (threadNodeList) {
            indexingNode = threadNodeList.remove(0);
          }
          boolean distributedUseConnection = AdminProperties.isDistributedWithRmi()
            && DistributedParameters.INSTANCE.isIndexingUseConnection();
          // Any duplicate filtering option forces the producer path, so entries pass through the
          // local consumer instead of a node-side insert.
          if (getIndexingInfo().isDuplicateFiltering() || getIndexingInfo().isDuplicateSearchTautomer() ||
              getIndexingInfo().isDuplicateFilteringExclusive()) {
            distributedUseConnection = false;
          }
          if (distributedUseConnection) {
            structHandler = new DistributedIndexDataInserter(indexingNode,
              getIndexingInfo(), indexingErrorHandler, indexingCacheLoader, cdIdCounter);
          } else {
            structHandler = new DistributedIndexDataProducer(indexingNode, getIndexingInfo(),
              createIndexDataConsumer(rdqProcessor, indexingErrorHandler, indexingCacheLoader),
              indexingErrorHandler, indexingCacheLoader!=null);
          }
        } else {
          structHandler = new SimpleIndexDataProducer(getIndexingInfo(),
            createIndexDataConsumer(rdqProcessor, indexingErrorHandler, indexingCacheLoader), indexingErrorHandler);
        }
        if (logger.isLoggable(Level.FINER)) {
          logger.finer("Returning "+structHandler.getClass().getName());
        }
        return structHandler;
      }
    };
    // The queue processor is passed only when it actually has a queue; otherwise consumers insert
    // directly and null is passed.
    ciBuilder.build(ch, getSqlForStructures(), 
      rdqProcessor.getIndexDataQueue()==null ? null : rdqProcessor, getIndexingInfo());
    // The cache is flushed and deferred errors are checked after all threads finish. The sequence
    // is created last, so its start covers every cd_id handed out.
    if (indexingCacheLoader!=null) {
      indexingCacheLoader.flush();
    }
    indexingErrorHandler.checkDeferredErrors();
    recreateSequence();
  }

  /**
   * With no queue, an IndexDataInserter writes entries directly. Otherwise an adapter puts each
   * entry on the processor's shared queue. The adapter's close does nothing, because the queue
   * belongs to the processor.
   */
  protected IndexDataConsumer createIndexDataConsumer(final IndexDataQueueProcessor rdqProcessor,
          final IndexingErrorHandler indexingErrorHandler,
          final IndexingCacheLoader indexingCacheLoader) throws Exception {
    return rdqProcessor.getIndexDataQueue()==null ?
      new IndexDataInserter(
        getIndexingInfo(), cdIdCounter, indexingErrorHandler, indexingCacheLoader) :
      new IndexDataConsumer() {
        @Override
        public void consume(final IndexEntry indexData) throws Exception {
          rdqProcessor.getIndexDataQueue().put(indexData);
        }

        @Override
        public void close() throws SQLException {
        }

      };
  }
  
  
  /**
   * Switches getSofar to the post-sequence view, because incrementAndGet advances the counter once
   * more. Example: a counter of 1000 makes the sequence start at 1001, and getSofar still reports
   * 1001 - 1 = 1000.
   */
  protected void recreateSequence() throws Exception {
    beforeRecreation = false;
    // create sequence with start_with parameter dynamically set to counter's value
    // getCounter() returns the last used (not yet committed) index id but index_id
    // is an exclusive (highwater) boundary for the counter.
    // Hence the CREATE_SEQUENCE has to be parameterised with counter+1.
    final String createSequenceString = OracleColumnSettings.INSTANCE.createSequenceString(getIndexingInfo().getIndexTableQName()+"_SQ",
      String.valueOf(cdIdCounter.incrementAndGet()));
    getMetaData().execDDLStatement(createSequenceString);
  }


  /**
   * Total work is the index size supplied by the superclass.
   */
  @Override
  public int getTotalWork() throws Exception {
    return getIndexSize();
  }

  @Override
  public int getSofar() {
    // After recreateSequence the counter is one above the number of indexed entries, so 1 is
    // subtracted.
    if (beforeRecreation) {
      return getCounter();
    } else {
      return getCounter() - 1;
    }
  }

  @Override
  public String getOpName() {
    return "Creating index " + getIndexingInfo().getIndexName();
  }

  /**
   * Read by getSofar from any thread while the indexers update the atomic counter.
   */
  protected final int getCounter() {
    return cdIdCounter.get();
  }

  protected boolean isLoadCacheAvailable() {
    return getIndexCreateInfo().isLoadCache();
  }

  /**
   * Returns a loader only when the create info requests cache loading, choosing the distributed
   * variant when distributed mode is enabled. A null result makes buildIndexConcurrently skip the
   * flush and pass null to the indexers.
   */
  @Override
  protected IndexingCacheLoader getIndexingCacheLoader() throws Exception {
    if (isLoadCacheAvailable()) {
      if (AdminProperties.isDistributedEnabled()) {
        return new DistributedIndexingCacheLoader(getCh(), getIndexingInfo());
      } else {
        return new SimpleIndexingCacheLoader(getCh(), getIndexingInfo());
      }
    } else {
      return null;
    }
  }

}
