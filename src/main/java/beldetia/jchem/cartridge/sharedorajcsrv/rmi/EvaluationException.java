package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when a Chemical Terms expression cannot be parsed or evaluated.
 */
public class EvaluationException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public EvaluationException(String message) {
        super(message);
    }
}
