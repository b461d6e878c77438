package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * The result of a table scan (a search or an evaluation over a table), fetched in chunks.
 */
public interface TableScan extends Resource {

    long getId() throws RemoteException;

    /**
     * @return the next chunk of hits, null or empty at the end
     */
    byte[][] getNextHits() throws RemoteException;
}
