package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when a search or operation option is invalid.
 */
public class IllegalOptionException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public IllegalOptionException(String message) {
        super(message);
    }
}
