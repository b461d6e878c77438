package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * Puts the rows of an index being built into the structure cache of the index table, as they are inserted.
 */
public interface IndexingCacheLoader {

    /**
     * @param structureRecord the record of an inserted row, with its cd_id and rowid
     */
    void addStructureToCache(StructureRecord structureRecord) throws Exception;

    /**
     * Puts the records added so far into the cache.
     */
    void flush() throws Exception;
}
