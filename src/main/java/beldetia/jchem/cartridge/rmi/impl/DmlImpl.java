/*
 * Builds the per-structure data that the database side stores when rows are inserted into a
 * chemically indexed table: fingerprints, formula, mass, SMILES, hash codes, descriptors,
 * chemical-term and user-defined column values. Each insert request fetches a RowDataCreator from
 * a static pool keyed by table name and chiral flag, runs the input through it, and maps the
 * resulting row data onto an InsertRespData transfer object. The creator goes back to the pool in
 * a finally block, so callers must pair every getRdcHolder with recycleRdcHolder. Multi-record
 * input is split into records, and one response is built per record with the same creator.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.Base64Converter;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntryDataImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Dml;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertFpReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertReqData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml.InsertRespData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.db.RowDataCreator;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmlImpl implements Dml {
    
    private static final Logger logger = Logger.getLogger(DmlImpl.class.getName());

    /**
     * Shared by all calls; each pooled item owns a RowDataCreator built on a connection that
     * createPoolItem has already closed.
     */
    private static final RowDataCreatorHolderPooledCache rdcCache = new RowDataCreatorHolderPooledCache();

    /**
     * Handles fingerprint-only inserts: the fingerprint bit string is turned into row data and
     * only the fps field of the response is filled. Any failure goes to RmiExceptionHandler; null
     * is returned only if that handler does not throw.
     */
    public InsertRespData createInsertData(InsertFpReqData fpRequestData)
        throws RemoteException {
        try {
            ExtFpRowDataGenerator rdg = new ExtFpRowDataGenerator();
            InsertRespData respData = new InsertRespData();
            respData.fps =
                rdg.getRowDataWithStructureRecord(fpRequestData.fpAsBitString).
                getRowData().fingerprint;

            return respData;
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
        return null;
    }

    public InsertRespData createInsertData(InsertReqData requestData)
        throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Processing " + requestData);
        }
        try {
            // The chiral flag is part of the pool key, so requests with and without a "C" flag get
            // different creators for the same table.
            RowDataCreatorHolder rdcHolder = getRdcHolder(requestData.tableName, requestData.propTableName,
                    requestData.tableTimeStamp, requestData.userInfo, requestData.isJChemTable,
                isChiralFlag(requestData));

            try {
                return createResponseData(requestData, null, rdcHolder);
            } finally {
                // Runs whether the build succeeds or fails, so a creator is returned to the pool
                // even when it produced no data.
                recycleRdcHolder(rdcHolder);
            }
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }

    /**
     * Picks how row data is made: JChem tables call the creator directly, and other tables go
     * through the indexing error handler, which applies haltOnError. origMol may be null;
     * fillResponseData then parses the structure again if user-defined columns are requested.
     */
    private InsertRespData createResponseData(InsertReqData requestData, Molecule origMol, RowDataCreatorHolder rdcHolder)
            throws UpdateHandlerException, MDGeneratorException, IOException, StructureRecordMakerException {

        InputData struct = requestData.getStructure();
        // A missing, null or empty structure becomes an InputData holding a null string, so the
        // creator always gets a non-null input.
        if ((struct == null) || struct.isNull() || struct.isEmpty()) {
            struct = new InputData((String) null);
        }

        boolean haltOnError = requestData.haltOnError;
        IndexEntryData indexData;
        if(requestData.isJChemTable)  {
            RowDataCreator.RowDataWithStructureRecord rowDataWithStructureRecord =  rdcHolder.rdc.getRowData(struct);
            indexData = new IndexEntryDataImpl(
                    rowDataWithStructureRecord.getRowData(), false, null, rowDataWithStructureRecord.getStructureRecord()
            );
        } else {
            indexData =
                IndexingErrorHandlerImpl.createIndexEntryData(struct, rdcHolder.rdc, haltOnError);
        }

        return fillResponseData(requestData, origMol, indexData);
    }

    public boolean isInsertable(InputData structure, int tableType) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("structure=" + structure + ", tableType=" + tableType);
        }
        // Parses the raw bytes into a molecule, then lets UpdateHandler decide for the given table
        // type with its last argument set to false.
        Molecule m = MolImporter.importMol(structure.getAsByteArray());
        return UpdateHandler.isInsertable(m, tableType, false);
    }

    private boolean isChiralFlag(InsertReqData insertReqData) {
        String flags = insertReqData.flags;
        if(logger.isLoggable(Level.FINER)){
            logger.finer("flags=" + flags);
        }
        // Matches a "c" or "C" anywhere in the flags: "abc" gives true, while null or "xyz" give
        // false.
        return flags != null && flags.toUpperCase().contains("C");
    }

    /**
     * Copies the row data field by field into a new response. Error messages and the invalid
     * marker come from indexData, not from the row data.
     */
    private InsertRespData fillResponseData(InsertReqData requestData, Molecule origMol,
            IndexEntryData indexData) throws UpdateHandlerException, IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("requestData=" + requestData);
        }
        InsertRespData respData = new InsertRespData();
        UpdateHandler.RowData rd = indexData.getRowData();

        respData.flags = rd.flags;
        respData.formula = rd.formula;
        respData.sortableFormula = rd.sortableFormula;
        respData.fps = rd.fingerprint;
        respData.hashCode = rd.hashCode;
        respData.invalid = 0;
        respData.markushData = rd.getMarkushData();
        respData.mass = rd.molWeight;

        InputData struct = requestData.getStructure();
        // An empty input structure is reported as a single space rather than the creator's SMILES.
        // This check runs on the request, not on the substituted input.
        if (struct == null || struct.isNull() || struct.isEmpty()) {
            respData.smilesOrSmarts = " ";
        } else {
            respData.smilesOrSmarts = rd.smiles;
        }
        if (rd.molString == null) {
            respData.structure = null;
        } else {
            respData.structure = new InputData(rd.molString);
        }
        // User-defined columns are read from the molecule's properties, so the molecule is parsed
        // from the request bytes when the caller did not pass one.
        if (requestData.userDefinedColMap != null) {
            if (origMol == null) {
                origMol = new MolHandler(requestData.getStructure().getAsByteArray(), false).getMolecule();
            }
            respData.xColNamesAndValues = getXColNamesAndValues(requestData.userDefinedColMap, origMol);
        }
        if (rd.chemTermColValues != null) {
            // Gets one {name, value} pair per chemical-term column, in the key set's iteration
            // order. A null value stays null, and any other value is turned into text with
            // String.valueOf.
            respData.ctColNamesAndValues = new String[rd.chemTermColValues.size()][];
            Iterator<String> colNames = rd.chemTermColValues.keySet().iterator();
            int ix = 0;
            while (colNames.hasNext()) {
                String colName = colNames.next();
                String value = null;
                Object o = rd.chemTermColValues.get(colName);
                if (o != null) {
                    value = String.valueOf(o);
                }
                respData.ctColNamesAndValues[ix] = new String[] { colName, value };
                ix++;
            }
        }
        respData.mdFps = rd.getDescriptorData();
        respData.tautomerHashCode = rd.getTautomerHashCode();
        respData.tautomerFragmentHashCode = PersistenceSupport.getStringFromIntArray(rd.getTautomerFragmentHashCode());
        byte[] screenDescriptor = rd.getScreenDescriptor();

        // The screen descriptor bytes travel as Base64 text, and a missing descriptor stays null.
        respData.screenDescriptor = screenDescriptor == null ? null : Base64Converter.encode(screenDescriptor);
        respData.errors = indexData.getErrorMessages();
        respData.invalid = (indexData.isInvalid() ? 1 : 0);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("respData=" + respData);
        }
        return respData;
    }

    public InsertRespData[] createMultiInsertData(InsertReqData requestData)
        throws RemoteException {
        try {
            return createMultiInsertDataUc(requestData);
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
        }
        return null;
    }

    /**
     * Reads every record of the request's structure in turn and builds one response per record
     * with a single pooled creator, keeping read order. If no record can be read, a zero-length
     * array is returned.
     */
    private InsertRespData[] createMultiInsertDataUc(InsertReqData requestData) throws Exception {
        ArrayList<InsertRespData> l = new ArrayList<>();
        InputData origStructure = requestData.getStructure();

        RowDataCreatorHolder rdcHolder = getRdcHolder(requestData.tableName, requestData.propTableName,
            requestData.tableTimeStamp, requestData.userInfo, requestData.isJChemTable,
                isChiralFlag(requestData)
        );

        MolImporter importer = null;
        try {
            ByteArrayInputStream instream =
                new ByteArrayInputStream(origStructure.getAsByteArray());
            importer = new MolImporter(instream);

            // each record's source text becomes the structure of its own response
            for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                String struct = importer.getGrabbedMoleculeString();
                // Overwrites the request's structure, so after the loop the request holds the last
                // record's text rather than the original input.
                requestData.setStructure(new InputData(struct));
                // The parsed record is passed as origMol, so its own properties feed the
                // user-defined columns without parsing it again.
                InsertRespData respData = createResponseData(requestData, mol, rdcHolder);
                l.add(respData);
            }
        } finally {
            if (importer != null) {
                importer.close();
            }
            // The importer is closed before the creator is recycled, and both steps run even if a
            // record fails.
            recycleRdcHolder(rdcHolder);
        }
        InsertRespData[] result = new InsertRespData[l.size()];
        l.toArray(result);

        return result;
    }


    /**
     * The time stamp is part of the new key but not of its equality. A pooled holder built for an
     * older time stamp can therefore come back for the same table and chiral flag, and the loop
     * keeps asking until the time stamps agree.
     */
    private RowDataCreatorHolder getRdcHolder(String tableName, String propTableName,
                                              String tableTimeStamp, SessionInfo userInfo,
                                              boolean isJChemTable, boolean chiralFlag) throws Exception {
        RowDataCreatorHolderKey key = new RowDataCreatorHolderKey(tableName, tableTimeStamp, userInfo,
                propTableName, isJChemTable, chiralFlag
        );
        RowDataCreatorHolder rdcHolder = rdcCache.getCreatePoolItem(key);
        // keys ignore the time stamp, so keep fetching until the holder matches the requested one
        while (!rdcHolder.rdcHolderKey.tableTimeStamp.equals(tableTimeStamp)) {
            rdcHolder = rdcCache.getCreatePoolItem(key);
        }
        return rdcHolder;
    }

    private void recycleRdcHolder(RowDataCreatorHolder rdcHolder) {
        rdcCache.recyclePoolItem(rdcHolder.rdcHolderKey, rdcHolder);
    }

    /**
     * Pairs a creator with the key it was built for, so the creator can be recycled under that key
     * and its time stamp can be checked.
     */
    private static class RowDataCreatorHolder {
        private final RowDataCreatorHolderKey rdcHolderKey;
        private final RowDataCreator rdc;

        RowDataCreatorHolder(RowDataCreatorHolderKey rdcHolderKey, RowDataCreator rdc) {
            this.rdcHolderKey = rdcHolderKey;
            this.rdc = rdc;
        }
    }

    /**
     * Equality and hash use only the table name and the chiral flag. For example, two keys for
     * table T with chiral flag true but different time stamps or sessions are equal and share one
     * pool.
     */
    private static class RowDataCreatorHolderKey {
        private final String tableName;
        private final String tableTimeStamp;
        private final SessionInfo userInfo;
        private final String propTableName;
        private final boolean isJChemTable;
        private final boolean chiralFlag;

        RowDataCreatorHolderKey(String tableName, String tableTimeStamp, SessionInfo userInfo,
                                String propTableName, boolean isJChemTable, boolean chiralFlag) {
            this.tableName = tableName;
            this.tableTimeStamp = tableTimeStamp;
            this.userInfo = userInfo;
            this.propTableName = propTableName;
            this.isJChemTable = isJChemTable;
            this.chiralFlag = chiralFlag;
        }

        @Override
        public int hashCode() {
            return tableName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RowDataCreatorHolderKey)) {
                return false;
            } else {
                RowDataCreatorHolderKey other = (RowDataCreatorHolderKey) obj;
                return other.tableName.equals(this.tableName) && other.chiralFlag == this.chiralFlag;
            }
        }
    }

    private static class RowDataCreatorHolderPooledCache extends CachedPools<RowDataCreatorHolderKey, RowDataCreatorHolder> {
        /**
         * Opens a connection for the key's session and property table, builds a creator for a
         * JChem or a non-JChem table, and closes the connection in every case. The non-JChem form
         * also passes two empty strings.
         */
        @Override
        protected RowDataCreatorHolder createPoolItem(RowDataCreatorHolderKey rdcHolderKey) throws Exception {
            RowDataCreator rdc = null;
            Exception error = null;
            ConnectionHandler conh = JccConnectionManager.getInstance().createConnectionHandler(rdcHolderKey.userInfo,
                    rdcHolderKey.propTableName, ModuleInfo.create(DmlImpl.class, "createPoolItem")
            );
            try {
                if (rdcHolderKey.isJChemTable) {
                    rdc = new RowDataCreator(conh, rdcHolderKey.tableName, false, true, true, false, true,
                            rdcHolderKey.chiralFlag
                    );
                } else {
                    rdc = new RowDataCreator(conh, rdcHolderKey.tableName, false, true, "", "", true, false, true,
                            rdcHolderKey.chiralFlag
                    );
                }
                return new RowDataCreatorHolder(rdcHolderKey, rdc);
            } catch (Exception e) {
                error = e;
                // This null is never seen by the caller, because the outer finally throws the
                // stored error before the method can return.
                return null;
            }
            finally {
                // the connection is always closed; the first error seen is rethrown
                try {
                    JccConnectionManager.getInstance().closeFix(conh.getConnection());
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                    if(error == null){
                       error = e;
                    }
                } finally {
                    if(error != null){
                        throw error;
                    }
                }
            }
        }
    }

    /**
     * Extracts user defined columns from molecule properties. The user defined
     * columns are configured by userDefColMapString.
     * The result is returned as a two dimensional String array. First column
     * of this array stores the column names and second column stores column values.
     */
    public static String[][] getXColNamesAndValues(String userDefColMapString,
            Molecule mol)
    {
        // Each row of the parsed map is {field name, column name}; a null map means no columns are
        // configured and gives null.
        String[][] userDefColMap =
            OptUtil.createField2ColNameMap(userDefColMapString);
        if (userDefColMap == null) {
            return null;
        }
        if(logger.isLoggable(Level.FINER)){
            logger.finer(userDefColMap.length + " element(s) in userDefColMap");
        }
        List<String[]> l = new ArrayList<String[]>();
        for (int i=0;i<userDefColMap.length;++i) {
            String[] m = userDefColMap[i];
            String fieldName = m[0];
            String colName = m[1];
            // The property value may be null if the molecule lacks that field, and the row is
            // still added. For example, the map row {"MW", "MOLWT"} yields {"MOLWT", value of MW
            // or null}.
            String propValue = MPropHandler.getPropertyString(mol, fieldName);
            if(logger.isLoggable(Level.FINER)){
                logger.finer("fieldName=" + fieldName + ", colName=" + colName + ", propValue=" + propValue);
            }
            l.add(new String[] { colName, propValue });
        }
        String[][] xColNamesAndValues = new String[l.size()][];
        for (int i=0;i<xColNamesAndValues.length;++i) {
            xColNamesAndValues[i] = l.get(i);
        }
        if(logger.isLoggable(Level.FINER)){
            logger.finer(xColNamesAndValues.length + " element(s) in xColNamesAndValues");
        }
        return xColNamesAndValues;
    }
    
    
    /**
     * Builds a creator directly from an open connection and indexing metadata. JChem tables are
     * addressed by the index table name only, while other tables also pass the base table name and
     * indexed column, and true in place of false as the third argument.
     */
    public static RowDataCreator getRowDataCreator(ConnectionHandler ch,
                                                      IndexingInfo ii,
                                                      boolean inserting,
                                                      boolean emptyStructuresAllowed,
                                                      boolean ignoreCTErrors,
                                                      boolean chemTermCalcNeeded,
                                                      boolean chiralFlag
    ) throws PersistenceException, SQLException, StructureRecordMakerException {

        if (ii.isJchemTable()) {
            return new RowDataCreator(ch, ii.getIndexTableQName(), false, true, emptyStructuresAllowed, ignoreCTErrors,
                    chemTermCalcNeeded, chiralFlag
            );
        } else {
            return new RowDataCreator(ch, ii.getIndexTableQName(), true, true, ii.getTableQName(),
                    ii.getIndexedColumn(), emptyStructuresAllowed, ignoreCTErrors, chemTermCalcNeeded, chiralFlag
            );
        }
    }
    
}
