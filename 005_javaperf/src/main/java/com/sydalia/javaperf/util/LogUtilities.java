package com.sydalia.javaperf.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.Map;

public class LogUtilities {

    /**
     * Debug utility method for printing parameter data for debugging purposes.
     *
     * @param trace          Java performance Trace
     * @param traceLevel     Trace Level
     * @param openingMessage Opening message (e.g. The state the application is in at the moment)
     * @param parametersMap  Map containing parameters tha were passed/initialized in the given context.
     * @param t              the exception to log; if set, the ERROR level is used
     */
    private static void logParametersData(Trace trace, TraceLevel traceLevel, String openingMessage, Map parametersMap,
        Throwable t) {
        // A throwable always forces ERROR level, whatever level was passed in.
        if (t != null) {
            traceLevel = TraceLevel.ERROR;
            String errorMsg = t.getMessage();
            if (openingMessage != null) {
                // With a message the line reads as "opening: error message"; a null error message
                // prints as "null".
                errorMsg = (new StringBuffer()).append(openingMessage).append(": ").append(errorMsg).toString();
            }
            trace.log(traceLevel, errorMsg, t);
        } else if (openingMessage != null) {
            trace.log(traceLevel, openingMessage);
        }

        // Parameters are logged at the same level as the header; an empty or null map logs nothing
        // more.
        if (parametersMap != null && parametersMap.size() > 0) {
            //Printing parameters data:
            Iterator parameterNamesIterator = parametersMap.keySet().iterator();
            StringBuffer parametersPrintingSbf = new StringBuffer("Printing parameters: [ ");
            while (parameterNamesIterator.hasNext()) {
                // Keys must be Strings or this cast throws ClassCastException.
                String parameterName = (String) parameterNamesIterator.next();
                Object parameterValue = parametersMap.get(parameterName);
                parametersPrintingSbf.append(parameterName).append(": ").append(parameterValue).append(" ** ");
            }
            parametersPrintingSbf.append("  ]");
            trace.log(traceLevel, parametersPrintingSbf.toString());
        }
    }


    /**
     * Debug utility method for printing parameter data for debugging purposes.
     *
     * @param trace          Java performance Trace
     * @param traceLevel     Trace Level
     * @param openingMessage Opening message (e.g. The state the application is in at the moment)
     * @param parametersMap  Map containing parameters tha were passed/initialized in the given context.
     */
    public static void logParametersData(Trace trace, TraceLevel traceLevel, String openingMessage, Map parametersMap) {
        logParametersData(trace, traceLevel, openingMessage, parametersMap, null);
    }


    /**
     * Debug utility method for printing parameter data for debugging purposes.
     *
     * @param trace          Java performance Trace
     * @param openingMessage Opening message (e.g. The state the application is in at the moment)
     * @param parametersMap  Map containing parameters tha were passed/initialized in the given context.
     * @param t              the exception to log
     */
    public static void logParametersDataWithError(
        Trace trace,
        String openingMessage,
        Map parametersMap,
        Throwable t) {

        // Passes a null level; the throwable forces ERROR, so the null is never used unless t
        // itself is null.
        logParametersData(trace, null, openingMessage, parametersMap, t);
    }

    /**
     * Debug utility method for printing parameter data for debugging purposes.
     *
     * @param trace         Java performance Trace
     * @param parametersMap Map containing parameters tha were passed/initialized in the given context.
     * @param t             the exception to log
     */
    public static void logParametersDataWithError(Trace trace, Map parametersMap, Throwable t) {
        logParametersDataWithError(trace, null, parametersMap, t);
    }


    public static final String ARCHIVE_AGENT_LOG_FILE_NAME = "j2ee.archive.agent.log";

    public static final String REPLAY_LOG_FILE_NAME = "j2ee.replay.log";

    public static final String ADVISOR_LOG_FILE_NAME = "j2ee.advisor.log";
}
