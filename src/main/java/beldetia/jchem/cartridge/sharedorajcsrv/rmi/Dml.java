package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Computes the row values (fingerprints, index columns) that the Oracle side stores when a structure is
 * inserted or updated.
 */
public interface Dml extends Remote {

    InsertRespData createInsertData(InsertFpReqData fpRequestData) throws RemoteException;

    InsertRespData createInsertData(InsertReqData requestData) throws RemoteException;

    InsertRespData[] createMultiInsertData(InsertReqData requestData) throws RemoteException;

    boolean isInsertable(InputData structure, int tableType) throws RemoteException, Exception;
}
