/*
 * Decides whether a structure is a hit by evaluating a chemical-terms expression on it and testing
 * the numeric result against a cardinal predicate. The constructor compiles the expression once
 * with the default evaluator configuration. Each yieldsHit() call converts the structure to a
 * molecule, sets it on the one MolContext kept by the instance, evaluates and compares.
 * Compilation and evaluation failures surface as EvaluationException, which carries the session
 * and scan ids.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.MolChangerUtil;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.hitfinder.HitFinder;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

import com.beldetia.search.model.ChemicalStructure;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvalHitFinder implements HitFinder<HitStructure> {
        
    private static final Logger logger = Logger.getLogger(EvalHitFinder.class.getName());    
    
    private final EvalChemTermInfo evalInfo;
        
    private final CardinalPredicat cardinalPredicat;
    
    private final ChemJEP<MolContext> jep;
    
    private final MolContext context;

    public EvalHitFinder(EvalChemTermInfo evalInfo) throws EvaluationException {
        this.evalInfo = evalInfo;
        cardinalPredicat = new CardinalPredicat(
                                       evalInfo.getPredicateInfo());
	// The expression text is taken from the eval options as a string.
	InputData chemterms = evalInfo.getEvalOptions();
        try {
	    Evaluator evaluator = new Evaluator();
	    EvaluatorConfiguration evalConfig =
                ChemTermSupport.getDefaultEvaluatorConfiguration();
	    evalConfig.configure(evaluator);
	    jep = evaluator.compile(
                    chemterms.getAsString(), MolContext.class);
	    // One context per finder; each call replaces its molecule.
	    context = new MolContext();
	} catch (Exception e) {
            // Any configuration or compile failure is reported with its message only.
            throw new EvaluationException(e.getMessage(), evalInfo);
	}
    }

    public boolean yieldsHit(HitStructure scanObject) throws Exception {
        InputData structure = scanObject.getStructure();
        // A missing structure object is a caller error; a null or empty structure value is simply
        // not a hit.
        if (structure == null) {
            throw new IllegalArgumentException("structure should not be null");
        }
        if (structure.isNull() || structure.isEmpty() ||
            JCartBasicSqlFunctions.isEmptySmiles(structure)) {
	    return false;
	}
        Object result;
        try {
            ChemicalStructure chemicalStructure =
                MolChangerUtil.getChemicalStructure(
                        structure, scanObject.getFlags(), true);
	    context.setMolecule(chemicalStructure.asMolecule());
	    result = jep.evaluate(context);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            // The message names the expression and the structure, so a stored error record
            // identifies both.
            String message = MessageFormat.format(
                    "Problem evaluating {0} for {1}: {2}",
                    evalInfo.getEvalOptions(),
                    structure,
                    e.getMessage());
            throw new EvaluationException(message, evalInfo);
        }
	// Booleans become 1 or 0 so the predicate can test them numerically; true is checked as 1.0.
	if (result instanceof Boolean) {
	    result = ((Boolean)result).booleanValue() ?
                                          Integer.valueOf(1) : Integer.valueOf(0);
	}
 	if (result instanceof Double ||
 		result instanceof Float ||
 		result instanceof Integer ||
 		result instanceof Long) {
 	    // Going through the string form turns each accepted number type into a double, e.g.
 	    // Integer 3 becomes "3" and then 3.0.
 	    String strValue = String.valueOf(result);
 	    double dbl = Double.parseDouble(strValue);
 	    return cardinalPredicat.isMatching(dbl);
 	} else {
 	    // Any other result type is rejected with a plain Exception rather than an
 	    // EvaluationException.
 	    throw new Exception("Expression " + evalInfo.getEvalOptions() +
				" yields " + result.getClass().getName() +
				". Expressions must yield one single number!");
	}        
    }

}
