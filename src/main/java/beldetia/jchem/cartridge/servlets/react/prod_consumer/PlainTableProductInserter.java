package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.interop.reactor.SynthCodeInfo;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.struc.Molecule;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes products into a plain table. For a BLOB or CLOB structure column, a row with an empty LOB
 * is inserted, then selected FOR UPDATE, and the structure is streamed into it. For other column
 * types the structure is bound directly.
 */
public class PlainTableProductInserter extends DbInsertConsumer {

    private static final Log log = LogFactory.getLog(PlainTableProductInserter.class);

	/**
	 * The name of the column where the structure (of the product) is stored
	 */
	protected String productColName;

	/**
	 * JDBC code of {@link #productColName} column
	 */
	protected int productColType;

	/**
	 * JDBC code of {@link #productIdColName} column
	 */
	protected int productIdColType;

	/**
	 * The statement used to insert products into the db if {@link #productColName}
	 * is not a (B|C)LOB, or to insert empty LOB into a LOB column.
	 */
	protected PreparedStatement psInsertEmpty;

	/**
	 * The statement used to lock {@link #productColName} if it is a (B|C)LOB
	 */
	protected PreparedStatement psSelectForUpdate;

    public PlainTableProductInserter(SessionInfo userInfo, String tableName, String outFormat, String productColName, String productIdColName, SynthCodeInfo synthCodeInfo) throws Exception {
        super(userInfo, tableName, outFormat, productIdColName, synthCodeInfo);

        // The column name is spliced into SQL text, so it is checked before turnOn builds any
        // statement.
        if (productColName == null) {
        	throw new NullPointerException("The name of the product column must not be null");
        }

        this.productColName = productColName;

        turnOn();
    }


    public void turnOn() throws Exception {
        ch = JccConnectionManager.getInstance().createConnectionHandler(userInfo, null, ModuleInfo.create(PlainTableProductInserter.class, "turnOn"));

        try {
            getColTypes();

            // The column types must be read first, because the insert text and the need for a
            // select-for-update both depend on whether the structure column is a LOB.
            createPreparedStatements();
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }

    protected void getColTypes() throws Exception {
		StringBuilder sqlBuffer = new StringBuilder();
		sqlBuffer.append("SELECT ").append(productColName);
		if (productIdColName != null) {
			sqlBuffer.append(", ").append(productIdColName);
		}
		// WHERE 1 = 2 matches no rows, so only the metadata is read. Column 1 is the structure and
		// column 2 is the id.
		sqlBuffer.append(" FROM ").append(tableName).append(" WHERE 1 = 2");

		try (Statement stmt = ch.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sqlBuffer.toString());
		) {
			ResultSetMetaData rsMetaData = rs.getMetaData();
			productColType = rsMetaData.getColumnType(1);
			if (productIdColName != null) {
				// When there is no id column, productIdColType stays 0 and is never used.
				productIdColType = rsMetaData.getColumnType(2);
			}
		} finally {
			Throwable error = null;

			if (error != null) {
				throw new RuntimeException(error);
			}
		}
	}


    protected void createPreparedStatements() throws Exception {
		StringBuilder sqlBuffer = new StringBuilder();
		sqlBuffer.append("INSERT INTO ").append(tableName).append(" (").append(productColName);
		if (productIdColName != null) {
			sqlBuffer.append(", ");
			sqlBuffer.append(productIdColName);
		}
		sqlBuffer.append(") VALUES(");

		// For LOB columns the structure is not a parameter, so the id becomes parameter 1 instead
		// of 2.
		switch (productColType) {
		case Types.BLOB :
			sqlBuffer.append("empty_blob()");
			break;
		case Types.CLOB :
			sqlBuffer.append("empty_clob()");
			break;
		default :
			sqlBuffer.append("?");
		}
		if (productIdColName != null) {
			sqlBuffer.append(", ?");
		}
		sqlBuffer.append(")");

		if (log.isDebugEnabled()) {
			log.debug(sqlBuffer.toString());
		}
		// Generated keys are requested only when the new row cannot be found again by its id.
		psInsertEmpty = ch.getConnection().prepareStatement(sqlBuffer.toString(),
				isLob() && productIdColName == null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);

		if (isLob()) {
			// without a product id column the inserted row is found by its ROWID (the generated key of the insert)
			String pkColName = productIdColName == null ? "ROWID" : productIdColName;
			// If several rows share the id, all of them are locked but only the first row returned
			// is written.
			String sql = "SELECT " + productColName + " FROM " + tableName + " WHERE " + pkColName + " = ? FOR UPDATE";

			if (log.isDebugEnabled()) {
				log.debug(sql);
			}
			psSelectForUpdate = ch.getConnection().prepareStatement(sql);
		}
	}


