/*
 * Saves reaction products into a JChem table through an UpdateHandler bound to a connection opened
 * during construction. The constructor calls turnOn, which obtains a connection handler for the
 * JChem table and then builds the UpdateHandler; if that fails, cleanup runs and the error is
 * rethrown. For each product, consume calls insertProduct, which exports the molecule in
 * outFormat, optionally sets its id, and runs one insert. Once inserting is done, cleanup closes
 * the handler, commits and returns the connection to JccConnectionManager.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.interop.reactor.SynthCodeInfo;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer that saves products to a JChem table
 */
public class JChemTableProductInserter extends DbInsertConsumer {

    private static final Log log = LogFactory.getLog(JChemTableProductInserter.class);

    /**
     * Name of JChem table the products are stored to
     */
    private final String jcpTableName;

    private UpdateHandler uh;

    public JChemTableProductInserter(SessionInfo userInfo, String tableName, String outFormat, String jcpTableName, String productIdColName, SynthCodeInfo synthCodeInfo) throws Exception {
        super(userInfo, tableName, outFormat, productIdColName, synthCodeInfo);

        this.jcpTableName = jcpTableName;

        // Must stay after the jcpTableName assignment, since turnOn passes that field to
        // createConnectionHandler.
        turnOn();
    }

    @Override
    public void cleanup() throws Exception {
        // Keeps the most recent failure so that every later step still runs, and a failed handler
        // close still leads to a commit and a released connection.
        Throwable error = null;

        try {
            try {
                if (uh != null) {
                    uh.close();
                    uh = null;
                }
            } catch (Throwable tbl) {
                error = tbl;
                tbl.printStackTrace();
            }

            try {
                if (ch != null) {
                    ch.getConnection().commit();
                }
            } catch(Throwable tbl) {
                error = tbl;
                tbl.printStackTrace();
            }

            // Runs even when the commit threw, so the connection is always handed back to the
            // manager.
            if (ch != null) {
                JccConnectionManager.getInstance().close(ch);
                ch = null;
                if(log.isDebugEnabled()) {
                    log.debug("Connection(Handler) closed");
                }
            }
        } finally {
            // Only the last caught failure is rethrown, wrapped in a RuntimeException, after all
            // steps have been attempted.
            if (error != null) {
                throw new RuntimeException(error);
            }
        }

    }

    protected void turnOn() throws Exception {
        ch = JccConnectionManager.getInstance().createConnectionHandler(userInfo, jcpTableName, ModuleInfo.create(JChemTableProductInserter.class, "turnOn"));

        try {
            createUpdateHandler();
        } catch (Exception e) {
            // At this point uh may still be null, so cleanup only commits and releases the
            // connection; if cleanup itself throws, that exception replaces e.
            cleanup();
            throw e;
        }
    }

    private void createUpdateHandler() throws Exception {
        /*Just insert a value of the structure and ignore the rest*/
        if (productIdColName == null) {
            // An empty name makes insertProduct skip setting an id, because it checks for a length
            // greater than zero.
            productIdColName = "";
        }

        uh = new UpdateHandler(ch, 1, tableName, productIdColName);
    }

    @Override
    public void insertProduct(Molecule product, String productId) throws Exception {
        // Requires uh to be non-null, so this fails once cleanup has run.
        uh.setStructure(MolExporter.exportToFormat(product, outFormat));
        if (productIdColName != null && productIdColName.length() > 0) {
            // Index 1 is the first additional column, the productIdColName passed to the
            // UpdateHandler constructor.
            uh.setValueForAdditionalColumn(1, productId);
        }
        uh.execute();
    }

}
