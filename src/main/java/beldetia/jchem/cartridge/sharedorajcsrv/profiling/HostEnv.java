package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * The host a profiled component runs on.
 */
public class HostEnv implements Serializable {

    private static final long serialVersionUID = 1L;

    public String hostName;
    public String osName;
    public String osVersion;
    public int nrOfCpus;
    public String cpuVendor;
    /** CPU speed in MHz, 0 if unknown. */
    public int cpuSpeed;
}
