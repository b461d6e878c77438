/*
 * Sets up java.util.logging from a properties file named by a system property or by the cartridge
 * configuration. The constructor reads that file, prefixes the log output directory onto
 * file-handler patterns, applies logger levels, feeds the whole set to LogManager, and then
 * attaches per-logger file handlers. Handlers are added last because LogManager.readConfiguration
 * resets the logging setup and would drop handlers added before it. Any failure is printed and
 * rethrown as a RuntimeException.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingConfigurator {

    public static final String DEFAULT_LOGGING_OUTPUT_DIR = "logs";
    public static final String TRACE_LOG_CLASS_NAME = "beldetia.jchem.cartridge.oracleTraceLog";

    public LoggingConfigurator() {
        super();
    try{
            Properties logProps = readLoggingConfigFile();
            injectLoggingOutputDir(logProps);
            setLevels(logProps);
            setLoggingProperties(logProps);
            addFileHandlers(logProps);

            return;
        } catch ( Throwable throwable ){
            throwable.printStackTrace();
        throw new RuntimeException( throwable );
        }

    }

    private Properties readLoggingConfigFile() throws IOException {
        Properties logProps = new Properties();
        
        // The system property takes precedence over the "logging.config.file" entry in the
        // cartridge configuration.
        String loggingConfigFile = System.getProperty(JccConfig.LOGGING_CONFIG_FILE_SYSPROP_KEY);
    	
        JccConfig jccConfig = null;
    	try {
			jccConfig = JccConfig.getInstance();
		} catch (IllegalArgumentException iae) {
			if (loggingConfigFile == null) {
				System.out.println("Config file not found, running without logging.");
				return new Properties();
			}
		}
    	
    	// jccConfig can be null past this point only when loggingConfigFile is already set, so the
    	// dereferences below run only with a loaded configuration.
    	if (loggingConfigFile == null) {
        	loggingConfigFile = jccConfig.getProperty(JccConfig.LOGGING_CONFIG_FILE_KEY);
    	}
    	
    	if (loggingConfigFile == null) {
    		System.err.println("Property "+JccConfig.LOGGING_CONFIG_FILE_KEY+
    				" not found in "+jccConfig.getServerConfigFileName()+" (user.dir="+System.getProperty("user.dir")+")");
    		// An empty result still passes through the later steps, so LogManager is re-read with
    		// no entries at all.
    		return new Properties();
    	}
    
    	try (FileInputStream fin = new FileInputStream(loggingConfigFile)) {
			logProps.load(fin);
		}
    	
        return logProps;
    }

    private void injectLoggingOutputDir(Properties logProps) throws Exception{
    	
    	final String patternKey = "java.util.logging.FileHandler.pattern";
    	
    	// The output directory comes from the system property, then the cartridge configuration,
    	// then "logs" relative to the working directory.
    	String loggingOutputDir = System.getProperty("logging.output.dir");
    	
    	if(loggingOutputDir == null) {
    		try {
				JccConfig jccConfig = JccConfig.getInstance();
		        loggingOutputDir = jccConfig.getProperty("logging.output.dir");
			} catch (IllegalArgumentException iae) {
				loggingOutputDir = null;
			}
    	} 
    	
    	if (loggingOutputDir == null) {
    		loggingOutputDir = DEFAULT_LOGGING_OUTPUT_DIR;
    	}    	

        File f = new File(loggingOutputDir);
    	// An existing non-directory stops setup with IllegalArgumentException; a missing directory
    	// is created.
    	if(f.exists()) {
    		if(!f.isDirectory()) {
    			throw new IllegalArgumentException(loggingOutputDir + " exists but it is not a directory");
    		}
    	} else {
    		f.mkdirs();
    	}
    	
    	// Only the global FileHandler pattern and the trace logger's pattern are prefixed: with
    	// dir "logs" and pattern "trace%u.log" the value becomes "logs" plus the separator plus
    	// "trace%u.log". Other per-logger patterns are used as written.
    	String pattern = logProps.getProperty(patternKey);
    	if (pattern != null) {
    	    logProps.setProperty(patternKey, loggingOutputDir + File.separator + pattern);
    	}    		        

        final String oracleTracePatternKey = TRACE_LOG_CLASS_NAME+".FileHandler.pattern";
        String oracleTracePattern = logProps.getProperty(oracleTracePatternKey);
        if (oracleTracePattern != null) {
            logProps.setProperty(oracleTracePatternKey, loggingOutputDir + File.separator + oracleTracePattern);
        }
    }
    /**
     * For each "<logger>.level" key with a non-empty logger name, records the logger's prior level
     * and sets the parsed one; the bare ".level" key is skipped by the length check. The returned
     * map lets a caller put the levels back; an unknown level name makes Level.parse throw
     * IllegalArgumentException.
     */
    public static Map<Logger,Level> setLevels(Properties logProps) throws Exception {
    	Map<Logger,Level> toBeRestoredTo = new HashMap<>();
        for (Object key : logProps.keySet()) {
            if(!(key instanceof String)) continue;
            String propName = (String) key;
            if(!propName.endsWith(".level") || propName.length() <= ".level".length()) continue;
            
            Logger logger = markRestoreValue(logProps, toBeRestoredTo, propName);
            
            String propValue = logProps.getProperty(propName);
            Level l = Level.parse(propValue);

            logger.setLevel(l);
        }
        return toBeRestoredTo;
    }

	/**
	 * Strips ".level" to get the logger name, so "a.b.level" names logger "a.b". A logger with no
	 * level of its own is recorded with the file's ".level" value, or INFO when that too is
	 * absent.
	 */
	private static Logger markRestoreValue(Properties logProps, Map<Logger, Level> toBeRestoredTo, String propName) {
		String loggerName = propName.substring(0, propName.length() - ".level".length());

            Logger logger = Logger.getLogger(loggerName);
		Level originalLevel = logger.getLevel();
		
		if ( originalLevel == null){
			String global = logProps.getProperty(".level");
			if ( global == null){
				global = "INFO";
			}

			originalLevel = Level.parse(global);
		} 
		
		toBeRestoredTo.put(logger, originalLevel);
		
		return logger;
	}

    /**
     * Creates one FileHandler per "<logger>.FileHandler.pattern" key, using the already prefixed
     * pattern, an optional "<logger>.FileHandler.formatter" class built through its no-argument
     * constructor, and the logger's ".level" entry as the handler level.
     */
    public void addFileHandlers(Properties logProps) throws Exception {
        for (Object key : logProps.keySet()) {
            if(!(key instanceof String)) continue;
            String propName = (String) key;
            if(!propName.endsWith(FILE_HANDLER_PATTERN) || propName.length() <= FILE_HANDLER_PATTERN.length()) continue;
            String loggerName = propName.substring(0, propName.length() - FILE_HANDLER_PATTERN.length());
            // "java.util.logging.FileHandler.pattern" configures LogManager's own FileHandler, not
            // a logger, so it is left to readConfiguration.
            if (loggerName.equals("java.util.logging")) {
                continue;
            }

            String propValue = logProps.getProperty(propName);

            FileHandler fh = new FileHandler(propValue);

            String formatterPropValue = logProps.getProperty(loggerName + ".FileHandler.formatter");
            if (formatterPropValue != null) {
                    fh.setFormatter((Formatter) Class.forName(formatterPropValue).getDeclaredConstructor().newInstance());
                }
            String levelPropValue = logProps.getProperty(loggerName + ".level");

            if (levelPropValue != null) {
                fh.setLevel(Level.parse(levelPropValue));
            }

            Logger.getLogger(loggerName).addHandler(fh);
            // Stops records from also reaching parent handlers, so they go only to this file.
            Logger.getLogger(loggerName).setUseParentHandlers(false);
        }
    }

    private static final String FILE_HANDLER_PATTERN = ".FileHandler.pattern";

    private void setLoggingProperties(Properties logProps) throws IOException {
        // readConfiguration takes a stream, so the modified properties are written to bytes in
        // properties format and read back from memory.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        logProps.store(bout, "JChem Cartridge logging configuration");
        ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

        LogManager.getLogManager().readConfiguration(bin);
    }
}