    @Override
    public void cleanup() throws Exception {
        // Each step runs even if an earlier one failed. Only the last failure is rethrown, and
        // only after the connection has been released.
        Throwable error = null;

        try {
        	if (ch != null) {
        		ch.getConnection().commit();
        	}
        } catch (Throwable tbl) {
        	error = tbl;
        	if(log.isErrorEnabled()) {
        	    log.error("error", tbl);
        	}
        }

        try {
        	if (psInsertEmpty != null) {
        		psInsertEmpty.close();
        		psInsertEmpty = null;
        	}
        } catch (Throwable tbl) {
        	error = tbl;
            if(log.isErrorEnabled()) {
                log.error("error", tbl);
            }
        }

        try {
        	if (psSelectForUpdate != null) {
        		psSelectForUpdate.close();
        		psSelectForUpdate = null;
        	}
        } catch (Throwable tbl) {
        	error = tbl;
            if(log.isErrorEnabled()) {
                log.error("error", tbl);
            }
        }

    	if (ch != null) {
    	    JccConnectionManager.getInstance().close(ch);
    		ch = null;
    	    if(log.isDebugEnabled()) {
    		    log.debug("Connection(Handler) closed");
           	}
        }

        if (error != null) {
        	throw new RuntimeException(error);
        }

    }

    @Override
	public void insertProduct(Molecule product, String productId) throws Exception {
		String struct = MolExporter.exportToFormat(product, outFormat);

		// Parameter order matches the insert text: the structure (non-LOB only) comes first, then
		// the id.
		int paramIdx = 1;
		if (!isLob()) {
			//only to insert non-LOB (like VARCHAR for example) structures
			psInsertEmpty.setObject(paramIdx++, struct, productColType);
		}
		if (productIdColName != null) {
			psInsertEmpty.setObject(paramIdx++, productId, productIdColType);
		}
        psInsertEmpty.execute();

        if (isLob()) {
        	//LOB: write the structure

			if (productIdColName == null) {
				try (ResultSet keys = psInsertEmpty.getGeneratedKeys()) {
					// One row was inserted, so the first key identifies it.
					keys.next();
					psSelectForUpdate.setObject(1, keys.getObject(1));
				}
			} else {
				psSelectForUpdate.setObject(1, productId, productIdColType);
			}
			try (ResultSet rs = psSelectForUpdate.executeQuery()) {
				// The row was just inserted on this connection, so one row is expected; the lock
				// must be held before its LOB is written.
				rs.next();

				if (productColType == Types.BLOB) {
					writeStructureToBlob(rs, struct);
				} else {
					writeStructureToClob(rs, struct);
				}
			}

        }
    }

    /**
     * Writes the given structure into the empty blob at the current
     * row of rs.
     *
     * @param rs resultset
     * @param structure structure string
     * @throws Exception
     */
    protected void writeStructureToBlob(ResultSet rs, String structure) throws Exception {
    	BLOB oraBlob = (BLOB)rs.getBlob(productColName);

    	oraBlob.open(BLOB.MODE_READWRITE);
    	try {
    		try (OutputStream outstream = oraBlob.getBinaryOutputStream()) {
	    		// A null structure is written as zero bytes, leaving the BLOB empty.
	    		byte[] buffer = new byte[0];

	    		if (structure != null) {
					buffer = ByteArrayConverterUtil.convertToByteArray(structure);
	    		}

	    		outstream.write(buffer);
    		}

    	} finally {
    		// The stream is closed first by try-with-resources, then the LOB is closed even if the
    		// write failed.
    		oraBlob.close();
    	}
    }

    /**
     * Writes the given structure into the empty clob at the current
     * row of rs.
     *
     * @param rs resultset
     * @param structure structure string
     * @throws Exception
     */
    protected void writeStructureToClob(ResultSet rs, String structure) throws Exception {
    	CLOB oraClob = (CLOB)rs.getClob(productColName);

    	oraClob.open(CLOB.MODE_READWRITE);
    	try {
    		try (Writer writer = oraClob.getCharacterOutputStream()) {
    	    		writer.write(structure);
    		}
    	} finally {
    		oraClob.close();
    	}
    }

    /**
     * Whether column {@link #productColName} has a LOB type
	 *
	 * @return
	 */
	protected boolean isLob() {
		// Every other type, for example VARCHAR, is bound directly through setObject.
		return productColType == Types.BLOB || productColType == Types.CLOB;
	}

}
