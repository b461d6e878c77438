package beldetia.jchem.cartridge.servlets.indexing.indexers;

import beldetia.jchem.cartridge.rmi.transferobj.IndexEntryData;

/**
 * The index row data of one base-table row, on its way from a producer to an {@link IndexDataConsumer}.
 */
public class IndexEntry {

    private final String rowid;

    private final IndexEntryData indexEntryData;

    public IndexEntry(String rowid, IndexEntryData indexEntryData) {
        this.rowid = rowid;
        this.indexEntryData = indexEntryData;
    }

    public String getRowid() {
        return rowid;
    }

    public IndexEntryData getIndexEntryData() {
        return indexEntryData;
    }
}
