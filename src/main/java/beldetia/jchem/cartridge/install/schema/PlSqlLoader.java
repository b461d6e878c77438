/*
 * Runs SQL*Plus-style scripts statement by statement over a JDBC connection. Scripts come from a
 * file, a classpath resource or a stream, and all of them end in load(BufferedReader). That method
 * splits the text on lines starting with "/" and passes each chunk to load0. After each statement,
 * checkErrors queries the catalog error view for the current user and turns any listed error into
 * an SQLException.
 */
package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads PL/SQL statements into database.
 *
 * NOTE: No explicit transaction is started
 *
 */
public class PlSqlLoader {

	private static final Logger logger = Logger.getLogger(PlSqlLoader.class.getName());

	private final Connection conn;

	/**
	 * @param conn Connection to the DB
	 */
	public PlSqlLoader(Connection conn) {
		this.conn = conn;
	}

	public void load(String fileName) throws IOException, SQLException {
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			load(br);
		}
	}

	public void loadFromResource(String resourceName) throws IOException, SQLException {
		try (InputStream resourceStream = getResourceAsStream(resourceName)) {
			load(new BufferedReader(new InputStreamReader(resourceStream)));
		}
	}

	public void loadFromStream(InputStream stream) throws IOException, SQLException { 
		load(new BufferedReader(new InputStreamReader(stream)));
	}

	public void load(BufferedReader br) throws IOException, SQLException {
		StringBuilder source = new StringBuilder(); 
		boolean blockCommentOpen = false;
		String line = br.readLine();

		while (line != null) {
			line = line.trim();

			if (line.toLowerCase().startsWith("whenever") || line.toLowerCase().startsWith("show")) {
				source = new StringBuilder();
				line = br.readLine();
				continue;
			}

			if (line.toLowerCase().startsWith("rem ") || line.startsWith("--")) {
				line = br.readLine();
				continue;
			}

			if (blockCommentOpen) {
				if (line.endsWith("*/")) {
					blockCommentOpen = false;
				}
			} else {
				if (line.startsWith("/*")) {
					blockCommentOpen = true;
					continue;
				}

				if (line.startsWith("/")) {
					load0(source.toString());
					source = new StringBuilder();
				}
				else {
					// The newline prefix keeps line boundaries, so each statement starts with
					// "\n".
					source.append("\n").append(line);
				}
			}

			line = br.readLine();
		}
	}

	private void load0(String sql) throws SQLException {
		try (Statement stmt = conn.createStatement();) {
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("=======================================> Executing <======================================="
							+ "\n" + sql);
				}
				stmt.execute(sql);
			}
			catch (SQLException sqlException) {
				throw new SQLException("Statement " + sql + " failed", sqlException);
			}
			finally {
				// Runs even when execute failed, and matches every object of the current user
				// ("%"). An error left by any earlier compile therefore also fails this statement,
				// and an exception from here replaces the wrapped one.
				checkErrors(conn, null, "%", null);
			}
		}
	}

	public InputStream getResourceAsStream(String resourcePath) {
		// Uses the thread context class loader and throws instead of returning null, so
		// loadFromResource never opens a null stream.
		InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
		if (resourceStream == null) {
			throw new RuntimeException(
					"classpath is: " + System.getProperty("java.class.path") + ": " + resourcePath + " not found as " + getClass().getClassLoader().getResource(getClass().getSimpleName()));
		}
		return resourceStream;
	}

	/*
	 * @param owner Uppercased name of owner or null if current schema should be used
	 * 
	 * @param name Uppercased name of object or name pattern written in SQL syntax
	 *
	 * The returned error text is prepended by the following line:
	 *
	 * owner: type object_name[line_no,position]
	 */
	public static void checkErrors(Connection conn, String owner, String name, PlSqlErrorHandler eh) throws SQLException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("owner=" + owner + ", name=" + name + ", eh=" + eh);
		}
		StringBuilder buffer = new StringBuilder();
		// A null owner makes the query use USER and leaves only the name parameter to bind. The
		// name goes through LIKE, so "%" matches all objects. Each error row becomes a line such
		// as "\nOWNER: PACKAGE BODY PKG[12,5]: text".
		String errorCheckSql = "select owner, type, name,"
				+ " text, line, position from all_errors"
				+ " where owner = " + (owner == null ? "user" : "upper(?)")
				+ " and name like upper(?) order by sequence";
		try (PreparedStatement pstmt = conn.prepareStatement(errorCheckSql)) {
			int idxParam = 1;
			if (owner != null) {
				pstmt.setString(idxParam++, owner);
			}
			pstmt.setString(idxParam++, name);
			try (ResultSet rs = pstmt.executeQuery();) {
				while (rs.next()) {
					String ownerName = rs.getString("owner");
					String type = rs.getString("type");
					String objectName = rs.getString("name");
					String text = rs.getString("text");
					String line = rs.getString("line");
					String position = rs.getString("position");
					// The handler sees only the first row's text, before anything is appended, and
					// may throw its own SQLException ahead of the combined one.
					if (buffer.isEmpty()) {
						if (eh != null) {
							eh.handleErrorText(text);
						}
					}

					buffer.append("\n");
					buffer.append(ownerName + ": " + type + " " + objectName + "[")
							.append(line).append(",").append(position).append("]: ").append(text);
				}
			}
		}

		if (buffer.length() > 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("error=" + buffer);
			}
			// All error rows are thrown together, in sequence order.
			throw new SQLException(buffer.toString());
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("No error");
		}
	}

	/**
	 * Callback given the first error text found by checkErrors before the combined SQLException is
	 * raised.
	 */
	public interface PlSqlErrorHandler {

		/**
		 * Handles error text.
		 * @param errorText first error text
		 */
		void handleErrorText(String errorText) throws SQLException;
	}
}
