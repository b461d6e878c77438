/*
 * Collects facts about the running server for display. JVM properties, JChem library and table
 * versions and the start directory are read once in the constructor. The JDBC driver version is
 * fetched lazily, through a database connection, the first time getDescription runs.
 * getDescription joins these facts with the heap limit and configuration values into a text
 * report, and getGlobalMemoryInfo reports JVM memory and cached table sizes in megabytes.
 * getInstance shares one lazily created object, though the public constructor also allows separate
 * ones.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.rmi.impl.scanresult.TableScanBaseImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.version.JChemVersionInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Contains a description of the current environment such as JVM vendor, version,etc.
 * 
 *
 */
public class Environment {
	private final static Logger logger = Logger.getLogger(Environment.class.getName());
	
	private static Environment instance;
	
	private String vmVersion;
	private String javaVersion;
	private String vmVendor;
	private String jchemVersion;
	private int jchemTableVersion;
	private String jdbcDriverVersion;
    private String startDirectory;
	
	public static synchronized Environment getInstance() {
		if (instance == null) {
			// Construction can throw from identifyJChemVersion; the instance then stays null and
			// the next call tries again.
			instance = new Environment();
		}
		return instance;
	}
	
	
	public Environment() {
		identifyHostJvm();
		identifyJChemVersion();
        identifyStartDirectory();
	}

	private void identifyHostJvm() {
		vmVendor = System.getProperty("java.vm.vendor");
		javaVersion = System.getProperty("java.version");
		vmVersion = System.getProperty("java.vm.version");
        
        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("java.vm.vendor="+vmVendor
        			+", java.version="+javaVersion
        			+", java.vm.version="+vmVersion);
        }
	}

	private void identifyJChemVersion() {
	    try {
            jchemVersion = JChemVersionInfo.getVersion();
            jchemTableVersion = JChemVersionInfo.getJChemTableVersion();
        } catch (Throwable t) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", t);
            }
            // Version lookup failures, even Errors, are logged and rethrown unchecked, so no
            // Environment is created without version data.
            throw new RuntimeException("Problem identifying versions", t);
        }		
	}
	
    private void identifyStartDirectory() {
        // user.dir is the working directory of the JVM when it started.
        startDirectory = System.getProperty("user.dir");
    }

	public synchronized String getDescription(UserInfo userInfo) throws Exception {
		// A connection is opened only while the version is unknown. If the driver reports null,
		// every call opens a connection again. Because the method is synchronized, concurrent
		// callers do not fetch the version twice.
		if (jdbcDriverVersion == null) {
			identifyJdbcDriverVersion(userInfo);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Java VM vendor: ").append(vmVendor).append("\n");
		sb.append("Java version: ").append(javaVersion).append("\n");
		sb.append("Java VM version: ").append(vmVersion).append("\n");
		sb.append("JChem version: ").append(jchemVersion).append("\n");
		sb.append("JChem index version: ").append(jchemTableVersion)
				.append("\n");
		sb.append("JDBC driver version: ").append(jdbcDriverVersion)
				.append("\n");
		sb.append("JChem Server start directory: ").append(startDirectory).append("\n");
		
		// Note: If the maximum memory is not known, getHeapMemoryUsage().getMax() returns -1!
		long max = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
		// byteCountToDisplaySize rounds down to whole units; for example, 1610612736 bytes shows
		// as 1 GB.
		sb.append("Maximum memory: ").append(max == -1 ? "undefined" : FileUtils.byteCountToDisplaySize(max)).append("\n");
		
        sb.append("JChem Server database connection: ").append(JccConfig.getInstance().getUrl()).append("\n");
		sb.append("JChem Server uses database super user: ").append(isSuperUserUsed()).append("\n");
		
		return sb.toString();
	}

	private boolean isSuperUserUsed() throws IOException {
        String fallbackOnSuperUser = JccConfig.getInstance().getFallbackOnSuperUser();
        // Only the exact value false rules out the super user. Any other value, including null,
        // falls back to whether a server login is configured.
        if ("false".equals(fallbackOnSuperUser)) {
            return false;
        } else {
            return JccConfig.getInstance().getProperty("oracle.server.login") != null;
        }
    }


    private void identifyJdbcDriverVersion(UserInfo userInfo) throws Exception {
		// create a DB connection. no Statement or other resources, just the connection
		Connection conn = JccConnectionManager.getInstance().getConnection(
								userInfo, ModuleInfo.create(Environment.class, "getJdbcVersion"));
		try {
			DatabaseMetaData metaData = conn.getMetaData();
			jdbcDriverVersion = metaData.getDriverVersion();
			
			if (logger.isLoggable(Level.INFO)) {
				logger.info("JDBC driver version: "+jdbcDriverVersion);
			}
		}finally{
			// Closing in finally returns the connection to the manager even when reading the
			// metadata fails.
			JccConnectionManager.getInstance().close(conn);
		}
	}

	
	///// 	getter methods 		/////
	
	
	/**
	 * Gets the version of the Java Virtual Machine (java.vm.version)
	 */
	public String getVmVersion() {
		return vmVersion;
	}

	/**
	 * Gets the version of java (java.version)
	 */
	public String getJavaVersion() {
		return javaVersion;
	}

	/**
	 * Gets the vendor of the java virtual machine (java.vm.vendor)
	 */
	public String getVmVendor() {
		return vmVendor;
	}
	
	/**
	 * Gets the version of the jchem libraries
	 */
	public String getJchemVersion() {
		return jchemVersion;
	}

	/**
	 * Gets the version of the jchem tables
	 */
	public int getJchemTableVersion() {
		return jchemTableVersion;
	}
	
	/**
	 * Gets the version of the JDBC Driver
	 */
	public String getJdbcDriverVersion() {
		return jdbcDriverVersion;
	}
	
    public GlobalMemoryInfo getGlobalMemoryInfo() {
        // One mebibyte. Each byte count below is divided by it using integer division, so 1572864
        // bytes becomes 1.
        long d = 1024 * 1024;
        GlobalMemoryInfo ginfo = new GlobalMemoryInfo();
        ginfo.totalJvmMemory = Runtime.getRuntime().totalMemory() / d;
        ginfo.freeJvmMemory = Runtime.getRuntime().freeMemory() / d;
        ginfo.maxJvmMemory = Runtime.getRuntime().maxMemory() / d;
        // Left null here; SearchCloud.getGlobalMemoryInfo sets node to each node's host:port on
        // the records it gathers.
        ginfo.node = null;
        Hashtable<String, Long> ctables = 
                CacheManager.INSTANCE.getCachedTables();
        // One row per cached table, sized from the table count taken before iteration.
        String[][] ctableArray = new String[ctables.size()][];
        Iterator<String> iterator = ctables.keySet().iterator();
        int ix = 0;
        while (iterator.hasNext()) {
            String name = iterator.next();
            Long value = ctables.get(name);
            // A table name that maps to no index keeps its raw name behind a ~ prefix, so it can
            // be told apart from index names.
            String idxName = TableScanBaseImpl.getIndexNameByIdxTableQName(name);
            if (idxName == null)
                idxName = "~" + name;
            // Each row holds the display name and the cached size in megabytes, as text.
            String[] pair = { idxName, String.valueOf(value / d) };
            ctableArray[ix] = pair;
            ix++;
        }
        ginfo.cachedTables = ctableArray;
        return ginfo;
    }
}
