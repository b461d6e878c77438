/*
 * Stand-in for the vendor's StructureRecord (JChem library, not served by any registry): the in-memory record
 * of one structure table row, sent between a server and its nodes.
 */
package beldetia.jchem.base.storage.update;

import java.io.Serializable;

/**
 * The values of one structure row, as held in a structure cache.
 */
public interface StructureRecord extends Serializable {
}
