/*
 * Stand-in for the vendor's ResultOnNode (JChem library, not served by any registry): the result of a search on
 * a node.
 */
package beldetia.jchem.db.distributed.rmi.transferobj;

import java.io.Serializable;
import java.util.List;

/**
 * The hits (cd_ids) of a node's search, and the error that ended it (or null).
 */
public class ResultOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Integer> resultContexts;

    private final Throwable exception;

    public ResultOnNode(List<Integer> resultContexts, Throwable exception) {
        this.resultContexts = resultContexts;
        this.exception = exception;
    }

    public List<Integer> getResultContexts() {
        return resultContexts;
    }

    public Throwable getException() {
        return exception;
    }
}
