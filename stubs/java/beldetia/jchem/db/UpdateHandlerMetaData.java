/*
 * Stand-in for the vendor's UpdateHandlerMetaData (JChem library, not served by any registry): what a node needs
 * to know of a structure table to compute its rows.
 */
package beldetia.jchem.db;

import java.io.Serializable;

/**
 * Metadata of a structure table, sent to the nodes that compute its rows.
 */
public class UpdateHandlerMetaData implements Serializable {

    private static final long serialVersionUID = 1L;
}
