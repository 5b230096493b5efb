/*
 * Forwards trace events to an I3 logger that the constructor binds and loads under fixed
 * "j2ee.j2c" context values, redirecting stdout at the same time. Each configurationChanged call
 * resolves the I3 logger XML path and builds a fresh level map from that file. log filters each
 * event by level, translates its TraceLevel through the map and looks up a message id and text in
 * the message dictionary. It then hands everything to the logger. log needs configurationChanged
 * to have run first; until then the map is null and every event is dropped.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.trace.plugin.xml.I3loggerMappingConfig;
import com.sydalia.javaperf.trace.plugin.xml.LevelMap;
import com.sydalia.javaperf.trace.plugin.xml.TraceConfig;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * TraceHandler plugin to forward all trace events to the embeded I3 Logger
 */
public final class J2CI3LoggerHandler extends Handler {

    /**
     * The placeholder is resolved through config.expand before use, and the file is read again on
     * every configuration change.
     */
    private static final String DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME = "${indepth.j2ee.home}/config/I3Logger.xml";

    /**
     * The i3 logger configuration file.
     */
    private File i3LoggerConfigurationFile;
   
    private final I3LoggerMessageDictionary i3LoggerMessageDictionary = I3LoggerMessageDictionary.getInstance();

    private long configurationChangedTime;
    
    private I3LoggerTraceLevelMap i3LoggerTraceLevelMap;
    /**
     * Constructor.
     */
    public J2CI3LoggerHandler(String name) {
        super(name);

        // Binds the default context with the same component values that loadLogger receives below.
        LogContext.bindDefaultLogContext("j2ee.j2c", "JE", "JECOL", null,  "JE");
        
        try {
            ProductJavaLog.setOutLogPath("logs/j2ee.j2c.out");
            System.out.println("********* This is a new addition *********");
            SchedulerManager.startScheduler("JE");
        } catch (PssInternalException e) {
            // Fallback when setOutLogPath throws: stdout is pointed straight at the relative file,
            // and any failure doing so is ignored so that construction continues.
            try { System.setOut(new PrintStream(new FileOutputStream( "./logs/j2ee.j2c.out"))); } catch ( Exception e_in ) {} 
            System.out.println("PSJE[WARNING]["+Thread.currentThread().getName()+"] : encountered error " +
            			"in ProductJavaLog.setOutLogPath() "+e.getMessage()+" setting stdout manually <I3LoggerHandler>");
        }
        
        logger = LogService.loadLogger("j2ee.j2c",
                null, "JE", "JECOL", null, "JE", false);
    }

    protected void configurationChanged(TraceConfiguration config,
                                        HandlerConfig handlerConfig) {
        super.configurationChanged(config, handlerConfig);
        // Must be set before the map is built, because createI3LoggerTraceLevelMap reads it back
        // through getI3LoggerConfiguration.
        i3LoggerConfigurationFile = new File(config.expand(DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME));
        // Each change puts a new map instance into the field instead of editing the shared
        // getInstance() map.
        i3LoggerTraceLevelMap = createI3LoggerTraceLevelMap();
    }
    
    private I3LoggerTraceLevelMap createI3LoggerTraceLevelMap() {
	//	 initialize i3 logger level converter
	I3LoggerTraceLevelMap i3LoggerTraceLevelMap = new I3LoggerTraceLevelMap();

	// generate i3 logger level mapping
	File i3LoggerConfigurationFile = getI3LoggerConfiguration();

	// load xml data from i3 log configuration file
	TraceConfig i3Config = new TraceConfig();
	FileReader fr = null;

	try {
	    fr = new FileReader(i3LoggerConfigurationFile);
	    i3Config = TraceConfig.unmarshal(fr);
	} catch (Throwable t) {
	    TraceTrace.log("Could not load I3 logger configuration from "
		    + i3LoggerConfigurationFile + ".");
	    // A missing or unparsable file leaves in place the default mappings set by the
	    // I3LoggerTraceLevelMap constructor.
	    return i3LoggerTraceLevelMap;
	} finally {
	    if (fr != null) {
		try {
		    fr.close();
		} catch (Throwable t) {
		    // this shouldn't happen
		    TraceTrace.unexpected(this, t);
		}
	    }
	}
	
	I3loggerMappingConfig i3LoggerMappingConfig = i3Config
		.getI3loggerMappingConfig();
	
	// Without a mapping section the defaults stay. With one, the defaults are cleared first, so
	// only the listed pairs remain and any unlisted level falls back to FINEST.
	if (i3LoggerMappingConfig != null) {
	    
	    // remove current level mappings, since there are new mappings
	    i3LoggerTraceLevelMap.clearMappings();

	    for (Enumeration level_maps = i3LoggerMappingConfig.enumerateLevelMap(); level_maps
		    .hasMoreElements();) {

		LevelMap levelMap = (LevelMap) level_maps.nextElement();
		try {
		    i3LoggerTraceLevelMap.setLevelMapping(
						levelMap.getTraceLevel(),
						levelMap.getI3Level());
		} catch (UnknownLevelNameException e) {
		    // An invalid pair is logged and skipped, and the pairs before and after it still
		    // apply.
		    TraceTrace.log("Invalid Level mapping: " + e.getMessage() +
						" [ TraceLevel: " +
						e.getTraceLevelName() +
						", I3Level: " +
						e.getI3LoggerLevelName() + " ]");
		}
	    }
	}
	
	return i3LoggerTraceLevelMap;
    }

