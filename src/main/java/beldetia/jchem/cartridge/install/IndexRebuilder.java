/*
 * Walks the indexes listed by the schema's getJcIndexes(null) and decides, one index per call to
 * next(), whether each needs its data recalculated, only an upgrade, or is skipped. Callers loop
 * on next() until it returns null, then use rebuildIndex and getAutoCalcCts on the chosen indexes.
 * All work shares the one Schema and its connection, and the single iterator makes an instance
 * walkable only once.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.util.japi.AutoCalcUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexRebuilder {

    private static final Logger logger = Logger
            .getLogger(IndexRebuilder.class.getName());
    
    public static final int IDXREBUILD_NONE = 0;
    public static final int IDXREBUILD_ASK = 1;
    public static final int IDXREBUILD_ALL = 2; 

    private final Schema schema;
    /**
     * Created once in the constructor and never reset, so a second pass over the indexes needs a
     * new IndexRebuilder.
     */
    private final Iterator<String[]> idxIterator;
   
    public IndexRebuilder(final Schema schema) throws Exception {

        this.schema = schema;

        idxIterator = schema.getJcIndexes(null).iterator();
    }

    /**
     * Returns the next index description or null if there is no more index to process.
     * 
     * @return
     */
    public IdxUpgradeInfo next() throws Exception {

        while (idxIterator.hasNext()) {
            String[] nextIdx = idxIterator.next();
            String idxSchema = nextIdx[0];
            String idxName = nextIdx[1];
            // Only a three-element row carries a partition: {"S","IDX","P1"} gives "P1", while
            // {"S","IDX"} gives null and the index is treated as unpartitioned.
            String idxPartName = nextIdx.length == 3 ? nextIdx[2] : null;

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("idxSchema="+idxSchema+", idxName="+idxName+", idxPartName="+idxPartName);
            }

            // A new session per index, on the schema's shared connection and bound to the
            // cartridge owner name, which the descriptor keeps and getAutoCalcCts later reads.
            DbSession dbSession = new ClientSideSession(schema.getConnection(),
                    schema.getJccOwnerName());

            try {
                JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession,
                        idxSchema, idxName, idxPartName);

                // fingerprint subtype indexes are skipped
                if (idxDesc.getIdxSubType() == 1) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(idxDesc.getIndexSchemaName() + "."
                                + idxDesc.getIndexName()
                                + " is of fingerprint subtype.");
                    }
                    continue;
                }

                // Negative compatibility means the stored data is older and must be recalculated;
                // zero returns an upgrade-only entry; positive falls through to the skip branch.
                if (idxDesc.getIdxCompatibility() < 0) {
                    
                    // index data rebuild is required
                    return new IdxUpgradeInfo(idxDesc, true);
                } else if (idxDesc.getIdxCompatibility() != 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("Version of index data "
                                + idxDesc.getIndexSchemaName() + "."
                                + idxDesc.getIndexName()
                                + " is newer than the current index version.");
                    }
                    // Newer index data is left alone: the loop moves on instead of returning it.
                    continue;
                } else {
                    
                    // index data rebuild is not required, but upgrade could be required
                    return new IdxUpgradeInfo(idxDesc, false);
                }
                
            } catch (Exception e) {
                // A failure on one index is logged and the loop continues, so that index is simply
                // absent from the results instead of aborting the walk.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(
                            Level.SEVERE,
                            ("Error while processing index: "
                                    + idxSchema + "." + idxName + (idxPartName == null ? ""
                                    : idxPartName)), e);
                }
            }
        }
        
        // Also returned on every later call, since the iterator stays exhausted.
        return null;
    }
    
    /**
     * Rebuild the given index.
     * 
     * @param idxName
     * @param partitionName
     * @param skipAutoCalcCt
     * @throws SQLException
     */
    public void rebuildIndex(final String idxName, final String partitionName,
            final boolean skipAutoCalcCt) throws SQLException {

        String partitionClause = partitionName == null ? ""
                : ( " partition " + partitionName);

        // For "S.IDX", partition "P1" and skipAutoCalcCt true this gives "alter index S.IDX
        // rebuild  partition P1 parameters('upgradeOnly=y,skipAutoCalcCt=y')"; with no partition
        // and false, "alter index S.IDX rebuild  parameters('upgradeOnly=y')".
        String sql = "alter index " + idxName + " rebuild " + partitionClause
                + " parameters('upgradeOnly=y"
                + (skipAutoCalcCt ? ",skipAutoCalcCt=y" : "") + "')";

        if (logger.isLoggable(Level.INFO)) {
            logger.info(sql + "...");
        }
        
        schema.executeSql(sql);
    }

    /**
     * Returns a list of auto calculated columns for the given {@link JccIndexDescriptor}.
     * 
     * @param idxDesc
     * @return
     * @throws SQLException
     */
    public List<String> getAutoCalcCts(final JccIndexDescriptor idxDesc) throws SQLException {

        // The owner comes from the descriptor's own session, so the descriptor should be one
        // obtained from next().
        return AutoCalcUtil.getAutoCalcCts(schema.getConnection(), 
                idxDesc.getDbSession().getJccOwner(), idxDesc.getIndexSchemaName(), 
                idxDesc.getIndexName(), idxDesc.getIndexPartitionName());
    }
}
