/*
 * Contract for indexing structures one row at a time, then closing the indexer.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.persist.impl.InputData;

public interface StructureIndexer {

    void index(final String rowid, final InputData structure, final int cdId) throws Exception;

    void close() throws Exception;

}
