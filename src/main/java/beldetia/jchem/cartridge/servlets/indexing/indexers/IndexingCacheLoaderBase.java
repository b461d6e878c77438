package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache loader that collects the records of inserted rows and hands them on in batches of
 * {@link #getAutomaticFlushSize()}, the rest at {@link #flush()}. Records may be added from several threads.
 */
public abstract class IndexingCacheLoaderBase implements IndexingCacheLoader {

    /** The connection of the indexing operation. */
    protected final ConnectionHandler ch;

    private final List<StructureRecord> pending = new ArrayList<>();

    protected IndexingCacheLoaderBase(ConnectionHandler ch) {
        this.ch = ch;
    }

    @Override
    public synchronized void addStructureToCache(StructureRecord structureRecord) throws Exception {
        pending.add(structureRecord);
        if (pending.size() >= getAutomaticFlushSize()) {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws Exception {
        if (!pending.isEmpty()) {
            addNewRecords(new ArrayList<>(pending));
            pending.clear();
        }
    }

    /**
     * Puts new records into the cache.
     */
    protected abstract void addNewRecords(List<StructureRecord> insertRecords) throws Exception;

    /**
     * @return the number of records collected before they are handed on
     */
    protected abstract int getAutomaticFlushSize();
}
