package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown by {@link Directory#checkVersion(String)} when the caller's JChem version differs from the server's.
 */
public class VersionMismatchException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public VersionMismatchException(String message) {
        super(message);
    }
}
