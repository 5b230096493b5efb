package com.sydalia.javaperf.trace;

/**
 * Base of the trace plug-in's implementation, which lives in another package than
 * {@link TracePlugIn} and so cannot call its constructor itself.
 */
public abstract class AbstractTracePlugIn extends TracePlugIn {
   protected AbstractTracePlugIn() {
      // TracePlugIn's constructor is reachable here through subclassing, which its own package
      // rules forbid to other classes.
      super();
   }
}
