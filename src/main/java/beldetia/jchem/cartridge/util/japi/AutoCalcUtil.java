package beldetia.jchem.cartridge.util.japi;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.NoSuchJccIndexException;

import java.sql.Connection;
import java.sql.SQLException;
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
        try {
            return JccIndexDescriptor.get(new ClientSideSession(conn, jccOwner), indexOwner, indexName, partitionName)
                    .getChemTermExpressions();
        } catch (NoSuchJccIndexException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
