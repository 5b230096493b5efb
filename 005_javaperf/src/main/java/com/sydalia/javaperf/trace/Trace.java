package com.sydalia.javaperf.trace;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A trace node for one subsystem. Nodes are handed out by the current {@link TraceManager}: the
 * trace plug-in's manager once it is loaded, the no-op {@link NullTrace} before.
 */
public abstract class Trace {
   public static Trace getInstance(String subsystem) {
      // Before the trace plug-in is loaded, this gives a NullTrace node that logs nothing.
      return TraceManager.getInstance().getTrace(subsystem);
   }

   public static Trace getInstance(Class subsystem) {
      return TraceManager.getInstance().getTrace(subsystem);
   }

   /**
    * A stream that logs each line at the given level, or null when the level is disabled.
    */
   public static PrintStream getPrintStream(Class subsystem, TraceLevel level) {
      // Nullable, so callers check for null before printing.
      return getInstance(subsystem).getPrintStream(level, true);
   }

   public static PrintStream getPrintStream(Class subsystem, TraceLevel level, boolean nullable) {
      return getInstance(subsystem).getPrintStream(level, nullable);
   }

   public static LatentTraceContext getLatentTraceContext() {
      // Taken from the current manager on each call, so it follows the manager in charge.
      return TraceManager.getInstance().getLatentTraceContext();
   }

   protected Trace() {
   }

   public abstract boolean isTraceLevelEnabled(TraceLevel level);

   public abstract boolean isTraceLevelEnabled(TraceLevel level, Object requestor);

   public abstract void log(TraceLevel level, String message);

   public abstract void log(TraceLevel level, Object requestor, String message);

   public abstract void log(TraceLevel level, String message, Object messageParameter);

   public abstract void log(TraceLevel level, Object requestor, String message, Object messageParameter);

   public abstract void log(TraceLevel level, String message, Object[] messageParameters);

   public abstract void log(TraceLevel level, Object requestor, String message, Object[] messageParameters);

   public abstract void log(TraceLevel level, String message, Throwable cause);

   public abstract void log(TraceLevel level, Object requestor, String message, Throwable cause);

   public abstract void log(TraceLevel level, String message, Throwable cause, Object messageParameter);

   public abstract void log(TraceLevel level, Object requestor, String message, Throwable cause, Object messageParameter);

   public abstract void log(TraceLevel level, String message, Throwable cause, Object[] messageParameters);

   public abstract void log(TraceLevel level, Object requestor, String message, Throwable cause, Object[] messageParameters);

   /**
    * A stream that logs each line at the given level; never null.
    */
   public PrintStream getPrintStream(TraceLevel level) {
      // Not nullable: a disabled level still gives a stream.
      return getPrintStream(level, false);
   }

   public abstract PrintStream getPrintStream(TraceLevel level, boolean nullable);

   public abstract PrintWriter getPrintWriter(TraceLevel level, boolean nullable);

   public abstract void addTraceListener(TraceListener listener);

   public abstract void removeTraceListener(TraceListener listener);

   public abstract TraceListener[] getTraceListeners();

   public abstract String getSubsystem();

   /**
    * A shared empty result for subclasses whose node has no listeners.
    */
   protected static final TraceListener[] traceListeners0 = new TraceListener[0];
}
