package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Evaluates a Chemical Terms expression or a user-defined function over the structures of a table.
 */
public interface EvalTableScanner extends Remote {

    TableScan scan(TableScanInfo scanInfo, int resultChunkSize) throws RemoteException;

    int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException;
}
