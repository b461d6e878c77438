package beldetia.jchem.cartridge.util.hitfinder;

import java.rmi.RemoteException;

/**
 * Tells the caller that its operation was cancelled (killed or timed out) before it completed.
 */
public class CancelledOperationException extends RemoteException {

    public CancelledOperationException(String message) {
        super(message);
    }
}
