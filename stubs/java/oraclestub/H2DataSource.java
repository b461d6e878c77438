/*
 * Stand-in for Oracle's connection pool (UCP, see beldetia.jchem.cartridge.util.cpool.OracleDataSource) in the
 * H2 stand-in for Oracle, named by the setting connection.cached.pool.impl: the pooled connections of one login.
 */
package oraclestub;

import beldetia.jchem.cartridge.util.cpool.JCartDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import oracle.ucp.jdbc.PoolDataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A pool of H2 connections of one login. A new connection gets the login's schema (an Oracle user is an H2 user
 * with a schema of the same name) as current schema and first in the search path, and the schema gets a domain
 * {@code ROWID} (unique text by default) for the cartridge's {@code ROWID} columns. A connection given back by
 * {@code close()} is rolled back and kept for reuse.
 */
public class H2DataSource implements JCartDataSource {

    private static final Logger logger = Logger.getLogger(H2DataSource.class.getName());

    private final String url;

    private final String login;

    private String password;

    /** Connections given back, to be reused. */
    private final Deque<PooledConnection> idle = new ArrayDeque<PooledConnection>();

    /** Connections opened since the last purge; the others are closed when given back. */
    private final Set<PooledConnection> current = new HashSet<PooledConnection>();

    private boolean closed;

    private final ConnectionEventListener listener = new ConnectionEventListener() {
        @Override
        public void connectionClosed(ConnectionEvent event) {
            giveBack((PooledConnection) event.getSource(), true);
        }

        @Override
        public void connectionErrorOccurred(ConnectionEvent event) {
            giveBack((PooledConnection) event.getSource(), false);
        }
    };

    public H2DataSource(String url, String login, String password) {
        this.url = url;
        this.login = login;
        this.password = password;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        if (closed) {
            throw new SQLException("The connection pool of " + login + " is closed");
        }
        PooledConnection pooled = idle.pollFirst();
        if (pooled == null) {
            pooled = open();
        }
        return OracleErrors.wrap(pooled.getConnection());
    }

    private PooledConnection open() throws SQLException {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url);
        PooledConnection pooled = ds.getPooledConnection(login, password);
        String schema = '"' + login.toUpperCase() + '"';
        try (Connection conn = pooled.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("SET SCHEMA " + schema);
            stmt.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
            stmt.execute("CREATE DOMAIN IF NOT EXISTS " + schema + ".ROWID AS VARCHAR(36) DEFAULT RANDOM_UUID()");
        } catch (SQLException e) {
            pooled.close();
            throw e;
        }
        pooled.addConnectionEventListener(listener);
        current.add(pooled);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("New connection for " + login);
        }
        return pooled;
    }

    private synchronized void giveBack(PooledConnection pooled, boolean reusable) {
        if (reusable && !closed && current.contains(pooled)) {
            idle.addFirst(pooled);
        } else {
            current.remove(pooled);
            closeQuietly(pooled);
        }
    }

    private static void closeQuietly(PooledConnection pooled) {
        try {
            pooled.close();
        } catch (SQLException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, e.getMessage(), e);
            }
        }
    }

    @Override
    public String getLogin() {
        return login;
    }

    /**
     * Connections opened from now on use the new password; the others are purged.
     */
    @Override
    public synchronized void resetPassword(String password) {
        this.password = password;
        purge(false);
    }

    /**
     * The pool has no settings to read again: nothing to do.
     */
    @Override
    public void reinitialize() {
    }

    /**
     * Closes the idle connections; those in use are closed when given back, whatever the flag.
     */
    @Override
    public synchronized void purge(boolean cleanupCheckedOutConnections) {
        for (PooledConnection pooled : idle) {
            closeQuietly(pooled);
        }
        idle.clear();
        current.clear();
    }

    @Override
    public synchronized void close() {
        closed = true;
        purge(false);
    }

    /**
     * @return null: the pool is not Oracle's UCP
     */
    @Override
    public PoolDataSource getPoolDataSource() {
        return null;
    }
}
