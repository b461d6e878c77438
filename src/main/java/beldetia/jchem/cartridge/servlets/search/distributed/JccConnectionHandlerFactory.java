/*
 * Connects the distributed layer's ConnectionHandlerFactory to the JccConnectionManager singleton.
 * Each new handler is tagged with a ModuleInfo built from the creator class and the information
 * text, and closing hands the handler back to that same manager.
 */
package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Creates and closes connection handlers through JccConnectionManager.
 */
public class JccConnectionHandlerFactory implements ConnectionHandlerFactory {
	@Override
	public ConnectionHandler createConnectionHandler(UserInfo userInfo,
			String jchemPropertyTableName, Class<?> creatorClass, String information) throws SQLException {
		try {
            return JccConnectionManager.getInstance().createConnectionHandler(
                userInfo, jchemPropertyTableName, ModuleInfo.create(creatorClass, information));
        } catch (IOException e) {
            // The interface allows only SQLException, so I/O failures from the manager are
            // wrapped, with the IOException kept as the cause.
            throw new SQLException(e);
        }
	}

	@Override
	public void closeConnectionHandler(ConnectionHandler connectionHandler) throws SQLException {
		JccConnectionManager.getInstance().close(connectionHandler);
	}
}
