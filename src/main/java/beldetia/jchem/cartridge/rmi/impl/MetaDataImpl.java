/*
 * Reads index metadata from the database for remote callers: molecular descriptor definitions, a
 * compatibility verdict for an index, and the map from chemical terms to columns. Each public
 * method opens a connection handler from the session and property table named in the TableOpInfo,
 * and closes it in finally. Each one passes its errors to RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class providing meta data services. 
 */
public class MetaDataImpl implements MetaData {
    
    /**
     * The logger for this class.
     */
    private static final Logger logger = Logger.getLogger(MetaDataImpl.class.getName());
    
     /**
      * Builds one MdMetaData per descriptor name the handler reports, in that order. The flag
      * passed to MDTableHandler is the negation of isJChemTable. If the handler does not throw,
      * null comes back after an error.
      */
     public MdMetaData[] getMdMetaData(
             TableOpInfo tableOpInfo, boolean isJChemTable
     ) throws RemoteException {
        String idxTableQName = tableOpInfo.getIndexTableQName();
         
        try {
            ConnectionHandler ch = 
                    getConnectionHandler(
                        tableOpInfo, 
                        ModuleInfo.create(MiscellaniousImpl.class, "getMdMetaData"));
            try {
                MDTableHandler mdTableHandler = 
                    new MDTableHandler(ch, idxTableQName, !isJChemTable);
                String[] mdNames = mdTableHandler.getMolecularDescriptors();
                MdMetaData[] mdMetaDataArray = new MdMetaData[mdNames.length];
                for(int i = 0; i < mdNames.length; i++) {
                    MdMetaData mdMetaData = new MdMetaData();
                    mdMetaData.name = mdNames[i];
                    fillMdMetaData(idxTableQName, mdTableHandler, mdMetaData);
                    mdMetaDataArray[i] = mdMetaData;
                }
                return mdMetaDataArray;
            } finally {
                JccConnectionManager.getInstance().closeFix(ch);
            }
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    /**
     * Fills the type, settings, descriptor table name and configs. configs is an n-by-2 array of
     * config name and value pairs, so two configs give a 2x2 array.
     */
    private void fillMdMetaData(
            String idxTableQName, MDTableHandler mdTableHandler, 
            MdMetaData mdMetaData) throws SQLException {
        String mdName = mdMetaData.name;
        mdMetaData.type = mdTableHandler.getMDType(mdName);
        mdMetaData.settings = mdTableHandler.getMDSettings(mdName);
        mdMetaData.tableName = MDTableHandler.getMDTableName(idxTableQName, mdName);
        String[] configNames = mdTableHandler.getMDConfigs(mdName);
        mdMetaData.configs = new String[configNames.length][2];
        for(int i = 0; i < configNames.length; i++) {
            String configName = configNames[i];
            mdMetaData.configs[i][0] = configName;
            mdMetaData.configs[i][1] = mdTableHandler.getMDConfig(mdName, configName);
        }
    }

    /**
     * Translates the RegenerationChecker result: 0 stays 0, 1 becomes -1 and 2 becomes 1. Any
     * other value throws, and the catch then returns -1 as well if the handler does not throw.
     */
    public int idxCompatibility(
            TableOpInfo tableOpInfo, boolean isJChemTable
    ) throws RemoteException { 
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("tableOpInfo=" + tableOpInfo);
        }
        try {
            ConnectionHandler ch = 
                    getConnectionHandler(tableOpInfo,
                    ModuleInfo.create(MiscellaniousImpl.class, "idxCompatibility"));
            try {                
                DatabaseProperties dp = new DatabaseProperties(ch, !isJChemTable);

                // The index table name is upper-cased before the check.
                int i = RegenerationChecker.isRegenerationNeeded(tableOpInfo.getIndexTableQName().toUpperCase(), dp);
                
                if (i == 0) {
                    return 0;
                } else if (i == 1) {
                    return -1;
                } else if (i == 2) {
                    return 1;
                } else {
                    throw new IllegalArgumentException("Unknown index compatibility value: " + i);
                } 
            } finally {
                JccConnectionManager.getInstance().closeFix(ch);
            }
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return -1;
        }        
    }

    private ConnectionHandler getConnectionHandler(
            TableOpInfo tableOpInfo, ModuleInfo moduleInfo) throws Exception {
        return JccConnectionManager.getInstance().
                    createConnectionHandler(
                            tableOpInfo.getSessionInfo(),
                            tableOpInfo.getJcpropTableName(),
                            moduleInfo);
    }

    @Override
    public Map<String, String> getChemTermsMap(TableOpInfo tableOpInfo) throws RemoteException {
        try {
            Map<String, String>  chemTermsMap = new HashMap<String, String>();
            ConnectionHandler ch = getConnectionHandler(tableOpInfo,
                    ModuleInfo.create(MetaData.class, "ctmap"));
            try {
                // Keys are chemical terms and values are column names. If two columns report the
                // same term, the later column in the array overwrites the earlier one.
                DatabaseProperties dprops = new DatabaseProperties(ch, true);
                String[] columnNames = dprops.getChemTermColumns(tableOpInfo.getIndexTableQName());
                for (int i = 0; i < columnNames.length; i++) {
                    chemTermsMap.put(
                            dprops.getChemTermForColumn(tableOpInfo.getIndexTableQName(), columnNames[i]),
                            columnNames[i]);
                }
            } finally {
                JccConnectionManager.getInstance().closeFix(ch);
            }
            return chemTermsMap;
        } catch (Throwable error) {
            // Unlike the other methods here, this one returns whatever the error handler returns.
            return RmiExceptionHandler.handleError(logger, error);
        }
    }
}
