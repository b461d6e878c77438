/*
 * Carries out table administration and user-info changes sent as transfer objects over RMI.
 * process dispatches on the object type: a UserInfo is passed to the shared connection manager,
 * and a JcTableInfo selects create, regenerate, drop or list by its operation code. Each table
 * operation takes a connection handler from the manager and closes it in a finally block. Any
 * failure is turned into a RemoteException by RmiExceptionHandler.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.common.util.CxOptions;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedJchemBaseOptions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.RmiTunnel;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.JcTableInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.sss.search.options.TautomerEqualityMode;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

public class RmiTunnelImpl implements RmiTunnel {
    private static final Logger logger = Logger.getLogger(RmiTunnelImpl.class.getName());
    /**
     * Only these keys are accepted when the options string of a create request is parsed.
     */
    public static final String[] JC_TABLE_CREATE_ALLOWED_OPTIONS = {"ctColCfg", "tableType", "tautomerEqualityMode"};

    @Override
    public Object process(Object param) throws RemoteException {
        try {
            return processUc(param);
        } catch (Throwable throwable) {
            // handleError always throws, so the return below only satisfies the compiler.
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    private Object processUc(Object obj) throws Exception {
        logger.fine("Starting to process " + obj);
        if (obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) obj;
            getCm().changeUserInfo(userInfo);
            return null;
        }
        if (obj instanceof JcTableInfo) {
            JcTableInfo jcTableInfo = (JcTableInfo) obj;
            // Codes 1 to 3 return null; only 4 returns a value, the table name list.
            switch (jcTableInfo.operation) {
                case 1:
                    createJcTable(jcTableInfo);
                    break;
                case 2:
                    regenerateJcTable(jcTableInfo);
                    break;
                case 3:
                    dropJcTable(jcTableInfo);
                    break;
                case 4:
                    return listJcTable(jcTableInfo);
                default:
                    throw new IllegalArgumentException("Invalid op code: " + jcTableInfo.operation);
            }
            return null;
        }
        // Any other object type, including a null parameter, ends up as an exception here.
        throw new IllegalArgumentException("Invalide parameter type: " + obj.getClass().getName());
    }

    public static JccConnectionManager getCm() throws Exception {
        return JccConnectionManager.getInstance();
    }

    /**
     * The property table is created first if it is missing, and the structure table is committed
     * before the handler is closed; the finally block closes the handler even when creation fails.
     */
    private void createJcTable(JcTableInfo jcTableInfo) throws Exception {
        CxOptions opts = new CxOptions(JC_TABLE_CREATE_ALLOWED_OPTIONS, jcTableInfo.options);
        Map<String, String> ctColConfig = getChemTermColsCfg(opts);
        int tableType = getTableType(opts);
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        try {
            if (!DatabaseProperties.propertyTableExists(ch)) {
                DatabaseProperties.createPropertyTable(ch);
            }
            // init structure table options
            int numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            int numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
            int numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            if (jcTableInfo.fpProps != null) {
                // fpProps holds the fingerprint length in bits, then bits per pattern, then
                // pattern length; bits are turned into 32-bit ints with truncating division, so
                // 512 gives 16 and 500 gives 15.
                numberOfInts = jcTableInfo.fpProps[0] / 32;
                numberOfOnes = jcTableInfo.fpProps[1];
                numberOfEdges = jcTableInfo.fpProps[2];
            }
            StructureTableOptions tableOptions = new StructureTableOptions(jcTableInfo.tableName, tableType);
            tableOptions.setFpNumberOfInts(numberOfInts);
            tableOptions.setFpNumberOfOnes(numberOfOnes);
            tableOptions.setFpNumberOfBonds(numberOfEdges);
            tableOptions.setExtraColumnDefinitions(jcTableInfo.colDefs);
            tableOptions.setStandardizerConfig(jcTableInfo.standardizerConfig);
            tableOptions.setAbsoluteStereo(jcTableInfo.absoluteStereo);
            tableOptions.setChemTermColsConfig(ctColConfig);
            // The tautomer mode is set only when given, so the options' own default stays
            // otherwise.
            String tautomerEqualityMode = opts.getStringValue("tautomerEqualityMode");
            if (tautomerEqualityMode != null) {
                tableOptions.setTautomerEqualityMode(TautomerEqualityMode.getType(tautomerEqualityMode));
            }

            UpdateHandler.createStructureTable(
                ch,
                tableOptions
            );

            ch.getConnection().commit();
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }

    /**
     * The "tableType" string is converted by the shared options helper; a missing value is passed
     * on as null.
     */
    public static int getTableType(CxOptions opts) {
        String ttString = opts.getStringValue("tableType");
        return SharedJchemBaseOptions.tableTypeStringToInt(ttString);
    }

    /**
     * Returns null when the option is absent. Example: "a=x;b=y=z" gives {A: "x", B: "y=z"}, since
     * only the first '=' splits and keys are upper-cased; a repeated key keeps its last value, and
     * a token with no '=' throws.
     */
    public static Map<String, String> getChemTermColsCfg(CxOptions opts) {
        String optionName = "ctColCfg";
        String ctColCfgString = opts.getStringValue(optionName);
        if (ctColCfgString == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int eqsPos = token.indexOf('=');
            if (eqsPos == -1) {
                throw new IllegalArgumentException("Invalid format for " + optionName + ": " + token);
            }
            map.put(token.substring(0, eqsPos).toUpperCase(), token.substring(eqsPos + 1));
        }
        return map;
    }

    /**
     * Unlike the other operations, this one connects the handler explicitly before use.
     */
    public void regenerateJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        ch.connectToDatabase();
        try {
            // Standardization is requested exactly when a standardizer configuration was sent.
            UpdateHandler.recalculateTable(
                    ch, jcTableInfo.tableName,
                    jcTableInfo.standardizerConfig != null, jcTableInfo.standardizerConfig,
                    null, null, null);
        } finally {
            getCm().close(ch);
        }
    }

    private void dropJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        try {
            UpdateHandler.dropStructureTable(ch, jcTableInfo.tableName);
        } finally {
            getCm().close(ch);
        }
    }

    /**
     * Each name is followed by "{sep}", so tables T1 and T2 give "T1{sep}T2{sep}" and no tables
     * give an empty string.
     */
    private String listJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getCm().getConnectionHandler(jcTableInfo);
        try {
            StringBuilder sb = new StringBuilder();
            DatabaseProperties dbProps = new DatabaseProperties(ch, false);
            Vector<String> names = dbProps.getStructureTableNames();
            for (String tableName : names) {
                sb.append(tableName).append("{sep}");
            }
            return sb.toString();
        } finally {
            getCm().close(ch);
        }
    }

    /**
     * Clears the manager's cached connections for one user; any failure reaches the caller as a
     * RemoteException.
     */
    public void purgeConnectionCache(String userName) throws RemoteException {
        try {
            getCm().purgeCache(userName);
        } catch (Exception e) {
            RmiExceptionHandler.handleError(logger, e);
        }
    }
}
