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

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Trace handler that forwards trace messages to the I3 logger, translating trace levels into I3
 * levels through a mapping read from I3Logger.xml.
 */
public final class J2CI3LoggerHandler extends Handler {

    /* Default I3LOGGER config file name. */
    private static final String DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME = "${indepth.j2ee.home}/config/I3Logger.xml";

    /* I3LOGGER config file. */
    private File i3LoggerConfigurationFile;

    /* I3LOGGER message mapping dictionary. */
    private final I3LoggerMessageDictionary i3LoggerMessageDictionary = I3LoggerMessageDictionary.getInstance();
    
    /* Last time configuration changed. */
    private long configurationChangedTime;
    
    /* I3 logger mapping dictionary */
    private I3LoggerTraceLevelMap i3LoggerTraceLevelMap;
    
    /** the I3 logger */
    private Logger logger;

    public J2CI3LoggerHandler(String name) {
        super(name);
        // The default log context is bound before the logger is loaded further down, so that the
        // logger is created under these identifiers.
        LogContext.bindDefaultLogContext("j2ee.j2c", "JE", "JECOL", null, "JE");
        
        // The output log path is set before the logger is loaded.
        try {
            // This must run before LogService.loadLogger below, so that output from loading the
            // logger already goes to the j2ee.j2c.out file.
            ProductJavaLog.setOutLogPath("logs/j2ee.j2c.out");
        } catch (PssInternalException e) {
            // Fall back to redirecting stdout manually
            try {
                // The fallback stream is opened relative to the working directory. If this also
                // fails, the error is ignored and stdout is left as it was.
                System.setOut(new PrintStream(new FileOutputStream("./logs/j2ee.j2c.out")));
            } catch (Exception ignored){
            }
            System.out.println("PSJE[WARNING][" + Thread.currentThread().getName() +
                               "] : encountered error in ProductJavaLog.setOutLogPath() " +
                               e.getMessage() + " setting stdout manually <I3LoggerHandler>");
        }
        
        logger = 
            LogService.loadLogger("j2ee.j2c", null, "JE", "JECOL", null, "JE", false);
    }

    /**
     * @see Handler#configurationChanged(TraceConfiguration, HandlerConfig)
     */
    protected void configurationChanged(TraceConfiguration configuration, HandlerConfig handlerConfig) {
        // The base handler applies its own settings first. The mapping is then rebuilt from the
        // file on every configuration change.
        super.configurationChanged(configuration, handlerConfig);
        // Make a file object from the given filename
        i3LoggerConfigurationFile =
            new File(configuration.expand(DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME));
        // Now get the config object.
        this.i3LoggerTraceLevelMap = createI3LoggerTraceLevelMap();
    }

    /**
     * Builds a new level map from the I3 logger configuration file. If the file cannot be opened
     * or parsed, it returns a fresh map with no mappings read from the file.
     */
    private I3LoggerTraceLevelMap createI3LoggerTraceLevelMap() {
        I3LoggerTraceLevelMap i3LoggerTraceLevelMap = new I3LoggerTraceLevelMap();
        
        File i3LoggerConfigurationFile = 
            this.getI3LoggerConfiguration();
        
        TraceConfig traceConfig = 
            new TraceConfig();
        FileReader reader = null;
        try {
            reader = new FileReader(i3LoggerConfigurationFile);
            traceConfig = TraceConfig.unmarshal(reader);
        } catch (Throwable t) {
            TraceTrace.log("Could not load I3 logger configuration from " +
                                i3LoggerConfigurationFile + ".");
            // The finally block still closes the reader on this early return.
            return i3LoggerTraceLevelMap;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {
                    TraceTrace.unexpected(this, t);
                }
            }
        }
        
        I3loggerMappingConfig i3LoggerMappingConfig =
            traceConfig.getI3loggerMappingConfig();
        
        if (i3LoggerMappingConfig != null) {
            // Default mappings are discarded only when the file has a mapping section. Without
            // one, the new map keeps its initial contents.
            i3LoggerTraceLevelMap.clearMappings();
            
            Enumeration levelMaps = 
                i3LoggerMappingConfig.enumerateLevelMap();
            
            while(levelMaps.hasMoreElements()) {
                LevelMap levelMap = (LevelMap)levelMaps.nextElement();
                try {
                    i3LoggerTraceLevelMap.setLevelMapping(levelMap.getTraceLevel(), levelMap.getI3Level());
                } catch (UnknownLevelNameException value) {
                    TraceTrace.log("Invalid Level mapping: " + value.getMessage() + 
                            " [ TraceLevel: " + value.getTraceLevelName() + ", I3Level: " + value.getI3LoggerLevelName() + " ]");
                }
            }
        }
        
