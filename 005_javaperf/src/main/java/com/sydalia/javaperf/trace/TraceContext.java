package com.sydalia.javaperf.trace;

/**
 * A requestor that adds its own context data to the events that it logs.
 */
public interface TraceContext {
   /**
    * May throw any exception, which the logging side has to handle.
    */
   Object getTraceContextData() throws Exception;
}
