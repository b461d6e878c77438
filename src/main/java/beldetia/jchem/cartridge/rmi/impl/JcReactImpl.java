/*
 * Runs reactions on the server: reactUc starts a JCartReactor that feeds results into a bounded
 * queue, and wraps that queue in a ReactProductsImpl from which products are pulled. react returns
 * that product source to the caller, who must fetch from it and dispose it. reactSimple instead
 * pulls one batch itself, disposes the source and returns only the first product string. Errors go
 * to RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.common.util.CxOptions;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.reactor.InteropReactOption;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JcReact;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ReactProducts;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.rmi.RemoteException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JcReactImpl implements JcReact {
    /** Logger object */
    private static final Logger logger = Logger.getLogger(JcReactImpl.class.getName());
    
    /**
     * Calls reactUc with separateOutMols set to false and chunk size 0. It returns the first
     * string of the first product batch, or null when no batch comes back, and disposes the source
     * in finally whatever happens.
     */
    @Override
    public String reactSimple(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact, SessionInfo userInfo) throws RemoteException {
        // The reactants are joined with semicolons only when FINE logging is on, so the loop is
        // skipped otherwise.
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < reactantArray.length; i++) {
                InputData reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction + ", reactants=" + sb +
                    ", options=" + options + ", oldJcReact=" + oldJcReact + ", userId=" + userInfo);
        }
        try {
            String[] result = null;
            
            ReactProducts rp = reactUc(reaction, reactantArray,
                    options, oldJcReact, false, userInfo, 0);
            
            try {
                result = rp.getNextProducts();
            } finally {
                rp.dispose();
            }
            if (result == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No products");
                }
                return null;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning " + result[0]);
            }
            return result[0];
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }
    
    /**
     * Returns the live product source, which the caller owns and must dispose when done.
     */
    @Override
    public ReactProducts react(InputData reaction, InputData[] reactantArray,
                String options, boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo,
                int resultChunkSize) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < reactantArray.length; i++) {
                InputData reactant = reactantArray[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(reactant);
            }
            logger.fine("reaction=" + reaction + ", reactants=" + sb +
                    ", options=" + options + ", oldJcReact=" + oldJcReact + ", userId=" + userInfo +
                    ", separateOutMols=" + separateOutMols + ", resultChunkSize=" + resultChunkSize);
        }
        try {
            ReactProducts rp = reactUc(reaction, reactantArray,
                    options, oldJcReact, separateOutMols, userInfo, resultChunkSize);
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Returning ReactProducts");
            }
            return rp;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }
    
    private ReactProducts reactUc(InputData reaction, InputData[] reactantArray,
                String options, boolean oldJcReact, boolean separateOutMols, SessionInfo userInfo,
                int resultChunkSize) throws Throwable {
        // Options are parsed against the option names that InteropReactOption supplies.
        CxOptions jcOptions = new CxOptions(InteropReactOption.getNames(), options);
        // Queue capacity scales with the processor count, so 8 processors give room for 8000
        // queued items between the reactor and the consumer.
        LinkedBlockingQueue<Object> lbq =
                new LinkedBlockingQueue<Object>(
                    1000 * Runtime.getRuntime().availableProcessors()); 
        JCartReactor jcartReactor = new JCartReactor(reaction, reactantArray, jcOptions,
                separateOutMols, userInfo, lbq, oldJcReact);
        try {
            // The reactor is started before its wrapper is built. The wrapper also gets the
            // usrOpId option value and a text description of the reaction.
            jcartReactor.start();
            String taskDescription = "reaction=" + reaction +
                    ", reactants=" + StringAndIntAndFormatterUtils.flattenArray(reactantArray) +
                    ", options=" + options;
            
            return new ReactProductsImpl(userInfo, jcOptions.getStringValue("usrOpId"), 
                        taskDescription, lbq, jcartReactor, resultChunkSize);
        } catch (Throwable throwable) {
            // If starting or wrapping fails, the reactor is stopped before the error is rethrown.
            jcartReactor.stop();
            throw throwable;
        }        
    }
}
