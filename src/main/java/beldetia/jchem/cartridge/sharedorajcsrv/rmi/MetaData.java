package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Metadata of indexes and structure tables: molecular descriptors, compatibility, Chemical Terms columns.
 */
public interface MetaData extends Remote {

    MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException;

    /**
     * @return &lt;0 if the index must be rebuilt, 0 if compatible, &gt;0 if newer than the server
     */
    int idxCompatibility(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException;

    /**
     * @return Chemical Terms expression to column name
     */
    Map<String, String> getChemTermsMap(TableOpInfo tableOpInfo) throws RemoteException;
}
