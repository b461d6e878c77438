package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Runs reactions on reactants.
 */
public interface JcReact extends Remote {

    /**
     * @return the first product, or null if there is none
     */
    String reactSimple(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact,
            SessionInfo userInfo) throws RemoteException;

    ReactProducts react(InputData reaction, InputData[] reactantArray, String options, boolean oldJcReact,
            boolean separateOutMols, SessionInfo userInfo, int resultChunkSize) throws RemoteException;
}
