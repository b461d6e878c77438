/*
 * Tests that JCartProfilerImpl describes the local host and the server, and that search profiles
 * are kept under distinct ids. A profile starts with no OraSearchProfile and holds the very object
 * passed when profiling stops.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.jchem.cartridge.TestDatabase;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.HostEnv;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.JcsrvHost;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.version.JChemVersionInfo;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class JCartProfilerImplTest {

    private final JCartProfilerImpl profiler = new JCartProfilerImpl();

    @Test
    void describesTheHostAndTheServer() throws Exception {
        // The configured thread count of 1 is expected back as nrOfThreadsPerOp.
        TestDatabase.configure("jcSearchThreadsPerCall", "1");
        HostEnv hostEnv = profiler.createHostEnv();
        assertEquals(InetAddress.getLocalHost().getHostName(), hostEnv.hostName);
        assertEquals(Runtime.getRuntime().availableProcessors(), hostEnv.nrOfCpus);

        JcsrvHost jcsrvHost = profiler.createJcsrvHost();
        assertEquals("RMI-Server " + JChemVersionInfo.getVersion() + " 1",
                jcsrvHost.jcsrvContainer + " " + jcsrvHost.jchemVersion + " " + jcsrvHost.nrOfThreadsPerOp);
    }

    @Test
    void searchProfilesAreStartedStoppedAndKept() throws Exception {
        long id = profiler.startSearchProfiling();
        // Each start hands out a new id.
        assertNotEquals(id, profiler.startSearchProfiling());
        assertNull(profiler.getSearchProfile(id).oraSearchProfile);
        OraSearchProfile oraProfile = new OraSearchProfile();
        profiler.stopSearchProfiling(id, oraProfile);
        // assertSame shows the profile keeps the given object itself, not a copy.
        assertSame(oraProfile, profiler.getSearchProfile(id).oraSearchProfile);
    }
}
