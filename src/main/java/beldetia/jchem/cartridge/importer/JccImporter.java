/*
 * Loads structure records from a file into a database table, one INSERT per record. The static
 * entry point mainUc parses command-line options and opens a connection with auto-commit off. It
 * creates the table and its id sequence when the table is missing, then feeds each record into one
 * JccImporter instance. An instance reads the table's column list once at construction. For each
 * row, callers call setColValue for every column and then execute, which reuses or rebuilds the
 * prepared INSERT, binds the values, runs it and frees temporary LOBs. close releases the
 * statements and any LOBs left over.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.db.SettingsHandler;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class JccImporter
{

	private static final Logger logger
		= Logger.getLogger(JccImporter.class.getName());

	/**
	 * The constructor stores the mode, and closeAndPrepareIfNeeded rebuilds the statement when the
	 * mode differs from the last one, but the SQL built by getPstmtForInsert does not depend on
	 * it.
	 */
	public static final int UPDATE = 0;
	public static final int INSERT = 1;
	public static final int INSERT_WITH_ID = 2;

	int mode;
	Connection con;
	String tableName;
	String idColName;
	String idSeqName;
	PreparedStatement pstmt = null;
	long totalMemoryAt1000 = 0;


	/**
	 * One table column: its upper-cased name and java.sql.Types code from the metadata, plus the
	 * value to bind for the current row. getField returns the same Field object for every row, so
	 * its value is overwritten row by row.
	 */
	public static class Field
	{
		String name;
		int type;
		Object value;
	}

	/**
	 * All columns of the table in metadata order, filled once by getFieldsFromDB.
	 */
	Field[] fields = null;
	/**
	 * Columns set for the current row, in setColValue order; that order fixes both the INSERT
	 * column list and the bind positions, and execute clears it.
	 */
	private final ArrayList<Field> activeFieldList = new ArrayList<>();

	/**
	 * Temporary LOBs bound into the current statement; they must stay alive until executeUpdate
	 * has run and are then freed by cleanUpTmpLobs.
	 */
	private final ArrayList<BLOB> tmpBlobs = new ArrayList<>();
	private final ArrayList<CLOB> tmpClobs = new ArrayList<>();

	public JccImporter(Connection con, final int mode, final String tableName,     final String idColName, final String idSeqName)
		throws SQLException
	{

		this.mode = mode;
		this.con = con;
		this.tableName = tableName;
		this.idColName = idColName;
		this.idSeqName = idSeqName;

		// fields must be filled before any setColValue, since getField searches it.
		getFieldsFromDB();

	}

	private void getFieldsFromDB() throws SQLException
	{
		try (Statement stmt = con.createStatement())
		{
			// The always-false predicate returns no rows, so only the result set metadata is read,
			// giving column names and types without scanning the table.
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 2"))
			{
				ResultSetMetaData rmd = rs.getMetaData();
				
				
				int cols = rmd.getColumnCount();

				fields = new Field[cols];

				for(int i=0; i<cols; i++)
				{
					Field field = new Field();
					// Names are upper-cased so getField, which upper-cases its argument, matches
					// regardless of case.
					field.name = rmd.getColumnName(i+1).toUpperCase();
					field.type = rmd.getColumnType(i+1);

					fields[i] = field;
				}
			}
		}
	}

	private PreparedStatement getPstmtForInsert() throws SQLException
	{
		// Build the INSERT statement; the id column is filled from the sequence.

		StringBuilder sb = new StringBuilder(1000);

		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (\n"+idColName);

		StringBuilder values = new StringBuilder(idSeqName + ".nextval");


		// With id column ID, sequence T_PKSQ and active fields STRUCTURE and MW, this yields
		// INSERT INTO T (ID, STRUCTURE, MW) VALUES (T_PKSQ.nextval,?,?), with line breaks after
		// the commas.
		for(int x=0; x<activeFieldList.size(); x++)
		{
			Field field = activeFieldList.get(x);

			// values always starts with the sequence call, so every active column is preceded by a
			// separator.
			if(values.length() > 0)
			{
				sb.append(",\n");
				values.append(",");
			}
			sb.append(field.name);
			values.append("?");

		}

		sb.append(") ");
		sb.append("VALUES (" + values + ")");

		if (logger.isLoggable(Level.FINE))
			logger.fine("INSERT SQL: " + sb);

		return con.prepareStatement(sb.toString());
	}

	/**
	 * lastPstmtMode and pstmtFieldList record which mode and column list the current pstmt was
	 * built for.
	 */
	private int lastPstmtMode = 0;

	private PreparedStatement getSeqPstmt;

	private ArrayList<Field> pstmtFieldList = null;

	private void closeAndPrepareIfNeeded() throws SQLException
	{
		boolean pstmtNeeded = false;

		// Field has no equals of its own, so the lists match only when they hold the same Field
		// objects in the same order; rows that alternately have and lack an MW property rebuild
		// the statement every time.
		if (pstmt == null || lastPstmtMode != mode || !activeFieldList.equals(pstmtFieldList))
			pstmtNeeded = true;

		lastPstmtMode = mode;

		if (pstmt != null && pstmtNeeded)
			pstmt.close();

		if (pstmtNeeded)
		{
			pstmt = getPstmtForInsert();
			// A copy is kept because activeFieldList is cleared after each execute.
			pstmtFieldList = new ArrayList<>(activeFieldList);
		}
	}

	private Field getField(String name) throws SQLException
	{
		name = name.toUpperCase();

		for(int x=0; x<fields.length; x++)
		{
			Field field = fields[x];

			if(field.name.equals(name))
				return field;
		}


		// An unknown column name fails here, before anything is bound, and the message shows the
		// upper-cased name.
		throw new SQLException("ERROR: field \""+name+"\" is not present in table \""+tableName+"\".");
	}

	private void setValuesForPstmt() throws SQLException, IOException
	{
		// JDBC parameter indexes are 1-based and follow activeFieldList order, matching the column
		// order in the INSERT.
		int pos = 0;

		for(int x=0; x<activeFieldList.size(); x++)
		{
			Field field = activeFieldList.get(x);
			pos++;
			Object value = field.value;
			int type = field.type;

			// Nulls and NaN doubles are both stored as SQL NULL with the column's declared type.
			if(value == null ||
				(value instanceof Double && Double.isNaN(((Double)value).doubleValue()))
			)
			{
				pstmt.setNull(pos, type);
				continue;
			}

			// For BLOB columns a String value is first converted to bytes by
			// ByteArrayConverterUtil; any other value must already be a byte[].
			if(type == java.sql.Types.BLOB)
			{
				byte[] bytes;

				if(value instanceof String)
				{
					bytes = ByteArrayConverterUtil.convertToByteArray((String)value);
				} else {
					bytes = (byte[])value;
				}

				// Values over 2000 bytes are written into a session temporary BLOB and bound by
				// reference, while shorter ones are bound directly; the LOB is kept in tmpBlobs so
				// it can be freed after the INSERT.
				if(bytes.length > 2000)
				{
					BLOB blob = JccImporterOracleSupport.getTmpBLOB(con, bytes);

					tmpBlobs.add(blob);

					pstmt.setBlob(pos, blob);
				} else {
					pstmt.setBytes(pos, bytes);
				}

			} else if(type == java.sql.Types.CLOB)
			{
				final String stringValue = (String)value;

				// CLOB values are split the same way at 32766 characters; a non-String value here
				// fails with ClassCastException.
				if(stringValue.length() > 32766)
				{
					CLOB clob = JccImporterOracleSupport.getTmpCLOB(con, stringValue);

					tmpClobs.add(clob);

					pstmt.setClob(pos, clob);
				} else {
					pstmt.setString(pos, stringValue);
				}
			} else if(type == java.sql.Types.LONGVARBINARY || type == java.sql.Types.BINARY)
			{
				byte[] data = null;

				if(value instanceof String)
				{
					data =  ByteArrayConverterUtil.convertToByteArray((String)value);
				} else {
					data = (byte[])value;
				}

				// Binary columns are streamed with an explicit length taken from the converted
				// array.
				pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
			} else {
				// Other types are left to the driver's own Java-to-SQL mapping.
				pstmt.setObject(pos, value);
			}
		}
	}

	/**
	 * Columns are appended in call order; setting one column twice lists it twice, and both
	 * positions bind the latest value because they share one Field.
	 */
	public void setColValue(final String colName, final Object value) throws SQLException
	{
		Field f = getField(colName);
		f.value = value;
		activeFieldList.add(f);
	}

	public void execute() throws SQLException, IOException
	{

		// The statement must match activeFieldList before values are bound, and LOBs can be freed
		// only after executeUpdate has used them; clearing the list last readies it for the next
		// row. Nothing is committed here, and if a step throws, the list and temporary LOBs stay
		// until close.
		closeAndPrepareIfNeeded();

		setValuesForPstmt();
		pstmt.executeUpdate();

		cleanUpTmpLobs();

		activeFieldList.clear();
	}

	private void cleanUpTmpLobs() throws SQLException
	{
		// freeTemporary releases the session-duration LOBs made by JccImporterOracleSupport, which
		// otherwise last until the session ends.
		for(CLOB c : tmpClobs)
			c.freeTemporary();

		tmpClobs.clear();

		for(BLOB b : tmpBlobs)
			b.freeTemporary();

		tmpBlobs.clear();
	}

	/**
	 * Frees leftover temporary LOBs, for example from a failed execute, and closes the statements;
	 * the connection itself stays open.
	 */
	public void close() throws SQLException
	{
		cleanUpTmpLobs();

		if (pstmt != null)
			pstmt.close();

		if(getSeqPstmt != null)
			getSeqPstmt.close();

	}

	public static void main(final String[] args) throws Throwable
	{
		mainUc(args);
	}

	/**
	 * Returns the number of records inserted.
	 */
	public static long mainUc(final String[] args) throws Throwable
	{
		String  driverClassName = "oracle.jdbc.OracleDriver",
				url = null,
				login = null,
				password = null,
				tableName = null,
				idColName = null,
				idSeqName = null,
				structColName = null,
				fileName = null,
				fieldToColMapString = null;

		boolean sqlTrace = false;

		long requestedRecordCount = Long.MAX_VALUE;

		// Each option that takes a value consumes the next argument; any unknown argument aborts
		// with an IllegalArgumentException naming it.
		for(int i=0; i<args.length; i++)
		{
			final String arg = args[i];

			if(arg.equals("--driver"))
			{
				driverClassName = args[++i];
			} else if(arg.equals("--url"))
			{
				url = args[++i];
			} else if(arg.equals("--login") || arg.equals("-l"))
			{
				login = args[++i];
			} else if(arg.equals("--password") || arg.equals("-p"))
			{
				password = args[++i];
			} else if(arg.equals("--inputfile"))
			{
				fileName = args[++i];
			} else if(arg.equals("--field-col-map"))
			{
				fieldToColMapString = args[++i];
			} else if(arg.equals("--table"))
			{
				tableName = args[++i];
			} else if(arg.equals("--pk-col"))
			{
				idColName = args[++i];
			} else if(arg.equals("--pk-seq"))
			{
				idSeqName = args[++i];
			} else if(arg.equals("--struct-col"))
			{
				structColName = args[++i];
			} else if(arg.equals("--record-count"))
			{
				requestedRecordCount = Long.parseLong(args[++i]);
			} else if(arg.equals("--sql-trace"))
			{
				sqlTrace = true;
			} else
			{
				throw new IllegalArgumentException(args[i]);
			}
		}

		if(structColName == null)
			structColName = "structure";

		Map<String, String> fieldToColMap = new HashMap<String, String>();

		if(fieldToColMapString != null)
		{
			// The map string holds semicolon-separated field=column pairs, each split at its first
			// '='; MW=mol_weight;NAME=cmp_name maps property MW to column mol_weight and NAME to
			// cmp_name. Properties not in the map are not imported.
			StringTokenizer stzer = new StringTokenizer(fieldToColMapString, ";");

			while(stzer.hasMoreTokens())
			{
				final String mapItem = stzer.nextToken();
				final int esIdx = mapItem.indexOf('=');

				final String f = mapItem.substring(0, esIdx);
				final String c = mapItem.substring(esIdx+1);

				fieldToColMap.put(f, c);
			}
		}


		Throwable error = null;

		long recordCount = 0;

		Connection conn = getConnection(driverClassName, url, login, password);

		try
		{

			// Enables Oracle session SQL tracing before any import statement runs.
			if(sqlTrace)
			{
				try (Statement stmt = conn.createStatement())
				{
					stmt.execute("alter session set events '10046 trace name context forever, level 12'");
				}
			}

			// The table check may swap null id column and sequence names for defaults, so the
			// returned names are used from here on.
			String[] idColSeq = checkCreateTable(conn, tableName, idColName,
					idSeqName, structColName);
			idColName = idColSeq[0];
			idSeqName = idColSeq[1];

			long start = System.currentTimeMillis();

			JccImporter jcimp = new JccImporter(conn, JccImporter.INSERT, tableName, idColName, idSeqName);

			try (InputStream is = new BufferedInputStream(new FileInputStream(fileName)))
			{
				MRecordReader recordReader = MFileFormatUtil.createRecordReader(is, null);

				long tt1 = 0;
				long tt2 = 0;

				long t1, t2, t3;

				t1 = System.nanoTime();

				// Stops at end of input or after --record-count records.
				for(MRecord rec = recordReader.nextRecord(); rec != null && recordCount<requestedRecordCount; rec = recordReader.nextRecord())
				{
					String header = recordReader.getHeaderAsString();
					String footer = recordReader.getFooterAsString();

					// The stored structure text is the reader's header, then the record text, then
					// the footer, each only if present.
					StringBuilder source = new StringBuilder();

					if(header != null)
						source.append(header);

					source.append(rec.getString());

					if(footer != null)
						source.append(footer);

					jcimp.setColValue(
						structColName, source.toString());

					MPropertyContainer propContainer = rec.getPropertyContainer();

					String[] keys = propContainer.getKeys();

					for(String key : keys)
					{
						String colName = fieldToColMap.get(key);

						if(colName == null)
							continue;

						String value = MPropHandler.convertToString(propContainer, key);

						jcimp.setColValue(colName, value);
					}

					// tt1 sums time spent reading and preparing records (t1 is reset after each
					// insert, so the next read is counted), while tt2 sums time inside execute.
					t2 = System.nanoTime();

					jcimp.execute();

					t3 = System.nanoTime();

					tt1 += (t2-t1);
					tt2 += (t3-t2);

					recordCount++;

					if((recordCount % 1000) == 0)
					{
						// Every 1000 records, the count and both accumulated times, in whole
						// seconds, go to stderr and the times reset, so sub-second totals show as
						// 0.
						System.err.println("" + recordCount + "[" + tt1/1000000000 + ", " + tt2/1000000000 +  "], ");

						tt1 = tt2 = 0;
					}

					if((recordCount % 10000) == 0)
					{
						// Commits every 10000 records because auto-commit is off; the last partial
						// batch is committed after the loop.
						conn.commit();
					}

					t1 = System.nanoTime();
				}
			} finally
			{
				// The importer is closed even when reading or inserting fails, which frees its
				// statement and temporary LOBs.
				jcimp.close();
			}

			conn.commit();

			long stop = System.currentTimeMillis();

			System.out.println("Took " + ((stop-start)/1000) + " seconds to import " + fileName + " into " + login + "." + tableName);
		} catch(Throwable throwable)
		{
			// The failure is kept so the connection can be closed first; the inner finally then
			// rethrows it, and it takes precedence over any exception from close.
			error = throwable;
		} finally {
			try
			{
				conn.close();
			} finally
			{
				if(error != null)
					throw error;
			}
		}

		return recordCount;
	}

	private static String[] checkCreateTable(Connection conn, String tableName,
			String idColName, String idSeqName, String structColName) throws SQLException
	{
		// An existence probe that returns no rows: it succeeds whenever the table exists and is
		// readable.
		String sql = "select count(*) from " + tableName + " where 1 = 2";

		try
		{
			try (Statement stmt = conn.createStatement())
			{
				stmt.execute(sql);

				// When the table exists, no sequence is created; the default name tableName_pksq
				// is returned without checking that it exists.
				if(idColName == null)
				{
					idColName = "id";
				}
				if(idSeqName == null)
					idSeqName = tableName + "_pksq";
			}
			return new String[] { idColName, idSeqName };
		} catch(SQLException sqlEx)
		{
			// ORA-00942, or table not found in the H2 stand-in for Oracle
			if(sqlEx.getErrorCode() == 942 || "42S02".equals(sqlEx.getSQLState()) || "42S04".equals(sqlEx.getSQLState()))
			{
				// table or view does not exist

				idSeqName = createSequence(conn, tableName, idSeqName);
				// The sequence is created before the table, and both helpers fill in the same
				// defaults as the branch above.
				idColName = createTable(conn, tableName, idColName, structColName);
				return new String[] { idColName, idSeqName };
			} else
			{
				throw sqlEx;
			}
		}
	}

	private static String createSequence(Connection conn, String tableName,
			String idSeqName) throws SQLException
	{
		if(idSeqName == null)
			idSeqName = tableName + "_pksq";

		// The DDL text comes from OracleColumnSettings for the given name.
		String sql = OracleColumnSettings.INSTANCE.createSequenceString(idSeqName);

		try (Statement stmt = conn.createStatement())
		{
			if (logger.isLoggable(Level.INFO))
				logger.info("Creating sequence: " + sql);
			stmt.execute(sql);
		}

		return idSeqName;
	}

	private static String createTable(Connection conn, String tableName,
			String idColName, String structColName) throws SQLException
	{
		// For table T with defaults, the SQL is create table T (id number primary key, structure
		// clob), plus lob(structure) store as (cache) on databases other than H2. Only these two
		// columns are created, so mapped property columns must already exist or getField fails.
		if(idColName == null)
			idColName = "id";

		// the H2 stand-in for Oracle has no LOB storage clause
		String sql="create table " + tableName + " (" + idColName + " number primary key, " + structColName + " clob)"
			+ ("H2".equals(conn.getMetaData().getDatabaseProductName()) ? "" : " lob(" + structColName + ") store as (cache)");

		try (Statement stmt = conn.createStatement())
		{
			stmt.execute(sql);
		}

		return idColName;
	}

	private static Connection getConnection(String driverClassName, String url, String login,
			String password) throws SQLException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException
	{
		// Settings from SettingsHandler are the base, and each non-null argument overrides its
		// key.
		SettingsHandler sh = new SettingsHandler();

		Properties settings = sh.getSettings();

		if(url != null) settings.put("connection.jdbcUrl", url);

		if(driverClassName != null) settings.put("connection.jdbcDriver", driverClassName);
		if(login != null) settings.put("connection.login", login);
		if(password != null) settings.put("connection.password", password);

		ConnectionHandler conh = new ConnectionHandler();
		conh.loadValuesFromProperties(settings);
		conh.connectToDatabase();

		Connection conn = conh.getConnection();
		// Auto-commit is off so that mainUc controls commits in batches.
		conn.setAutoCommit(false);
		return conn;
	}
}
