package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Objects of this class represent the database session
 * as seen from the client-side.
 */
public class ClientSideSession extends DbSessionBase
{
	private static final Logger logger
		= Logger.getLogger(ClientSideSession.class.getName());

	/** The JDBC Connection object for this session. */
	private final Connection connection;

	/**
	 * Uses the session user as the owner of the chemistry schema.
	 */
	public ClientSideSession(Connection conn)
	{
		this(conn, null);
	}

	/**
	 * Constructs a new ClientSideSession.
	 *
	 * @param conn the JDBC connection for the session.
	 * @param jccOwner the owner of the chemistry schema,
	 *     or null if it is the user of the session.
	 */
	public ClientSideSession(Connection conn, String jccOwner)
	{
		super(jccOwner);
		connection = conn;
	}

	/**
	 * Closes the JDBC connection itself, so this session owns the connection and cannot be used
	 * after this call.
	 */
	public void close() throws SQLException
	{
		connection.close();
	}

	/**
	 * Returns the JDBC Connection object.
	 *
	 * @return the JDBC Connection object.
	 */
	@Override
	public Connection getConnection()
	{
		return connection;
	}

	@Override
	public PreparedStatement prepareStatement(final String stmt) throws SQLException
	{
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Connection: " + connection + " preparing " + stmt);
		return connection.prepareStatement(stmt);
	}

	/**
	 * Client-side sessions keep no statement cache, so this method and prepareStatement both
	 * prepare a new statement on every call.
	 */
	@Override
	public PreparedStatement prepareStatementNoCache(final String stmt)
		 throws SQLException
	{
		return connection.prepareStatement(stmt);
	}

	/**
	 * Nothing is cached on the client side, so there is nothing to invalidate.
	 */
	public void invalidate(final String stmt)
	{
	}

	public String getOracleSessionId()
	{
		return "UNKNOWN";
	}

	public String getJccSessionId()
	{
		return null;
	}

	public boolean isOnServerSide()
	{
		return false;
	}
}
