package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * The products of a running reaction, fetched in chunks.
 */
public interface ReactProducts extends Resource {

    /**
     * @return the next chunk of products, null at the end
     */
    String[] getNextProducts() throws RemoteException;

    @Override
    void dispose() throws RemoteException;
}
