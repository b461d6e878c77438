/*
 * Evaluates chemical-term expressions on a single structure over RMI, in three variants: numeric,
 * string and string-array output. Each call creates a new InteropEval and passes the structure,
 * standardizer config, expression, output format, decimal separator and flags. The two boolean
 * arguments choose array output and numeric output. Errors go to RmiExceptionHandler, and null is
 * returned only if the handler does not throw.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.common.util.CxOptions;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.InteropEval;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluationException;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Evaluator;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvaluatorImpl implements Evaluator {

    private static final Logger logger = Logger.getLogger(EvaluatorImpl.class.getName());

    protected EvaluatorImpl() throws RemoteException {
    }

    public String evaluateToNumeric(InputData query, String standizerConfig,
            String expression, String decimalSeparator, String flags)
    throws RemoteException {
        try {
            InteropEval interopEval = ChemTermSupport.createInteropEval(null);
            // No output format is given; the true second boolean asks for numeric output, and the
            // result is cast to String.
            return (String) interopEval.evaluate(query, standizerConfig, expression,
                    null, false, true, decimalSeparator, flags);
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }
    
    public String evaluate(InputData query, String standizerConfig,
                           String options, String decimalSeparator, String flags)
            throws RemoteException {
        // Declared outside the try so the error message can quote the expression; it is still null
        // if options parsing failed.
        String expression = null;
        try {
           if(logger.isLoggable(Level.FINE)){
               logger.fine("query = " + query + ", options = " + options + ", decimal separator = " + decimalSeparator +
                                ", flags = " + flags);
           }
            CxOptions opts = new CxOptions(options);
            // The options string carries both the expression, under the key "chemTerms", and the
            // output format, under the key "outFormat".
            expression = opts.getStringValue("chemTerms");
           
            String outFormat = opts.getStringValue("outFormat");
            InteropEval interopEval = ChemTermSupport.createInteropEval(null);
            return (String) interopEval.evaluate(query, standizerConfig, expression,
                    outFormat, false, false, decimalSeparator, flags);

        } catch (EvaluationException evaluationException){
            // Evaluation errors go straight to the handler, without the extra SEVERE log that
            // other failures get.
            RmiExceptionHandler.handleError(logger, evaluationException);
            return null;
        } catch (Throwable tbl) {
            String errMessage = "Error while applying '" + expression + "' to '"
                    + (query == null ? "null" : query) + "'";
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, errMessage, tbl);
            }
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }


    
    public String[] evaluateToArray(InputData query, String standizerConfig,
                                    String options, String decimalSeparator, String flags)
            throws RemoteException {
        try {
           CxOptions opts = new CxOptions(options);
           String expression = opts.getStringValue("chemTerms");
           String outFormat = opts.getStringValue("outFormat");
           InteropEval interopEval = ChemTermSupport.createInteropEval(null);
           // The first boolean set to true asks for array output, so the result is cast to
           // String[].
           return (String[]) interopEval.evaluate(query, standizerConfig, expression,
                                                     outFormat, true, false, decimalSeparator, flags);
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }

}
