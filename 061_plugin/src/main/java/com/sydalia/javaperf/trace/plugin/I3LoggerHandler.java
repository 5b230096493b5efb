package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Trace handler that forwards trace messages to the I3 logger named by its LoggerAlias property,
 * translating trace levels through the shared I3LoggerTraceLevelMap.
 */
public class I3LoggerHandler extends Handler {

    private final I3LoggerMessageDictionary i3LoggerMessageDictionary = I3LoggerMessageDictionary.getInstance();

    private Logger logger;

    public I3LoggerHandler(String name) {
        super(name);
    }

    /**
     * Reachable as property "LoggerAlias" through setAttribute; the value comes expanded.
     */
    public void setLoggerAlias(TraceConfiguration configuration, String loggerAlias) {
        // Each call replaces the logger; log drops every message until this has run once.
        logger = LogService.loadLogger(loggerAlias, null, "JE", "JECOL", null, "JE", false);
    }

    public void log(HandlerReference handlerReference, long timeMillis, TraceLevel traceLevel, Trace trace,
                    Object requestor, String message, Object[] parameters, Throwable t,
                    FormatterReference formatterReference) {
        // SYSTEM stands in for a null level only in the filter below; the map and dictionary still
        // get the level as passed, null included.
        TraceLevel usedTraceLevel = traceLevel != null ? traceLevel : TraceLevel.SYSTEM;
        TraceLevel handlerTraceLevel = handlerReference != null ? handlerReference.getTraceLevel() : null;
        // A level on the handler reference overrides the handler's own; with neither set, nothing
        // is filtered by level.
        TraceLevel myTraceLevel = handlerTraceLevel != null ? handlerTraceLevel : this.level;
        // Messages less severe than the handler's level, and all before the alias is set, are dropped.
        if ((myTraceLevel != null && usedTraceLevel.severity > myTraceLevel.severity) || logger == null) {
            return;
        }
        Level i3Level = I3LoggerTraceLevelMap.getInstance().getI3LoggerLevel(traceLevel);
        LogMessage logMessage = i3LoggerMessageDictionary.getLogMessage(traceLevel, requestor, message, parameters, t);
        // Parameters from the caller win; the dictionary's defaults apply only when the caller
        // gave none.
        if (parameters == null) {
            parameters = logMessage.getParams();
        }
        // The throwable is passed only when present, so the overload without it is used otherwise.
        if (t != null) {
            logger.log(i3Level, logMessage.getMessageId(), logMessage.getMessage(), parameters, t);
        } else {
            logger.log(i3Level, logMessage.getMessageId(), logMessage.getMessage(), parameters);
        }
    }
}
