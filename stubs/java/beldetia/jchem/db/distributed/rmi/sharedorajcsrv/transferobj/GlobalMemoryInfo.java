/*
 * Stand-in for the vendor's GlobalMemoryInfo (JChem library, not served by any registry):
 * the memory figures of one JChem Server (master or node) for the admin tools.
 */
package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * JVM memory use and cached tables of one server.
 */
public class GlobalMemoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** JVM memory in MB. */
    public long totalJvmMemory;

    public long freeJvmMemory;

    public long maxJvmMemory;

    /** The node (host:port) the figures come from, null for the local server. */
    public String node;

    /** {index name, MB} of each cached table. */
    public String[][] cachedTables;
}
