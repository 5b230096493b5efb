/*
 * A Trace that discards everything: every level reports disabled, each log overload is empty, and
 * listeners are never stored. One shared instance is handed out by getInstance.
 */
package com.sydalia.javaperf.trace;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class NullTrace extends Trace {
   public static NullTrace getInstance() {
      return instance;
   }

   private NullTrace() {
   }

   public boolean isTraceLevelEnabled(TraceLevel level) {
      return false;
   }

   public boolean isTraceLevelEnabled(TraceLevel level, Object requestor) {
      return false;
   }

   public void log(TraceLevel level, String message) {
   }

   public void log(TraceLevel level, Object requestor, String message) {
   }

   public void log(TraceLevel level, String message, Object messageParameter) {
   }

   public void log(TraceLevel level, Object requestor, String message, Object messageParameter) {
   }

   public void log(TraceLevel level, String message, Object[] messageParameters) {
   }

   public void log(TraceLevel level, Object requestor, String message, Object[] messageParameters) {
   }

   public void log(TraceLevel level, String message, Throwable cause) {
   }

   public void log(TraceLevel level, Object requestor, String message, Throwable cause) {
   }

   public void log(TraceLevel level, String message, Throwable cause, Object messageParameter) {
   }

   public void log(TraceLevel level, Object requestor, String message, Throwable cause, Object messageParameter) {
   }

   public void log(TraceLevel level, String message, Throwable cause, Object[] messageParameters) {
   }

   public void log(TraceLevel level, Object requestor, String message, Throwable cause, Object[] messageParameters) {
   }

   /**
    * With nullable true the caller gets null and can skip writing. Otherwise it gets a TraceStream
    * bound to this NullTrace at the given level, for code that needs a non-null stream.
    */
   public PrintStream getPrintStream(TraceLevel level, boolean nullable) {
      if (nullable) {
         return null;
      } else {
         return new TraceStream(this, level);
      }
   }

   /**
    * Same choice as getPrintStream, but it returns a TraceWriter.
    */
   public PrintWriter getPrintWriter(TraceLevel level, boolean nullable) {
      if (nullable) {
         return null;
      } else {
         return new TraceWriter(this, level);
      }
   }

   /**
    * Ignored, so getTraceListeners never reflects a listener added through this object.
    */
   public void addTraceListener(TraceListener listener) {
   }

   public void removeTraceListener(TraceListener listener) {
   }

   public TraceListener[] getTraceListeners() {
      // Returns the inherited traceListeners0 array, because adding and removing listeners does
      // nothing here.
      return traceListeners0;
   }

   public String getSubsystem() {
      // A NullTrace belongs to no subsystem, so this returns null.
      return null;
   }

   private static final NullTrace instance = new NullTrace();
}
