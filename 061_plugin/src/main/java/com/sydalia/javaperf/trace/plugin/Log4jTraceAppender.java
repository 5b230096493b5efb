/*
 * Feeds log4j events into Trace. append maps each event's log4j level to a TraceLevel and logs the
 * rendered message through a Trace chosen by the event's logger name. getTrace caches those Trace
 * objects by name, so repeated events from one logger reuse the same instance.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.WeakHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jTraceAppender extends AppenderSkeleton {
    private Trace trace;
    /**
     * Weak keys let an entry disappear once its name string is no longer referenced elsewhere;
     * getTrace then fetches a new instance.
     */
    private WeakHashMap traceMap = new WeakHashMap();

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }

    protected void append(LoggingEvent event) {
        try {
            trace = getTrace(event);
            int level = event.getLevel().toInt();
            // ALL and any level not listed become INFO, OFF is dropped, and any error during
            // logging is swallowed by the empty catch.
            switch (level) {
                case Level.ALL_INT: trace.log(TraceLevel.INFO,event.getRenderedMessage()); break;
                case Level.FATAL_INT: trace.log(TraceLevel.FATAL,event.getRenderedMessage()); break;
                case Level.ERROR_INT: trace.log(TraceLevel.ERROR,event.getRenderedMessage()); break;
                case Level.INFO_INT: trace.log(TraceLevel.INFO,event.getRenderedMessage()); break;
                case Level.WARN_INT: trace.log(TraceLevel.WARNING,event.getRenderedMessage()); break;
                case Level.DEBUG_INT: trace.log(TraceLevel.DEBUG,event.getRenderedMessage()); break;
                case Level.OFF_INT: break;
                default: trace.log(TraceLevel.INFO,event.getRenderedMessage()); break;
            }
        } catch (Throwable t) {}
    }
    private Trace getTrace(LoggingEvent event) {
        Trace individualTrace = null;
        if (traceMap.containsKey(event.getLoggerName())) {
            individualTrace = (Trace) traceMap.get(event.getLoggerName());
        }
        else {
            individualTrace = Trace.getInstance(event.getLoggerName());
            traceMap.put(event.getLoggerName(),individualTrace);
        }
        return individualTrace;
    }
         
}