        return i3LoggerTraceLevelMap;
    }
    
    /**
     * @return Returns the i3LoggerConfigurationFile.
     */
    public File getI3LoggerConfiguration() {
        return i3LoggerConfigurationFile;
    }
    
    /**
     * @see Handler#log(HandlerReference, long, TraceLevel, Trace, Object, String, Object[],
     *      Throwable, FormatterReference)
     */
    public void log(HandlerReference handlerReference, long id, TraceLevel traceLevel,
                    Trace trace, Object caller, String rawMessage, Object[] parameters,
                    Throwable t, FormatterReference formatterReference) {
        
        TraceLevel usedTraceLevel = traceLevel;
        // SYSTEM is substituted here only for the severity check. The map lookup and dictionary
        // call below receive the caller's traceLevel unchanged, which may be null.
        if (usedTraceLevel == null) {
            usedTraceLevel = TraceLevel.SYSTEM;
        }
        
        // A level set on the handler reference overrides the handler's own level.
        TraceLevel handlerTraceLevel =
            handlerReference != null ? handlerReference.getTraceLevel() : null;

        TraceLevel myTraceLevel =
            this.level;
        // If neither the reference nor the handler has a level, no filtering is applied and every
        // message passes.
        if (handlerTraceLevel != null) {
            myTraceLevel = handlerTraceLevel;
        }
        
        if (myTraceLevel != null) {
            // A higher severity number means less severe. A message passes when its severity is
            // less than or equal to the handler's severity.
            if (usedTraceLevel.severity  > myTraceLevel.severity) {
                // Skip logging if this message's level is above (less severe) than this handler's level
                return;
            }
        }
        
        // This is null until configurationChanged has run, so messages are dropped before the
        // handler is configured.
        if (i3LoggerTraceLevelMap == null) {
            TraceTrace.log(TraceLevel.ERROR,
                "I3Logger.log0; get TraceLevelMap FAILED");
            return;
        }
        
        Level i3Level =
            i3LoggerTraceLevelMap.getI3LoggerLevel(traceLevel);
        if (i3Level == null) {
            TraceTrace.log(TraceLevel.ERROR,
                "I3Logger.log0; getI3LoggerLevel returned NULL");
            return;
        }
        
        // See if this is a message we recognize...
        LogMessage logMessage = null;
        // If the dictionary throws, the stack trace goes to stdout and logMessage stays null. The
        // message is then logged raw under id "0000".
        try {
            logMessage =
                this.i3LoggerMessageDictionary.getLogMessage(traceLevel, caller, rawMessage, parameters, t);
        } catch (Throwable tt) {
            tt.printStackTrace();
        }

        // now let's log it...
        if (t != null) {
            // if we have throwable
            if (logMessage == null) {
                // but no known message: log the raw message
                this.logger.log(i3Level, "0000", rawMessage, parameters, t);
            } else {
                // as well as a message...
                if (parameters == null) {
                    // ...but no parms, use the message parms got from logmessage
                    parameters = logMessage.getParams();
                }
                // a throwable and a message with parms
                this.logger.log(i3Level, logMessage.getMessageId(),
                        logMessage.getMessage(), parameters, t);
            }
        } else {
            // if we do NOT have throwable
            if (logMessage == null) {
                // and no known message: log the raw message
                this.logger.log(i3Level, "0000", rawMessage, parameters);
            } else {
                // Parameters passed by the caller take precedence. The dictionary's parameters are
                // used only when the caller passed none.
                if (parameters == null) {
                    // ...but no parms, use the message parms got from logmessage
                    parameters = logMessage.getParams();
                }
                // message with parms
                this.logger.log(i3Level, logMessage.getMessageId(),
                        logMessage.getMessage(), parameters);
            }
        }
    }
    

    /**
     * @see Handler#configurationChanged(Configuration)
     */
    public void configurationChanged(Configuration configuration) {
        // The change time is recorded before the base class processes the new configuration.
        configurationChangedTime = System.currentTimeMillis();
        super.configurationChanged(configuration);
    }
}
