package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.NodeIndexData;
import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ConcurrentRowDataBuilder;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.UpdateHandlerMetaData;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of NodeIndexData interface. 
 * 
 */

public class NodeIndexDataImpl implements NodeIndexData {
    
    private static final Logger logger = 
            Logger.getLogger(NodeIndexDataImpl.class.getName()); 
    
    /**
     * Row data creators live in this builder and are addressed by the int id it hands out. An id
     * is valid only with the NodeIndexDataImpl instance that created it.
     */
    private final ConcurrentRowDataBuilder crdb = new ConcurrentRowDataBuilder();

    /**
     * Creates row data creator on node
     * 
     * @param   ii                             indexing info object
     * @param   updateHandlerMetaData          UpdateHandlerMetaData object
     * @param   emptyStructureRecord           StructureRecord object which contains all element null
     *                                          except fingerprint. Input structures have exactly 
     *                                          the same properties as this.
     * @param   compressingAllowed             true if structure encoding is allowed
     * @param   inserting                      true if structures will be inserted, false if 
     *                                         updated
     * @param   emptyStructuresAllowed         true if empty structures are allowed
     * @param   ignoreCTErrors                 indicates whether CT errors should be ignored
     * @param   chemTermCalcNeeded             true if chem terms need to be calculated
     * @throws  RemoteException
     * 
     * @return                                 the id of row data creator
     */
    public int createRowDataCreator(
            IndexingInfo ii, 
            UpdateHandlerMetaData updateHandlerMetaData, 
            StructureRecord emptyStructureRecord, 
            boolean compressingAllowed, 
            boolean inserting, 
            boolean emptyStructuresAllowed, 
            boolean ignoreCTErrors, 
            boolean chemTermCalcNeeded) throws RemoteException {
        
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "create row data creator on node called, tableName=" +
                         ii.getBaseSchemaName() + "." + ii.getBaseTableName());
            }
            
            // The returned id must be passed to insertIndexEntryData, getIndexEntryData and
            // finally deleteRowDataCreator.
            int id = crdb.createRowDataCreator(
                                ii, updateHandlerMetaData, emptyStructureRecord, 
                                compressingAllowed, inserting, emptyStructuresAllowed,
                                ignoreCTErrors, chemTermCalcNeeded, false);
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "create row data creator on node returned, tableName=" +
                         ii.getBaseSchemaName() + "." + ii.getBaseTableName() + ", id=" + id);
            }
            return id;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        // -1 is returned only when handleError returns without throwing, so callers must not treat
        // it as a creator id.
        return -1;
    }
    
    /**
     * Inserts index entry data.
     * 
     * @param id                       row data creator id
     * @param cdId                     the table data id 
     * @param rowid                    rowid
     * @param structure                the structure of the corresponding row of table
     * @param isStructureRecordNeeded  true if structure record is needed
     * 
     * @return                         StructureRecord object
     * @throws RemoteException 
     */
    public StructureRecord insertIndexEntryData(
            int id, long cdId, String rowid, 
            InputData structure,
            boolean isStructureRecordNeeded) 
    throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                     Level.FINEST, 
                    "insert index entry data on node called, id=" + id +
                     ", structure length=" + ((structure==null)?"null"
                     :structure) + ", cdId=" + cdId + ", rowid=" + rowid);
            }
            
            // The entry is always loaded. The flag only decides whether the record is returned and
            // therefore serialized back over RMI.
            StructureRecord sr = crdb.loadIndexEntryData(id, cdId, rowid, structure);
            if (!isStructureRecordNeeded) {
                sr = null;
            }
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(
                        Level.FINEST, 
                        "insert index entry data on node returned, id=" + id +
                        ", structure length=" + ((structure==null)?"null"
                        :structure) + ", cdId=" + cdId + ", rowid=" + rowid +
                        ", structureRecord=" + sr);
            }
            return sr;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        // Null is reached only when handleError returns. It is also the normal result when
        // isStructureRecordNeeded is false.
        return null;
    }
    
    /**
     * Returns the index entry data of the given structure.
     * 
     * @param id                       row data creator ID
     * @param structure                the structure of the corresponding row
     *                                 of table
     * @param isStructureRecordNeeded  true if structure record is needed
     * 
     * @return                         the index entry data
     * @throws RemoteException
     */
    public IndexEntryData getIndexEntryData(
            int id, InputData structure, boolean isStructureRecordNeeded) 
    throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "get index entry data on node called, id=" +
                id + ", structure length=" + 
                ((structure==null)?"null":structure) + ", isStructurteRecordNeeded=" +
                isStructureRecordNeeded);
            }
            // If the builder returns null, the call below throws NullPointerException, which is
            // handled like any other failure.
            IndexEntryData ied = crdb.getIndexEntryData(id, structure);
            if (!isStructureRecordNeeded) {
                // Only the structure record is dropped. Row data, error messages and the invalid
                // flag are still returned.
                ied.setStructureRecord(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, 
                "get index entry data on node returned, id=" + id +
                ", structure length=" + ((structure==null)?"null"
                :structure)+ ", structure record" + ied.getStructureRecord() +
                ", row data=" + ied.getRowData() + "error messages length=" + 
                ((ied.getErrorMessages()==null)?"null"
                :ied.getErrorMessages().length) + ", invalid=" + ied.isInvalid());                        
            }
            return ied;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        return null;
    }
    
    /**
     * Deletes row data creator.
     * 
     * @param id          the id of row data creator
     * 
     * @see ConcurrentRowDataBuilder#deleteRowDataCreator(int) 
     * @throws RemoteException 
     */
    public IndexingErrorHandler deleteRowDataCreator(int id) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "delete row data creator on node called, id=" + id);
            }
            
            // The IndexingErrorHandler returned by the builder for this creator is handed back to
            // the remote caller.
            IndexingErrorHandler indexingErrorHandler = crdb.deleteRowDataCreator(id);
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "delete row data creator on node returned, id=" + id);
            }
            return indexingErrorHandler;
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
        // Null is reached only when handleError returns without throwing.
        return null;
    }
}
