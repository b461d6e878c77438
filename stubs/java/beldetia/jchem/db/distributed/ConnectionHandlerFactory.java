/*
 * Stand-in for the vendor's ConnectionHandlerFactory (JChem library, not served by any registry): how the
 * distributed search code opens and closes database connections.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Opens and closes connection handlers for a user and JChem property table; sent to the nodes, which open their
 * connections with it.
 */
public interface ConnectionHandlerFactory extends Serializable {

    /**
     * @param creatorClass the class that asks for the connection
     * @param information what the connection is for
     */
    ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertyTableName,
                                              Class<?> creatorClass, String information) throws SQLException;

    void closeConnectionHandler(ConnectionHandler connectionHandler) throws SQLException;
}
