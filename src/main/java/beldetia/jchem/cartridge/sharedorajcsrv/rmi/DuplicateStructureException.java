package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when a structure is rejected because the same structure is already stored.
 */
public class DuplicateStructureException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public DuplicateStructureException(String message) {
        super(message);
    }
}
