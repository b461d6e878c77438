/*
 * Runs one reaction over sets of reactants and passes every product list to a consumer, which
 * either streams results into a shared blocking queue or inserts them into a table. The
 * constructor drops null inputs and takes cached reaction data. It then builds a
 * ReactantSetProducer from literal or SELECT reactant inputs and creates one processor, or a
 * configured number of them when any reactant comes from SQL. start() submits a manager that runs
 * each processor as a task, waits for them, stops the rest on the first failure, cleans up and
 * finally puts POISON on the queue. The volatile cancel flag is shared by the processors, the
 * manager and stop().
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.common.util.CxOptions;
import beldetia.formats.MolExporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.reactor.CachedReactData;
import beldetia.jchem.cartridge.interop.reactor.InteropReactOption;
import beldetia.jchem.cartridge.interop.reactor.InteropReactor;
import beldetia.jchem.cartridge.interop.reactor.InteropReactorConsts;
import beldetia.jchem.cartridge.interop.reactor.ReactDataCache;
import beldetia.jchem.cartridge.interop.reactor.Reactant;
import beldetia.jchem.cartridge.interop.reactor.ReactantProducer;
import beldetia.jchem.cartridge.interop.reactor.SimpleReactantProducer;
import beldetia.jchem.cartridge.interop.reactor.SynthCodeInfo;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.reaction.ReactionException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Also acts as the standardizer factory handed to ReactDataCache.popReactData, so a "sql:"
 * standardizer option can be resolved through this reactor's session.
 */
