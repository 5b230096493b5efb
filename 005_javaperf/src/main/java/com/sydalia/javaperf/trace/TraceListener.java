package com.sydalia.javaperf.trace;

/**
 * Told when a trace node's configuration, and so its enabled levels, change.
 */
public interface TraceListener {
   /**
    * Receives the node whose configuration changed, so one listener can serve several nodes.
    */
   void traceChanged(Trace trace);
}
