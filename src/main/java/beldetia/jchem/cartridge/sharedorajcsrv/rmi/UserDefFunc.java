package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Calls a user-defined function (a <code>JChemCartModule</code> class on the server's classpath).
 */
public interface UserDefFunc extends Remote {

    String single(String className, String paramDelimiter, String params) throws RemoteException;
}
