package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when a structure (query, target or indexed structure) cannot be read.
 */
public class StructureFormatException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public StructureFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public StructureFormatException(Throwable cause) {
        super("Invalid structure", cause);
    }
}
