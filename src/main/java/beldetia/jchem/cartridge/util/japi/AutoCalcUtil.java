package beldetia.jchem.cartridge.util.japi;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Chemical Terms a JChem index calculates automatically: the expressions of its index table's Chemical
 * Terms columns, as registered in the index's JChem property table.
 */
public class AutoCalcUtil {

    private AutoCalcUtil() {
    }

    /**
     * @param partitionName the index partition, or null
     * @return the Chemical Terms expressions, in the order of their columns
     */
    public static List<String> getAutoCalcCts(Connection conn, String jccOwner, String indexOwner,
            String indexName, String partitionName) throws SQLException {
        JccIndexDescriptor idxDesc;
        try {
            idxDesc = JccIndexDescriptor.get(new ClientSideSession(conn, jccOwner), indexOwner, indexName,
                    partitionName);
        } catch (NoSuchJccIndexException e) {
            throw new SQLException(e.getMessage(), e);
        }
        // a property table named without schema is the index owner's
        String jcpt = idxDesc.getJcptName();
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(conn);
        ch.setPropertyTable(jcpt.indexOf('.') < 0 ? idxDesc.getIndexSchemaName() + "." + jcpt : jcpt);
        DatabaseProperties props = new DatabaseProperties(ch, true);
        List<String> cts = new ArrayList<>();
        for (String column : props.getChemTermColumns(idxDesc.getIdxTableQName())) {
            cts.add(props.getChemTermForColumn(idxDesc.getIdxTableQName(), column));
        }
        return cts;
    }
}
