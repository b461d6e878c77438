/*
 * Writes large LOB values through Oracle JDBC. getTmpCLOB and getTmpBLOB fill a session-duration
 * temporary LOB that the caller binds and later frees, as JccImporter does for values over its
 * size limits. updateBigLOBs writes into an existing row instead: it locks the row with the SELECT
 * ... FOR UPDATE built by createPreparedStatement, then streams each value into the selected LOB
 * locator. When the result set is not Oracle's, it uses plain JDBC Blob and Clob.
 */
package beldetia.jchem.cartridge.importer;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class JccImporterOracleSupport
{
	public static CLOB getTmpCLOB(Connection con, String clobData) throws SQLException, IOException
	{
		// The temporary CLOB is cached and lives for the session unless freed; the caller owns it
		// and must call freeTemporary.
		CLOB tempClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);

		tempClob.open(CLOB.MODE_READWRITE);
		try (Writer tempClobWriter = tempClob.setCharacterStream(1L))
		{
			tempClobWriter.write(clobData);
			tempClobWriter.flush();
		} catch (IOException e)
		{
			// A failed write frees the LOB before rethrowing, so it does not stay allocated.
			tempClob.freeTemporary();
			throw e;
		}

		// Closing ends the open call above; the data stays and the LOB can now be bound.
		tempClob.close();

		return tempClob;
	}

	public static BLOB getTmpBLOB(Connection con, byte[] blobData) throws SQLException, IOException
	{
		BLOB tempBlob = BLOB.createTemporary(con, true, BLOB.DURATION_SESSION);
		tempBlob.open(BLOB.MODE_READWRITE);
		try (OutputStream out = tempBlob.setBinaryStream(1L))
		{
			out.write(blobData);
			out.flush();
		} catch (IOException e)
		{
			tempBlob.freeTemporary();
			throw e;
		}

		tempBlob.close();

		return tempBlob;
	}

	private static void writeToWriter(final Writer writer, final Object value)
			throws IOException, SQLException
	{
		String str = null;

		// byte[] values are converted to text, Strings are written as they are, and Clobs are
		// copied in 4096-character chunks; any other type writes nothing. The writer is always
		// flushed and closed.
		if (value instanceof byte[])
		{
			str = ByteArrayConverterUtil
					.convertToString((byte[]) value);
			writer.write(str, 0, str.length());
		} else if (value instanceof String)
		{
			str = (String) value;
			writer.write(str, 0, str.length());
		} else if (value instanceof Clob)
		{
			final Clob clobVal = (Clob)value;

			try (Reader reader = clobVal.getCharacterStream())
			{
				int read = 0;
				char[] buffer = new char[4096];

				while ((read = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, read);
				}
			}
		}

		writer.flush();
		writer.close();
	}

	public static PreparedStatement updateBigLOBs(Connection con,
			PreparedStatement pstmt, List<JccImporter.Field> bigLOBs, String tableName,
			String idColName, Object id) throws SQLException, IOException
	{
		// Unwrap to the underlying connection.
		Connection retrievedConnection = null;

		// Calls getMetaData().getConnection() repeatedly until it returns the connection it was
		// called on, so con ends as the innermost connection rather than a wrapper.
		do
		{
			if (retrievedConnection != null)
			{
				con = retrievedConnection;
			}
			retrievedConnection = con.getMetaData().getConnection();
		}
		while (retrievedConnection != con);

		boolean prevAutoCommit = con.getAutoCommit();
		// The FOR UPDATE row lock and the LOB writes must stay in one transaction.
		con.setAutoCommit(false);

		if (pstmt == null)
		{
			// A null pstmt is built here and returned, so later calls with the same field list can
			// pass it back.
			pstmt = createPreparedStatement(con, bigLOBs, tableName, idColName);
		}

		pstmt.setObject(1, id);

		try (ResultSet rs = pstmt.executeQuery())
		{
			if (!rs.next())
				throw new SQLException("ERROR: JChem could not set LOB values in table " + tableName
						+ " cd_id=" + id);

			// Column x+1 of the select holds bigLOBs.get(x), because createPreparedStatement lists
			// the fields in the same order.
			for (int x = 0; x < bigLOBs.size(); x++)
			{
				JccImporter.Field field = bigLOBs.get(x);

				OutputStream outstream = null;

				if (field.type == java.sql.Types.CLOB)
				{
					if (rs instanceof OracleResultSet)
					{
						CLOB clob = ((OracleResultSet) rs).getCLOB(x + 1);

						clob.open(CLOB.MODE_READWRITE);

						try (Writer writer = clob.getCharacterOutputStream())
						{
							writeToWriter(writer, field.value);
						} finally
						{
							clob.close();
						}
					} else
					{
						Clob clob = rs.getClob(x + 1);

						try (Writer writer = clob.setCharacterStream(1L))
						{
							writeToWriter(writer, field.value);
						}
					}
				} else
				{
					if (rs instanceof OracleResultSet)
					{
						BLOB blob = ((OracleResultSet) rs).getBLOB(x + 1);

						outstream = blob.getBinaryOutputStream();
					} else
					{
						Blob blob = rs.getBlob(x + 1);

						outstream = blob.setBinaryStream(1L);
					}
					byte[] bytes = null;

					// As in JccImporter, String values for binary columns are converted to bytes,
					// and any other value must be a byte[].
					if (field.value instanceof String)
					{
						bytes = ByteArrayConverterUtil
								.convertToByteArray((String) field.value);
					}
					else
					{
						bytes = (byte[]) field.value;
					}

					try
					{
						outstream.write(bytes);
						outstream.flush();
					} finally
					{
						outstream.close();
					}
				}
			}
		} catch (SQLException | IOException | RuntimeException e)
		{
			// re-enabling auto-commit below would commit what was written so far
			if (prevAutoCommit)
			{
				con.rollback();
			}
			throw e;
		} finally
		{
			// This will not be skipped due to an exception or a close.
			if (prevAutoCommit)
			{
				con.setAutoCommit(true);
			}
		}
		return pstmt;
	}

	private static PreparedStatement createPreparedStatement(Connection con,
			List<JccImporter.Field> bigLOBs, String tableName, String idColName)
			throws SQLException
	{
		// For fields STRUCTURE and DATA, table T and id column cd_id, this gives select
		// STRUCTURE,DATA from T where cd_id= ? for update; valid SQL needs at least one field.
		StringBuilder sql = new StringBuilder("select ");
		int count = 0;

		for (int x = 0; x < bigLOBs.size(); x++)
		{
			JccImporter.Field field = bigLOBs.get(x);

			if (count++ != 0)
				sql.append(",");

			sql.append(field.name);
		}

		sql.append(" from " + tableName + " where " + idColName + "= ? for update");

		return con.prepareStatement(sql.toString());
	}
}
