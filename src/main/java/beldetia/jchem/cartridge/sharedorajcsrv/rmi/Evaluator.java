/*
 * Declares remote calls that evaluate one InputData structure, each with standizerConfig, decimal
 * separator and flags strings. evaluateToNumeric takes an expression, while the other two take
 * options. evaluateToArray alone returns a String array.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Evaluates Chemical Terms expressions on a single structure.
 */
public interface Evaluator extends Remote {

    String evaluateToNumeric(InputData query, String standizerConfig, String expression,
            String decimalSeparator, String flags) throws RemoteException;

    String evaluate(InputData query, String standizerConfig, String options,
            String decimalSeparator, String flags) throws RemoteException;

    String[] evaluateToArray(InputData query, String standizerConfig, String options,
            String decimalSeparator, String flags) throws RemoteException;
}
