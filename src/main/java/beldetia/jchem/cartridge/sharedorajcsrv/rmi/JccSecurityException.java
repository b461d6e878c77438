package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when the credentials of a request are missing, not allowed or rejected by the database.
 */
public class JccSecurityException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public JccSecurityException(String message) {
        super(message);
    }
}