public class JCartReactor implements InteropReactorConsts,
                                     ReactDataCache.StandardizerFactory {

    private static final Logger logger = Logger.getLogger(JCartReactor.class.getName());

    /**
     * Marker that reapTasks puts last on the output queue once processing has ended, also after a
     * failure.
     */
    public static final String POISON = "POISON";

    /////////////////////////////////////////////////////////////
    
    private final String[] reactantIds;
    /**
     * Session used to open connections for SQL standardizer configs, SQL reactant producers and
     * the table product inserters.
     */
    private final SessionInfo userInfo;

    private ReactantSetProducer reactantSetProducer;

    /**
     * Holds one processor unless a reactant producer is SQL based; see createProcessors.
     */
    private ReactProcessor[] processors;
    /**
     * Volatile because processor threads read it while stop() and the manager's reapTasks write
     * it.
     */
    private volatile boolean cancel = false;

    /**
     * Shared by the streaming consumer and the manager, which adds failure throwables and the
     * final POISON to it.
     */
    private final LinkedBlockingQueue<Object> outputQueue;

    /////////////////////////////////////////////////////////////

    public JCartReactor(
            InputData reaction,
            InputData[] reactantArray,
            CxOptions options,
            boolean separateOutMols,
            SessionInfo userInfo,
            LinkedBlockingQueue<Object> lbq,
            boolean oldJcReact) throws Exception {
        // Null or SQL-null reactant inputs are dropped, so a reactant's index in this list can be
        // lower than its position in the array.
        List rtantListFromParams = new ArrayList();
        for (int i=0; i<reactantArray.length; i++) {
            InputData reactant = reactantArray[i];
            if ((reactant != null) && (!(reactant.isNull()))) {
                rtantListFromParams.add(reactant);
            }
        }

        // Assigned before popReactData, which receives this object as its standardizer factory, so
        // a createStandardizer callback can already use the session.
        this.userInfo = userInfo;
        // This reactor now owns the popped data: createProcessors either hands it to the single
        // processor or pushes it back to the cache.
        CachedReactData rData = ReactDataCache.getInstance().popReactData(reaction, options, this);
        defuseReactantsMaybe(rtantListFromParams, rData, oldJcReact);

        String reactantIdList = InteropReactOption.REACTANT_IDS.getStringValue(options);
        // The comma-separated id list is parsed once and passed to reactCore for every reactant
        // set.
        this.reactantIds = StringAndIntAndFormatterUtils.parseStringList(reactantIdList, ",");
        this.outputQueue = lbq;

        // Must run before createProcessors, which picks the thread count from hasSqlProducer.
        initReactantSetProducer(rData, options, rtantListFromParams);
        createProcessors(reaction, rData, options, separateOutMols, lbq, oldJcReact);
    }

    /////////////////////////////////////////////////////////////

    public Standardizer createStandardizer(
            InteropReactOption standardizerOption,
            CxOptions options)
            throws Exception {
        String stdrString = standardizerOption.getStringValue(options);
        // No standardizer option means no standardizer.
        if (null == stdrString) {
            return null;
        }

        final String sqlCfg = "sql:";
        // The prefix check ignores case, but the query after it keeps its case; for example
        // "SQL:select cfg from t" runs "select cfg from t" and uses the first column of its first
        // row as config.
        if (stdrString.toLowerCase().startsWith(sqlCfg)) {
            return new Standardizer(resolveSqlConfig(userInfo, stdrString.substring(sqlCfg.length())));
        }

        // Any other value is handled by the cache's default factory.
        return new ReactDataCache.DefaultStandardizerFactory().createStandardizer(standardizerOption, options);
    }

    /////////////////////////////////////////////////////////////

    protected String resolveSqlConfig(SessionInfo userInfo,
            String sql)
            throws Exception {

        String config = null;
        Connection conn = JccConnectionManager.getInstance().getConnection(userInfo,
                ModuleInfo.create(JCartReactor.class, "resolveSqlConfig"));
        // Try-with-resources closes the result set and statement before the finally block releases
        // the connection.
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            // An empty result raises IllegalArgumentException naming the query; it is not treated
            // as "no standardizer".
            if (!(rs.next())) {
                throw new IllegalArgumentException(
                        sql + " for " + InteropReactOption.STANDARDIZER.getName() + ":config: returned no result");
            }

            // Only column 1 of the first row is read; further rows are ignored.
            config = DatabaseTools.readString(rs, 1);
        }finally {
            // The connection is released on success and on failure alike.
            JccConnectionManager.getInstance().closeFix(conn);
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Connection closed");
            }
        }
        return config;
    }        

    /////////////////////////////////////////////////////////////

    /**
     * FIXME ugly hack 
     */
    private void defuseReactantsMaybe(List rtantListFromParams,
            CachedReactData rData, boolean oldJcReact) {
        // Only for old-style calls whose reaction method is not fuse-reactants: the first reactant
        // string is split on dots into separate reactants and all other inputs are dropped. For
        // example, "CCO.CC(=O)O" becomes the two reactants "CCO" and "CC(=O)O". The list must not
        // be empty here, or get(0) throws.
        if (oldJcReact && (rData.getMethod() != METHOD_FUSEREACTANTS)) {
            String reactants = ((InputData) rtantListFromParams.get(0)).getAsString();
            rtantListFromParams.clear();
            StringTokenizer st = new StringTokenizer(reactants, ".");
            while (st.hasMoreTokens()) {
                rtantListFromParams.add(new InputData(st.nextToken()));
            }
        }
    }

    /////////////////////////////////////////////////////////////

    private void initReactantSetProducer(CachedReactData rData,
            CxOptions options,
            List rtantParamList) throws Exception {
        // Combinatorial matching is the default; only the value "seq", in any case, selects
        // sequential matching.
        int matchingMethod = ReactantSetProducer.MATCHING_COMBINATORIAL;
        String matchingMethodString = InteropReactOption.REACTANT_MATCHING.getStringValue(options);
        if ("seq".equalsIgnoreCase(matchingMethodString)) {
            matchingMethod = ReactantSetProducer.MATCHING_SEQUENTIAL;
        }

        reactantSetProducer = new ReactantSetProducer(matchingMethod, rData.isIgnoreErrors());

        // Producers are added in list order, so that order decides the reactant order in each
        // produced set.
        for (int ix=0; ix<rtantParamList.size(); ix++) {
            InputData reactant = (InputData) rtantParamList.get(ix);
            addReactantProducer(rData, ix, reactant);
        }
    }

    /////////////////////////////////////////////////////////////

    private void addReactantProducer(CachedReactData rData,
            int indexInReaction,
            InputData reactant)
            throws Exception {
        // Case-insensitive test for "SELECT" followed by a space; any other input, including a
        // query that starts with whitespace, is treated as a literal reactant.
        if (reactant.getAsString().toUpperCase().startsWith("SELECT ")) {
            addSqlReactantProducer(rData, indexInReaction, reactant.getAsString());
        } else {
            reactantSetProducer.addProducer(new SimpleReactantProducer(reactant));
        }
    }

    /////////////////////////////////////////////////////////////

    private void addSqlReactantProducer(CachedReactData rData,
            int indexInReaction,
            String reactantString) throws Exception {
        // On success the connection stays open, held by the new producer. Only on failure is it
        // closed here, and the error is logged and rethrown as a RuntimeException.
        Connection conn = JccConnectionManager.getInstance().
                getConnection(userInfo, ModuleInfo.create(JCartReactor.class, "addSqlReactantProducer"));
        try {
            ReactantProducer rp = new SqlReactantProducer(conn, reactantString);
            reactantSetProducer.addProducer(rp);
        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }
            JccConnectionManager.getInstance().closeFix(conn);
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("Connection closed");
            }
            throw new RuntimeException(tbl);
        }
    }

    /////////////////////////////////////////////////////////////

    private void createProcessors(
            InputData reaction,
            CachedReactData rData,
            CxOptions options,
            boolean separateOutMols,
            LinkedBlockingQueue<?> outputDevice,
            boolean oldJcReact) throws Exception {

        // Without a SQL producer there is one processor; otherwise the count comes from JccConfig,
        // and a configured zero leaves no processors, so only POISON reaches the queue.
        int threadCount = 1;
        if (reactantSetProducer.hasSqlProducer()) {
            threadCount = JccConfig.getInstance().getJcReactThreadsPerCall();
        }

        processors = new ReactProcessor[threadCount];
        // The single processor reuses the already popped rData. Each of several processors pops
        // its own data from the reaction, so the original rData is no longer needed and goes back
        // to the cache.
        if (threadCount == 1) {
            // keep reaction compiled and pass it to the first processor
            createProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);
        } else {
            for (int ix=0; ix<processors.length; ix++) {
                // create own reaction to avoid synchronization
                createProcessor(ix, reaction, options, separateOutMols, outputDevice, oldJcReact);
            }
            ReactDataCache.getInstance().pushReactData(rData);
        }
    }

    /////////////////////////////////////////////////////////////

    private void createProcessor(
            CachedReactData rData,
            CxOptions options,
            boolean separateOutMols,
            LinkedBlockingQueue<?> outputDevice,
            boolean oldJcReact)
            throws Exception {
        // The processor takes ownership of rData and returns it to the cache in its cleanup.
        processors[0] = new ReactProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);
    }

    /////////////////////////////////////////////////////////////

    private void createProcessor(
            int idx,
            InputData reaction,
            CxOptions options,
            boolean separateOutMols,
            LinkedBlockingQueue<?> outputDevice,
            boolean oldJcReact)
            throws Exception {
        // The processor pops its own cached data from the reaction input, so no compiled reaction
        // is shared between threads.
        processors[idx] = new ReactProcessor(reaction, options, separateOutMols, outputDevice, oldJcReact);
    }

    /////////////////////////////////////////////////////////////

    public void start() throws Exception {
        // Returns at once; the manager runs on the WorkUnitManager, which also executes the
        // processor tasks.
        WorkUnitManager.getInstance().submit(new ReactProcessorManager());
    }

    /////////////////////////////////////////////////////////////

    public void stop() throws Exception {
        // The flag is set first so processors stop at their next reactant set; cleanup then waits
        // for each running processor.
        cancel = true;
        cleanup();
    }

    /////////////////////////////////////////////////////////////

    private void cleanup() throws Exception {
        try {
            // Reactant producers are cleaned up in the finally block, so this happens even if a
            // processor's cleanup throws.
            for (int i=0; (processors != null) && (i<processors.length); i++) {
                ReactProcessor p = processors[i];
                p.cleanup();
            }
        } finally {
            if (reactantSetProducer != null) {
                reactantSetProducer.cleanup();
            }
        }
    }

    /////////////////////////////////////////////////////////////

    private class ReactProcessor implements Callable<Object> {

        private CachedReactData rData;
        /**
         * True in both constructors, so each processor returns its rData to the cache during
         * cleanup.
         */
        private boolean cleanupRData;

        private ProductConsumer productConsumer;

        /**
         * True while call() runs; cleanup() waits on the monitor while it is set.
         */
        private volatile boolean running;


        // one time reaction in-place reaction 

        ReactProcessor(
                InputData reaction,
                CxOptions options,
                boolean separateOutMols,
                LinkedBlockingQueue<?> outputDevice,
                boolean oldJcReact) throws Exception {
            // Each thread gets its own data from the cache and returns it in cleanup.
            this.rData = ReactDataCache.getInstance().
                    popReactData(reaction, options, JCartReactor.this);
            this.cleanupRData = true;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        /**
         * reuse rData only. The insertion will be performed at this thread
         */
        ReactProcessor(
                CachedReactData rData,
                CxOptions options,
                boolean separateOutMols,
                LinkedBlockingQueue<?> outputDevice,
                boolean oldJcReact) throws Exception {
            this.rData = rData;
            this.cleanupRData = true;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        /////////////////////////////////////////////////////////////

        private void initProductsConsumer(
                CxOptions options,
                boolean separateOutMols,
                LinkedBlockingQueue<?> outputDevice,
                boolean oldJcReact)
                throws Exception {

            String productTableName = InteropReactOption.PRODUCT_TABLE.getStringValue(options);
            String jcpTableName = InteropReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);
            String outFormat = InteropReactOption.OUTFORMAT.getStringValue(options);
            boolean dotSeparatedSmilesProducts = false;
            // With no output format, SMILES is used, and an old-style call also asks for
            // dot-separated SMILES products.
            if (outFormat == null) {
                outFormat = "smiles";
                if (oldJcReact) {
                    dotSeparatedSmilesProducts = true;
                }
            }

            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            // No product table means streaming to the queue; a product table plus a JChem product
            // table name selects JChemTableProductInserter; a product table alone selects
            // PlainTableProductInserter.
            if (productTableName == null) {
                productConsumer = new StreamingConsumer(outputQueue,
                        synthCodeInfo,
                        separateOutMols,
                        outFormat,
                        dotSeparatedSmilesProducts);
            } else {
                if (jcpTableName != null) {
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                    productConsumer = new JChemTableProductInserter(JCartReactor.this.userInfo,
                            productTableName,
                            outFormat,
                            jcpTableName,
                            productIdCol,
                            synthCodeInfo);
                } else {
                    String productCol = InteropReactOption.PRODUCT_COLNAME.getStringValue(options);
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                    productConsumer = new PlainTableProductInserter(JCartReactor.this.userInfo,
                            productTableName,
                            outFormat,
                            productCol,
                            productIdCol,
                            synthCodeInfo);
                }
            }
        }

        /////////////////////////////////////////////////////////////

        public Object call() throws Exception {
            try {
                running = true;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call starting...");
                }
                run0();
                return null;
            } catch (Throwable tbl) {
                // Any throwable is wrapped in an Exception, so the future's ExecutionException
                // carries this wrapper as its cause.
                throw new Exception(tbl);
            } finally {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call ending...");
                }
                // running is cleared before cleanup, so this thread's cleanup does the work and
                // its notifyAll wakes a stop() that is waiting in cleanup.
                running = false;
                cleanup();
            }
        }

        /////////////////////////////////////////////////////////////

        public void run0() throws Exception {
            // One InteropReactor per call; rData belongs to this processor alone.
            InteropReactor interopReactor = new InteropReactor();
            Reactant[] reactants = reactantSetProducer.nextSet();
            // Stops when the producer returns null, cancel is set or the thread is interrupted.
            while (reactants != null &&
                    !cancel &&
                    !Thread.currentThread().isInterrupted()) {
                try {
                    String debugString = null;
                    // The debug text, with reactants exported as cxsmarts and joined by ";", is
                    // built only when FINEST logging is on.
                    if (logger.isLoggable(Level.FINEST)) {
                        StringBuilder sbReactants = new StringBuilder();
                        for (int i=0; i<reactants.length; i++) {
                            Reactant reactant = reactants[i];
                            if (i > 0) {
                                sbReactants.append(";");
                            }
                            sbReactants.append(
                                    MolExporter.exportToFormat(reactant.getMolecule(), "cxsmarts"));
                        }

                        debugString = "reaction=" + rData.getReaction() + ", reactants=" + sbReactants;
                        logger.finest("About to process: " + debugString);
                    }

                    Molecule[] products = interopReactor.reactCore(rData, reactants, reactantIds);
                    // Products are consumed in this thread right after they are made, whether
                    // streamed or inserted.
                    productConsumer.consume(products);

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(debugString + " successfully consumed");
                    }
                } catch (ReactionException reactionException) {
                    // A failed reaction is skipped when errors are ignored; otherwise it ends this
                    // task. Exceptions of other types always end it.
                    if (!rData.isIgnoreErrors()) {
                        throw reactionException;
                    }
                }

                reactants = reactantSetProducer.nextSet();
            }
        }

        /////////////////////////////////////////////////////////////

        private synchronized void cleanup() throws Exception {
            if (running) {
                // wait() releases the monitor until the running call's own cleanup calls
                // notifyAll; the waiter then returns without cleaning up itself.
                wait();
            } else {
                // A consumer cleanup failure is logged and kept, but rData is still returned to
                // the cache before the failure is rethrown.
                Exception error = null;
                try {
                    if (productConsumer != null) {
                        try {
                            productConsumer.cleanup();
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "error", e);
                            }
                            error = e;
                        }
                    }
                    if (cleanupRData && rData != null) {
                        ReactDataCache.getInstance().pushReactData(rData);
                        // Cleared so a second cleanup, for example one from the manager after
                        // call() has finished, does not push the same data twice.
                        rData = null;
                    }
                } finally {
                    // notifyAll runs in finally so waiting threads wake even when cleanup fails.
                    notifyAll();
                    if (error != null) {
                        throw error;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////

    /**
     * manages the iteration
     * - queues as many tasks as processors
     * - waits for the tasks to report ending. 
     */
    private class ReactProcessorManager implements Runnable{

        /**
         * Created in startTasks; processorFutures holds one future for each processor that was
         * submitted successfully.
         */
        private ExecutorCompletionService<Object> ecs;
        private final ArrayList<Future<Object>> processorFutures = new ArrayList<>();

        public void run() {
            try {
                try {
                    startTasks();
                } finally {
                    // Runs in finally so cleanup and POISON still happen when submission fails.
                    reapTasks();
                }
            } catch (Throwable throwable) {
                // Errors are only logged, since this runs on a pool thread and no caller receives
                // them.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", throwable);
                }
            }
        }

        private void startTasks() throws Exception {
            WorkUnitManager workUnitManager = WorkUnitManager.getInstance();
            ecs = new ExecutorCompletionService<>(workUnitManager);
            for (int i=0; i<processors.length; i++) {
                ReactProcessor proc = processors[i];
                try {
                    // A failed submission is logged and that processor is skipped; it is then not
                    // counted by reapTasks.
                    processorFutures.add(ecs.submit(proc));
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                }
            }
        }

        /////////////////////////////////////////////////////////////

        private void reapTasks() throws Exception {
            Future<Object> f = null;
            Throwable error = null;
            int taskCount = processorFutures.size();
            // Futures are taken in completion order; the loop ends early once cancel is set,
            // either by stop() or by a failure.
            while (taskCount > 0 && !cancel) {
                try {
                    f = ecs.take();
                    f.get();
                } catch (Throwable throwable) {
                    // Setting cancel makes the other processors stop at their next set. The
                    // throwable is also put on the output queue so the streaming side receives it
                    // before POISON, and only the first one is kept to rethrow.
                    cancel = true;
                    if (error == null) {
                        error = throwable;
                    }

                    putForced(throwable);
                }
                --taskCount;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Reactor processor reaped. Left " + taskCount + " more processor(s)");
                }
            }

            try {
                try {
                    for (Iterator<Future<Object>> iterator = processorFutures.iterator(); iterator.hasNext();) {
                        f = iterator.next();
                        // cancel(false) does not interrupt running tasks; they end through the
                        // cancel flag and are waited for in cleanup.
                        f.cancel(false);
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No more reactor processor left.");
                    }
                } finally {
                    // Waits for every still-running processor, then cleans up the reactant
                    // producers.
                    cleanup();
                }

            } finally {
                try {
                    // POISON is put after all cleanup; the first error is then rethrown, wrapped
                    // in a RuntimeException if it is not an Exception, and logged by run().
                    putForced(POISON);
                } finally {
                    if (error != null) {
                        if (error instanceof Exception) {
                            throw (Exception) error;
                        } else {
                            throw new RuntimeException(error);
                        }
                    }
                }
            }
        }

        /////////////////////////////////////////////////////////////

        private void putForced(Object obj) {
            // Retries put until it succeeds even when interrupted, so neither an error nor POISON
            // is lost, then restores the interrupt flag for the caller.
            boolean interrupted = false;
            boolean done = false;
            while (!done) {
                try {
                    JCartReactor.this.outputQueue.put(obj);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("lbq poisoned.");
                    }
                    done = true;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
