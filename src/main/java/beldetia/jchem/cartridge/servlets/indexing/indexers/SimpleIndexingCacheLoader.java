/*
 * Feeds newly indexed structure records into the cache that belongs to the index table. The
 * constructor unloads and reloads that cache, then looks it up. addNewRecords pushes each batch
 * into it as pure inserts. getAutomaticFlushSize gives the base class a batch size of 100.
 */
package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.util.ConnectionHandler;

import java.util.Collections;
import java.util.List;

public class SimpleIndexingCacheLoader extends IndexingCacheLoaderBase {

    private final JChemCache cache;

    public SimpleIndexingCacheLoader(final ConnectionHandler ch, final IndexingInfo ii) throws Exception {
        super(ch);

        final AdminImpl adminImpl = new AdminImpl();
        // Unloading first drops any copy already loaded, so the cache is reloaded from the current
        // state.
        adminImpl.unLoadCache(ii);
        adminImpl.loadCache(ii, false, false);

        // The lookup comes after the reload so that the reference points to the cache just loaded;
        // the last argument is the negation of isJchemTable.
        cache = CacheManager.INSTANCE.findCache(ch, ii.getIndexTableQName(), !ii.isJchemTable());

    }

    @Override
    protected void addNewRecords(final List<StructureRecord> insertRecords) throws Exception {
        // Records are only ever inserted here: both the update list and the trailing int array are
        // passed empty.
        final List<StructureRecord> updateRecords = Collections.emptyList();
        cache.editStructureRecords(insertRecords, updateRecords, new int[0]);
    }

    @Override
    protected int getAutomaticFlushSize() {
        return 100;
    }

}
