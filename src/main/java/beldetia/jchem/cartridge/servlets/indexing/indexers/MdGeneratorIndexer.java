package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Computes the given molecular descriptors of each indexed structure and stores them in the descriptor tables of
 * the index table, over a connection of its own that is committed when the indexer is closed. A structure that
 * cannot be read goes to the error handler and gets the descriptors of the empty structure.
 */
public class MdGeneratorIndexer implements StructureIndexer {

    private final String[] mdNames;

    private final AtomicInteger counter;

    private final IndexingErrorHandler indexingErrorHandler;

    private final ConnectionHandler ch;

    private final MDTableHandler mdTableHandler;

    /**
     * @param counter counts the structures done
     */
    public MdGeneratorIndexer(IndexingInfo ii, String[] mdNames, AtomicInteger counter,
                              IndexingErrorHandler indexingErrorHandler) throws Exception {
        this.mdNames = mdNames;
        this.counter = counter;
        this.indexingErrorHandler = indexingErrorHandler;
        this.ch = JccConnectionManager.getInstance().getConnectionHandler(ii, getClass().getSimpleName());
        this.mdTableHandler = new MDTableHandler(ch, ii.getIndexTableQName(), !ii.isJchemTable());
    }

    @Override
    public void index(String rowid, InputData structure, int cdId) throws Exception {
        Molecule mol;
        try {
            mol = structure == null || structure.isNull() ? new Molecule()
                    : new MolHandler(structure.getAsByteArray()).getMolecule();
        } catch (Exception e) {
            indexingErrorHandler.handleError(rowid, structure, e);
            mol = new Molecule();
        }
        for (String mdName : mdNames) {
            mdTableHandler.updateMD(mdName, cdId, mol);
        }
        counter.incrementAndGet();
    }

    @Override
    public void close() throws Exception {
        try {
            ch.getConnection().commit();
        } finally {
            JccConnectionManager.getInstance().close(ch);
        }
    }
}
