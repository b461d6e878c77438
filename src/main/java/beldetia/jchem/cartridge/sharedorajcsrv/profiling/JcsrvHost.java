package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * The JChem Server taking part in a profiled search: its host, container, JVM and JChem versions.
 */
public class JcsrvHost implements Serializable {

    private static final long serialVersionUID = 1L;

    public final HostEnv hostEnv;
    public String jcsrvContainer;
    public String jvmVersion;
    public String jchemVersion;
    public int nrOfThreadsPerOp;

    public JcsrvHost(HostEnv hostEnv) {
        this.hostEnv = hostEnv;
    }
}
