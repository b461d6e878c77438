/*
 * Stand-in for the vendor's StructureRecord (JChem library, not served by any registry): the in-memory record
 * of one structure table row, as structure caches hold it and as it is sent between a server and its nodes.
 */
package beldetia.jchem.base.storage.update;

import java.io.Serializable;

/**
 * The values of one structure row, as held in a structure cache (see JChemCache): cd_id, rowid, the structure as
 * SMILES (cd_smiles), the flags (UpdateHandler.RowData flags) and the fingerprint words (cd_fp1..N).
 */
public interface StructureRecord extends Serializable {

    long getId();

    void setId(long id);

    String getRowid();

    void setRowid(String rowid);

    String getStructure();

    void setStructure(String smiles);

    int getFlags();

    void setFlags(int flags);

    int[] getFingerPrints();

    void setFingerPrints(int[] fingerPrints);
}
