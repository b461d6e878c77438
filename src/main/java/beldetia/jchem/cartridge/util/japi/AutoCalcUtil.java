package beldetia.jchem.cartridge.util.japi;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Chemical Terms an index calculates automatically: those of the Chemical Terms columns of its index table.
 */
public class AutoCalcUtil {

    private AutoCalcUtil() {
    }

    /**
     * @param partition the index partition, or null
     * @return the Chemical Terms expressions of the index's Chemical Terms columns, by column name; none if the
     *     index is not recorded in the cartridge owner's master properties
     */
    public static List<String> getAutoCalcCts(Connection conn, String jccOwner, String schema, String index,
                                              String partition) throws SQLException {
        JcMetaDataFunctions md = new JcMetaDataFunctions(new ClientSideSession(conn, jccOwner));
        String idxQName = md.getIdxQName(schema, index, partition);
        String idxTable = md.getMasterProperty(schema, idxQName + ".idxTable");
        String jcpt = md.getMasterProperty(schema, idxQName + ".JChemProperties");
        List<String> cts = new ArrayList<>();
        if (idxTable == null || jcpt == null) {
            return cts;
        }
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(conn);
        // a property table named without schema is the index owner's
        ch.setPropertyTable(jcpt.indexOf('.') < 0 ? schema + "." + jcpt : jcpt);
        DatabaseProperties props = new DatabaseProperties(ch, true);
        for (String column : props.getChemTermColumns(idxTable)) {
            cts.add(props.getChemTermForColumn(idxTable, column));
        }
        return cts;
    }
}
