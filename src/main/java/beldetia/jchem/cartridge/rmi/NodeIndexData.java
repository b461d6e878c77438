/*
 * Declares the remote calls a node offers for building index rows from structures.
 * createRowDataCreator sets up a creator from indexing info, metadata and flags and returns an
 * int, and each other method takes such an int as id. getIndexEntryData and insertIndexEntryData
 * each process one input structure, and deleteRowDataCreator returns an IndexingErrorHandler.
 * Every method throws RemoteException, as RMI requires.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface NodeIndexData extends Remote{
    
    public int createRowDataCreator(IndexingInfo indexingInfo, UpdateHandlerMetaData metaData,
            StructureRecord emptyStructureRecord, boolean compressingAllowed, boolean inserting, 
            boolean emptyStructuresAllowed, boolean ignoreCTErrors, boolean chemTermCalcNeeded) 
            throws RemoteException;
    
    public IndexingErrorHandler deleteRowDataCreator(int id) throws RemoteException;
    
    public IndexEntryData getIndexEntryData(int id, InputData structure, 
            boolean isStructureRecordNeeded) throws RemoteException;
    
    
    public StructureRecord insertIndexEntryData(int id, long cdId, String rowid, 
            InputData structure, boolean isStructureRecordNeeded) throws RemoteException;
    
}