    /**
     * Returns the i3 logger configuration file currently being used.  
     * @return The I3 Logger configuration file being used by this handler.
     */
    public File getI3LoggerConfiguration() {
        return this.i3LoggerConfigurationFile;
    }

    public void log(HandlerReference handlerRef,
                       long timestamp,
                       TraceLevel traceLevel,
                       Trace trace,
                       Object arg,
                       String msg,
                       Object[] parms,
                       Throwable t,
                       FormatterReference formatterRef) {

        TraceLevel finalLevel = traceLevel;
        if (finalLevel == null)
            finalLevel = TraceLevel.SYSTEM;
        TraceLevel handlerLevel = (handlerRef != null) ? handlerRef.getTraceLevel() : null;
        TraceLevel myLevel = (handlerLevel != null)  ? handlerLevel :  this.level;
        // A larger severity value means less severe. An event is dropped when its number exceeds
        // that of the handler reference's level, or of this handler's own level when the reference
        // gives none. A null event level is checked as SYSTEM.
        if (myLevel != null && finalLevel.severity > myLevel.severity)
            return;        

        if (i3LoggerTraceLevelMap == null) {
            TraceTrace.log(TraceLevel.ERROR, "I3Logger.log0; get TraceLevelMap FAILED");
            return;
        }

        // Passes the original level, so a null level finds no map entry and is logged at FINEST
        // rather than as SYSTEM.
        Level i3level = i3LoggerTraceLevelMap.getI3LoggerLevel(traceLevel);
        if (i3level == null) {
            TraceTrace.log(TraceLevel.ERROR, "I3Logger.log0; getI3LoggerLevel returned NULL");
            return;
        } 
        LogMessage logMessage = null;
        try {

        	// Any failure in the lookup is printed and leaves logMessage null, which selects the
        	// fallback id "0000" with the raw message below.
        	logMessage = i3LoggerMessageDictionary.getLogMessage(traceLevel,arg,msg,parms,t);
        }
        catch ( Throwable t_in ) { t_in.printStackTrace(); }
        if ((t != null)) {
            if (logMessage == null ) 
                logger.log(i3level,"0000",msg,parms,t);
            else {
            	// Parameters from the caller take precedence; the dictionary's parameters are used
            	// only when the caller passed none.
            	if (parms == null)
            		parms = logMessage.getParams();
                logger.log(i3level,logMessage.getMessageId(),logMessage.getMessage(),parms, t);
            }
        } else {
            if (logMessage == null ) 
                    logger.log(i3level,"0000",msg,parms);
            else {
            	if (parms == null)
            		parms = logMessage.getParams();
                logger.log(i3level,logMessage.getMessageId(),logMessage.getMessage(),parms);
            }
        }
        
    }

    /**
     * Records the time of the change and passes the configuration on.
     * @param config Configuration
     */
    public void configurationChanged(Configuration config) {
        // The time is taken before the superclass sees the new configuration.
        configurationChangedTime = System.currentTimeMillis();
        super.configurationChanged(config);
    }
    
    /**
     * Assigned once in the constructor and used by every log call.
     */
    private Logger logger;
}
