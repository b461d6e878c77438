package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Structure search over an indexed table or a JChem structure table.
 */
public interface JChemSearch extends Remote {

    int getHitCount(SearchInfo searchInfo) throws RemoteException;

    TableScan search(SearchInfo searchInfo) throws RemoteException;

    int[] test(String p, int size) throws RemoteException;

    long searchReturnSearchId(SearchInfo searchInfo) throws RemoteException;

    byte[][] getNextHits(Long searchId) throws RemoteException;

    void disposeSearch(Long searchId) throws RemoteException;

    /**
     * @return the hits with the given ids (rowids), coloured and aligned, as MRV strings
     */
    String[] hitColorAndAlign(SearchInfo sinfo, String rowids, String hitColorAndAlignOptionList)
            throws RemoteException;

    SearchExecInfo getSearchExecInfo(Long searchId) throws RemoteException;
}
