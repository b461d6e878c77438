/*
 * Computes chemical term column values for one structure at a time and writes them into the index
 * table row for a given cd_id. At construction, init reads the collection metadata, builds a
 * query-target standardizer and compiles one evaluator per requested column. The expressions, the
 * evaluators and the updater's column list all follow the order of ctColumns, so values[x] always
 * lands in column x. Each index call parses and standardizes the molecule and evaluates every
 * compiled expression against the single shared molContext. When a structure or an expression
 * fails, it falls back to the values of an empty Molecule.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.CTColumnsUpdater;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the calculated chemical term column values
 *
 */
public class ChemicalTermsIndexer implements StructureIndexer {

    private static final Logger logger = Logger.getLogger(ChemicalTermsIndexer.class.getName());

    protected IndexingInfo ii;
    private final IndexingErrorHandler indexingErrorHandler;

    /**
     * Holds the rowid from the latest index call, so that errors raised inside computeCtValues can
     * be reported against the current row.
     */
    private String rowid;

    private InputData structure;

    private final ConnectionHandler connectionHandler;

    private int colCount = 0;

    private QueryTargetStandardizer qtStandardizer;

    private List<String> ctColumns = null;

    private String[] expressions = null;

    /**
     * One context is reused for every row; setMolecule replaces its molecule before each
     * evaluation pass.
     */
    private final MolContext molContext = new MolContext();

    private ChemJEP<MolContext>[] evaluators;

    private CTColumnsUpdater updater;

    public ChemicalTermsIndexer(ConnectionHandler ch, IndexingInfo ii, List<String> ctColNamesToAdd, IndexingErrorHandler indexingErrorHandler) throws Exception {
        this.connectionHandler = ch;
        this.ii = ii;
        this.ctColumns = ctColNamesToAdd;
        this.indexingErrorHandler = indexingErrorHandler;
        init();
    }

    private void init() throws Exception {
        StructureCollectionMetaData metaData =
        		PersistenceObjectFactory.createStructureCollectionMetaData(
        				connectionHandler, true, ii.getIndexTableQName());
        
        qtStandardizer = new QueryTargetStandardizer.Builder()
        	.tableType(metaData.getCollectionType())
        	.targetStandardizer(UpdateHandlerMetaData.createStandardizer(metaData.getStandardizerConfig()))
        	.create(); 

        colCount = ctColumns.size();

        expressions = new String[colCount];

        evaluators = new ChemJEP[colCount];

        // For ctColumns ["A","B"], index 0 of expressions and evaluators belongs to A and index 1
        // to B. A column with no configured term aborts construction before the updater is built.
        for (int x = 0; x < colCount; x++) {
            expressions[x] = metaData.getChemTermForColumn(ctColumns.get(x));

            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for "+ctColumns.get(x));
            }

            // Each column gets its own Evaluator with the default configuration, compiled against
            // MolContext so that it can later be fed molContext.
            Evaluator evaluator = new Evaluator();
            final EvaluatorConfiguration evalConfig = ChemTermSupport.getDefaultEvaluatorConfiguration();
            evalConfig.configure(evaluator);
            evaluators[x] = evaluator.compile(expressions[x], MolContext.class);
        }

        // The updater receives the column names in ctColumns order, which matches the value array
        // built by computeCtValues.
        updater = new CTColumnsUpdater(connectionHandler, ii.getIndexTableQName(), ctColumns.toArray(new String[0]));
    }

    @Override
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        this.rowid = rowid;
        this.structure = structure;

        Object[] values = null;
        // computeCtValues already handles failures of single expressions, so this catch sees parse
        // or standardization errors, or a failing fallback evaluation. The row then gets the
        // values of an empty molecule; if that second computation throws too, the exception
        // propagates and no update is made.
        try {
            values = computeCtValues(structure);
        } catch (Exception e) {
            indexingErrorHandler.handleError(rowid, structure, e);
            values = computeCtValues(new Molecule());
        }

        updater.updateRow(cdId, values);
    }

    private Object[] computeCtValues(InputData structure) throws Exception {
        Molecule mol = new MolHandler(structure.getAsByteArray()).getMolecule();

        return computeCtValues(mol);
    }

    private Object[] computeCtValues(Molecule mol) throws Exception {
        // Standardization changes mol in place before any term is evaluated, so every expression
        // sees the same standardized form.
        qtStandardizer.standardizeTarget(mol);

        molContext.setMolecule(mol);

        Object[] values = new Object[colCount];

        for (int x = 0; x < colCount; x++) {
            String expression = expressions[ x ];
            ChemJEP<MolContext> chemJep = evaluators[ x ];
            try {
                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(molContext));
            } catch (Exception e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("chemJep=" + chemJep + ", expression=" + expression + ", mol=" + mol);
                }
                // A failing expression is reported and replaced by its value on an empty molecule,
                // so one bad term does not blank the other columns. An error in this fallback
                // escapes to index.
                indexingErrorHandler.handleError(rowid, structure, e);
                values[x] = UpdateHandler.checkChemTermColValue(chemJep.evaluate(new MolContext(new Molecule())));
            }
        }

        return values;
    }

    /**
     * Nothing is released here; the ConnectionHandler passed to the constructor is not closed by
     * this class.
     */
    @Override
    public void close() throws SQLException {
    }

}
