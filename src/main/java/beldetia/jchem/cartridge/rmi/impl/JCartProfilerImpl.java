/*
 * Collects host and JVM details for search profiling and keeps search profiles in a static map
 * keyed by profile id, so all instances and the static local accessors share the same sessions.
 * startSearchProfiling registers an empty profile under a fresh id, stopSearchProfiling attaches
 * the database-side profile to it, and getSearchProfile or getSearchProfileLocal read it back;
 * stop must follow start for the same id.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.profiling.HostEnv;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.JcsrvHost;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.SearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import com.beldetia.version.VersionInfo;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class JCartProfilerImpl implements JCartProfiler {
    private static final Logger logger = Logger.getLogger(JCartProfilerImpl.class.getName());

    /**
     * Ids start at 0 and grow by one per session; the counter is static, so ids are unique only
     * within one JVM run.
     */
    private static final AtomicLong searchProfileIdCounter = new AtomicLong();
    private static final Map<Long, SearchProfile> searchProfiles = new ConcurrentHashMap<Long, SearchProfile>();

    public static boolean isProfiling(SearchInfo searchInfo) {
        // A search counts as profiled whenever its profile id is set; the id is not checked
        // against the map.
        return searchInfo.getProfileId() != null;
    }

    /**
     * Creates the HostEnv object for search profiling.
     */
    public HostEnv createHostEnv() throws RemoteException {
        try {
            HostEnv hostEnv = new HostEnv();
            hostEnv.hostName = getHostName();
            hostEnv.osName = System.getProperty("os.name");
            hostEnv.osVersion = System.getProperty("os.version");
            hostEnv.nrOfCpus = Runtime.getRuntime().availableProcessors();
            // System.getProperty returns null when a JVM does not define this property, and
            // cpuSpeed is reported as 0.
            hostEnv.cpuVendor = System.getProperty("sun.cpu.isalist");
            hostEnv.cpuSpeed = 0;
            return hostEnv;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    /**
     * Creates the JcsrvHost object for search profiling.
     */
    public JcsrvHost createJcsrvHost() throws RemoteException {
        try {
            // The host part is built by createHostEnv, which returns null after an error whose
            // handler does not throw.
            JcsrvHost jcsrvHost = new JcsrvHost(createHostEnv());
            jcsrvHost.jcsrvContainer = "RMI-Server";
            jcsrvHost.jvmVersion = System.getProperty("java.vm.version");
            jcsrvHost.jchemVersion = VersionInfo.getVersion();
            jcsrvHost.nrOfThreadsPerOp = JccConfig.getInstance().getJcSearchThreadsPerCall();
            return jcsrvHost;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
    }

    /**
     * Starts a new search profiling session and returns its ID number.
     */
    public long startSearchProfiling () throws RemoteException {
        SearchProfile searchProfile = new SearchProfile();
        searchProfile.profileId = searchProfileIdCounter.getAndIncrement();
        // The profile is stored before its id is returned, so a caller can look it up right away.
        searchProfiles.put(searchProfile.profileId, searchProfile);
        return searchProfile.profileId;
    }

    /**
     * Sets OraResidentProfile for a search profile session.
     */
    public synchronized void stopSearchProfiling(
            Long sessionId,
            OraSearchProfile oraResidentProfile)
            throws RemoteException {
        try {
            // An id never returned by startSearchProfiling makes get return null, and the
            // resulting NullPointerException goes to handleError.
            searchProfiles.get(sessionId).oraSearchProfile = oraResidentProfile;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    /**
     * Gets search profile for a given session ID.
     */
    public SearchProfile getSearchProfile(Long sessionId) throws RemoteException {
        // Unknown ids yield null; a null sessionId throws NullPointerException because
        // ConcurrentHashMap rejects null keys.
        return searchProfiles.get(sessionId);
    }

    /**
     * Returns the host name.
     */
    public static String getHostName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Queries profile info for a given session ID.
     */
    public static SearchProfile getSearchProfileLocal(long profileId) {
        // The long argument is boxed to Long, matching the keys stored by startSearchProfiling.
        return searchProfiles.get(profileId);
    }

}
