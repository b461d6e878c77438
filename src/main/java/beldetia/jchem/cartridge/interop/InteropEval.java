package beldetia.jchem.cartridge.interop;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvaluationException;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluates a Chemical Terms expression on one structure. Subclasses supply the compiled expressions.
 */
public abstract class InteropEval {

    private static final Logger logger = Logger.getLogger(InteropEval.class.getName());

    /**
     * Evaluates <code>expression</code> on <code>query</code>, standardized with <code>stdrConfig</code> if given.
     *
     * @param outFormat the format of structures in the result (default SMILES)
     * @param arrayResult whether the result is returned as a String[] (else as a String)
     * @param numericResult whether the result must be a number (a logical result gives 1 or 0)
     * @param decimalSeparator the decimal separator of numbers in the result (default: the locale's)
     * @param flags the stored flags of <code>query</code> when it was read from an index table, else null
     * @return the result, null for a NULL structure
     */
    public Object evaluate(InputData query, String stdrConfig, String expression, String outFormat,
            boolean arrayResult, boolean numericResult, String decimalSeparator, String flags) throws Exception {
        if (query == null || query.isNull()) {
            return null;
        }
        boolean smarts = flags != null && StructureFlagSet.fromString(flags).isCdSmilesContainsCxsmarts();
        Molecule mol = new MolHandler(query.getAsByteArray(), smarts).getMolecule();
        if (stdrConfig != null) {
            MolChangerUtil.standardize(mol, stdrConfig, false);
        }
        MolContext context = new MolContext();
        context.setMolecule(mol);
        ChemJEP<MolContext> jep = createChemJep(expression);
        Object value;
        try {
            value = jep.evaluate(context);
        } catch (Exception e) {
            invalidateChemJep(expression, jep);
            throw e;
        }
        recycleChemJep(expression, jep);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(expression + " = " + value);
        }
        NumberFormat nf = decimalSeparator == null || decimalSeparator.isEmpty() ? InteropUtil.getNumberFormat()
                : InteropUtil.getDecimalFormat(decimalSeparator.charAt(0));
        if (numericResult) {
            if (value instanceof Boolean) {
                return ((Boolean) value) ? "1" : "0";
            }
            if (!(value instanceof Number)) {
                throw new EvaluationException("The result of '" + expression + "' is not a number: " + value);
            }
            return nf.format(value);
        }
        if (value instanceof Molecule || value instanceof Molecule[]) {
            String[] structures = MolChangerUtil.exportMoleculesToArray(value, outFormat == null ? "smiles" : outFormat);
            return arrayResult ? structures : String.join("\n", structures);
        }
        String text = value instanceof Number ? nf.format(value) : String.valueOf(value);
        return arrayResult ? new String[] {text} : text;
    }

    protected abstract ChemJEP<MolContext> createChemJep(String expression) throws Exception;

    protected abstract void recycleChemJep(String expression, ChemJEP<MolContext> jep) throws Exception;

    protected abstract void invalidateChemJep(String expression, ChemJEP<MolContext> jep) throws Exception;
}
