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

public class DotNetCollectorI3LoggerHandler extends Handler {

    private static final String DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME =
        "${indepth.j2ee.home}/config/I3Logger.xml";

    private File i3LoggerConfigurationFile;
    private final I3LoggerMessageDictionary i3LoggerMessageDictionary = I3LoggerMessageDictionary.getInstance();
    private long configurationChangedTime;
    private I3LoggerTraceLevelMap i3LoggerTraceLevelMap;

    private Logger logger;

    public DotNetCollectorI3LoggerHandler(String name) {
        super(name);
        // Bind a default Context
        LogContext.bindDefaultLogContext("dotnet.sts", "DN", "DNCOL", null, "DN");

        // Override the system out with the handler specific out
        try {
            // If the product log path cannot be set, standard output is pointed at a file under
            // the working directory instead.
            ProductJavaLog.setOutLogPath("logs/dotnet.sts.out");
        }catch (PssInternalException ex){
            try{
                System.setOut(new PrintStream(new FileOutputStream("./logs/dotnet.sts.out")));
            }catch(Exception et){} // if this fails, output keeps going to the current stdout
            System.out.println("PSDN[WARNING]["+Thread.currentThread().getName()+"] : "+"encountered error in "+
                               "ProductJavaLog.setOutLogPath() "+
                               ex.getMessage()+
                               " setting stdout manually <I3LoggerHandler>");
        }

        // Create a logger
        logger = LogService.loadLogger("dotnet.sts", null, "DN", "DNCOL", null, "DN", false);
    } // end of constructor

    protected void configurationChanged(TraceConfiguration configuration, HandlerConfig handlerConfig) {

        super.configurationChanged(configuration, handlerConfig);

        // The path is resolved again on every configuration change, so changes to
        // ${indepth.j2ee.home} are picked up.
        i3LoggerConfigurationFile = new File(configuration.
                                             expand(DotNetCollectorI3LoggerHandler.
                                                    DEFAULT_I3_LOGGER_CONFIGURATION_FILE_NAME));

        // create the Trace Level map
        i3LoggerTraceLevelMap = createI3LoggerTraceLevelMap();

    }

    /**
     * Builds the level map from I3Logger.xml. If the file cannot be read or parsed, the map is
     * returned with its defaults and no file mappings; an invalid single mapping is logged and
     * skipped without stopping the others.
     */
    private I3LoggerTraceLevelMap createI3LoggerTraceLevelMap(){

        I3LoggerTraceLevelMap i3LoggerTraceLevelMap = new I3LoggerTraceLevelMap();

        // This uses the field that configurationChanged has just assigned, so it must be called
        // after that assignment.
        File i3LoggerConfigurationFile = getI3LoggerConfiguration();
        // Create a default TraceConfig
        TraceConfig traceConfig = new TraceConfig();

        FileReader fileReader = null;
        try {
            // Unmarshal the I3Logger.xml
            fileReader = new FileReader(i3LoggerConfigurationFile);
            traceConfig = TraceConfig.unmarshal(fileReader);
        }
        catch (Throwable ex) {
            TraceTrace.
            log("Could not load I3 logger configuration from " +
                i3LoggerConfigurationFile + ".");
            return i3LoggerTraceLevelMap;
        }
        finally {
            if (fileReader != null) {

                try {
                    fileReader.close();
                }
                catch (Throwable ex) {
                    TraceTrace.unexpected(this, ex);
                }

            }
        }
        // retrieve the mapping from the Trace Config
        I3loggerMappingConfig i3LoggerMappingConfig = traceConfig.getI3loggerMappingConfig();
        if (i3LoggerMappingConfig != null) {
            // clear any existing mappings
            i3LoggerTraceLevelMap.clearMappings();
            // iterate through the collection and add the individual mapping to the
            // i3LoggerTraceLevelMap
            for (Enumeration levelMapEnum = i3LoggerMappingConfig.enumerateLevelMap();
                 levelMapEnum.hasMoreElements(); ) {
                LevelMap levelMap = (LevelMap)levelMapEnum.nextElement();
                try {
                    i3LoggerTraceLevelMap.
                    setLevelMapping(levelMap.getTraceLevel(), levelMap.getI3Level());
                }
                catch (UnknownLevelNameException ex) {
                    TraceTrace.
                    log("Invalid Level mapping: " + ex.getMessage() +
                        " [ TraceLevel: " + ex.getTraceLevelName() +
                        ", I3Level: " + ex.getI3LoggerLevelName() + " ]");
                }
            }
        }
        return i3LoggerTraceLevelMap;
    }

