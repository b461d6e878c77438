package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import beldetia.jchem.base.persist.impl.InputData;

import java.io.Serializable;

/**
 * The part of a search profile measured in the JChem Server (times in milliseconds since the epoch).
 */
public class ComputeSearchProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public long receivedFromOracle;
    public String tableName;
    public String opType;
    public InputData queryStructure;
    public String queryParams;
    public long startSearch;
    public long endSearch;
    public long screeningTime;
    public int screenedCount;
    public int hitCount;
}
