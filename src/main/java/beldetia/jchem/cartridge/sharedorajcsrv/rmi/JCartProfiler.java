package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.profiling.HostEnv;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.JcsrvHost;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.SearchProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Search profiling: describes the server's host and collects the timings of profiled searches.
 */
public interface JCartProfiler extends Remote {

    HostEnv createHostEnv() throws RemoteException;

    JcsrvHost createJcsrvHost() throws RemoteException;

    /**
     * @return the id of a new search profile
     */
    long startSearchProfiling() throws RemoteException;

    void stopSearchProfiling(Long sessionId, OraSearchProfile oraResidentProfile) throws RemoteException;

    SearchProfile getSearchProfile(Long sessionId) throws RemoteException;
}
