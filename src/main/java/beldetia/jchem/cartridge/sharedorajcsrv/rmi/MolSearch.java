package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.MolSearchParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Structure search between a query and a single target structure.
 */
public interface MolSearch extends Remote {

    boolean search(MolSearchParams molSearchInfo) throws RemoteException;

    int matchCount(MolSearchParams molSearchInfo) throws RemoteException;
}
