package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Molecular formula search.
 */
public interface FormulaSearch extends Remote {

    /**
     * @param searchType <code>exact</code>, <code>exact_sub</code> or <code>sub</code>
     */
    boolean isMatching(String target, String query, String searchType) throws RemoteException;
}
