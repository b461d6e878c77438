/*
 * Holds an expression and an evaluator configuration and builds a compiled ChemJEP from them when
 * asked. equals and hashCode cover both fields, so instances work as map or pool keys: two
 * factories with the same expression and equal configurations compare equal and share a hash.
 */
package beldetia.jchem.cartridge.servlets.chemterms;

import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChemJepFactory {
    
    private static final Logger logger = Logger.getLogger(ChemJepFactory.class.getName());
    
    private final EvaluatorConfiguration evaluatorConfiguration;
    private final String ctExpression;

    public ChemJepFactory(String ctExpression, EvaluatorConfiguration evaluatorConfiguration) {
        this.ctExpression = ctExpression;
        this.evaluatorConfiguration = evaluatorConfiguration;
    }

    /**
     * Each call makes a new Evaluator, applies the configuration to it and only then compiles the
     * expression for MolContext, so every call returns a separate compiled object. A bad
     * expression raises ParseException, and a configuration I/O failure raises IOException.
     */
    public ChemJEP<MolContext> createChemJep() throws ParseException, IOException {
        // The level checks skip building the log messages, including the string concatenation,
        // when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Creating Evaluator...");
        }
        final Evaluator evaluator = new Evaluator();
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Configuring Evaluator...");
        }
        evaluatorConfiguration.configure(evaluator);
                
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Compiling expression... " + ctExpression);
        }
        final ChemJEP<MolContext> result = evaluator.compile(ctExpression, MolContext.class);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Returning " + result + "...");
        }
        return result;
    }
    
    /**
     * A null field hashes as 0, matching how equals treats nulls.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((ctExpression == null) ? 0 : ctExpression.hashCode());
        result = prime
                * result
                + ((evaluatorConfiguration == null) ? 0 : evaluatorConfiguration
                        .hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChemJepFactory other = (ChemJepFactory) obj;
        if (ctExpression == null) {
            if (other.ctExpression != null)
                return false;
        } else if (!ctExpression.equals(other.ctExpression))
            return false;
        if (evaluatorConfiguration == null) {
            if (other.evaluatorConfiguration != null)
                return false;
        } else if (!evaluatorConfiguration.equals(other.evaluatorConfiguration))
            return false;
        return true;
    }
}