    public File getI3LoggerConfiguration() {
        return i3LoggerConfigurationFile;
    }

    /**
     * Log this trace/log entry
     * @param handlerReference the handler that will be used in logging
     * this entry
     * @param time time in milliseconds when the trace/log
     * entry was created
     * @param traceLevel The level of severity for this
     * trace/log entry
     * @param trace the trace/log point that prodcued
     * this entry
     * @param requestor the object that initiated the
     * state that caused this trace/log entry to be produced
     * @param message the message to be logged
     * @param parameters optional message parameters that
     * are used in formatting a message
     * @param cause a trowable that caused this entry to be
     * produced
     * @param formatterReference the formatter reference to format
     * this entry
     **/
    public void log(HandlerReference handlerReference, long time, TraceLevel traceLevel, Trace trace,
                    Object requestor, String message, Object[] parameters, Throwable cause,
                    FormatterReference formatterReference) {

        // A null level is treated as SYSTEM for the threshold test only; the map lookup and the
        // dictionary below still receive the original, possibly null, level.
        TraceLevel effectiveTraceLevel = traceLevel;
        if (effectiveTraceLevel == null){
            effectiveTraceLevel = TraceLevel.SYSTEM;
        }

        TraceLevel handlerTraceLevel = null;
        if (handlerReference != null){
            handlerTraceLevel = handlerReference.getTraceLevel();
        }

        // A level set on the reference takes precedence over the handler's own level; when neither
        // is set, every entry passes.
        TraceLevel thresholdLevel = this.level;
        if (handlerTraceLevel != null){
            thresholdLevel = handlerTraceLevel;
        }

        Level level = null;
        if (thresholdLevel != null){
            // A larger severity number means less severe, so entries with a number above the
            // threshold are dropped.
            if (effectiveTraceLevel.severity > thresholdLevel.severity){
                return;
            }
        }

        // Before the first configuration change there is no map, and every entry is dropped with
        // an error trace.
        if (i3LoggerTraceLevelMap == null){
            TraceTrace.log(TraceLevel.ERROR, "I3Logger.log0; get TraceLevelMap FAILED");
            return;
        }

        level = i3LoggerTraceLevelMap.getI3LoggerLevel(traceLevel);

        if (level == null){
            TraceTrace.log(TraceLevel.ERROR, "I3Logger.log0; getI3LoggerLevel returned NULL");
            return;
    }

        LogMessage logMessage = null;

        try {
            logMessage = i3LoggerMessageDictionary.getLogMessage(traceLevel, requestor, message, parameters, cause);
        }catch (Throwable t){
            // A dictionary failure falls back to sending the raw message with id "0000".
            t.printStackTrace();
            // discard message.
        }

        if (cause != null){
            if (logMessage == null){
                logger.log(level, "0000", message, parameters, cause);
            } else {
                // Parameters given by the caller take precedence over the ones the dictionary
                // extracted.
                if (parameters == null){
                    parameters = logMessage.getParams();
                }
                logger.log(level, logMessage.getMessageId(), logMessage.getMessage(), parameters, cause);
            }
        } else {
            if (logMessage == null){
                logger.log(level, "0000", message, parameters);
            } else {
                if (parameters == null){
                    parameters = logMessage.getParams();
                }
                logger.log(level, logMessage.getMessageId(), logMessage.getMessage(), parameters);
            }
        }
    }

    public void configurationChanged(Configuration configuration) {
        // This records the time but does not reread I3Logger.xml; that happens in the other
        // configurationChanged overload.
        configurationChangedTime = System.currentTimeMillis();

        super.configurationChanged(configuration);
    }
}
