/*
 * Stand-in for the vendor's StructureRecordImpl (JChem library, not served by any registry): a structure record
 * held in fields.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.update.StructureRecord;

/**
 * A structure record (see StructureRecord); a new one is empty.
 */
public class StructureRecordImpl implements StructureRecord {

    private static final long serialVersionUID = 1L;

    private long id;

    private String rowid;

    private String structure;

    private int flags;

    private int[] fingerPrints;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getRowid() {
        return rowid;
    }

    @Override
    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    @Override
    public String getStructure() {
        return structure;
    }

    @Override
    public void setStructure(String smiles) {
        this.structure = smiles;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int[] getFingerPrints() {
        return fingerPrints;
    }

    @Override
    public void setFingerPrints(int[] fingerPrints) {
        this.fingerPrints = fingerPrints;
    }
}
