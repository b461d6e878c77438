/*
 * Manages the database session for a search around one ConnectionHandler. acquireSession registers
 * the handler with the shared connection manager. attach gives the search a new handler over the
 * same connection and property table. releaseSession commits, rolls back if the commit fails, and
 * always hands the connection back to the manager.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultStoreProvider implements StoreProvider {
  private static final Logger logger = Logger.getLogger(DefaultStoreProvider.class.getName());
  private final ConnectionHandler connectionHandler;

  /**
   * @param connectionHandler the user's login name, password and property table; gets the connection of each session
   */
  public DefaultStoreProvider(ConnectionHandler connectionHandler) {
    this.connectionHandler = connectionHandler;
  }
  
  @Override
  public void acquireSession() throws SQLException {
    JccConnectionManager.getInstance().setConnection(connectionHandler, ModuleInfo.create(
      DefaultStoreProvider.class, "run jc search"));
  }

  @Override
  public void attach(JChemSearch jchemSearch) {
    // The search gets a new handler rather than the original one; it is built with the third
    // argument set to true, while the stored handler keeps its own settings.
    ConnectionHandler committableCh = new ConnectionHandler(
        connectionHandler.getConnection(), connectionHandler.getPropertyTable(), true);
    jchemSearch.setConnectionHandler(committableCh);    
  }

  @Override
  public void releaseSession() throws SQLException {
    try {
      connectionHandler.getConnection().commit();
    } catch (Exception exception) {
      // A failed commit is logged and then rolled back. If the rollback throws, its SQLException
      // leaves this method only after the finally block has closed the connection.
      if (logger.isLoggable(Level.SEVERE))
        logger.log(Level.SEVERE, exception.getMessage(), exception);            
      connectionHandler.getConnection().rollback();
    } finally {
    // the connection is given back after every search
    JccConnectionManager.getInstance().close(connectionHandler);
      
      if (logger.isLoggable(Level.FINER)) {
        logger.finer("Connection closed for user "  + connectionHandler.getLoginName() 
            + " searching ");
      }
  
    }        
        
    
  }

}
