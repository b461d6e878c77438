package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

/**
 * A started indexing task: its id (to follow it), name and total work.
 */
public class IndexingTask implements Serializable {

    private static final long serialVersionUID = 1L;

    public long taskId;

    public String taskName;

    public int totalWork;
}
