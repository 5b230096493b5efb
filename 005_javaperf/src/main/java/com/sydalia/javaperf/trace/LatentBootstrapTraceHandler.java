/*
 * Buffers bootstrap trace messages until the main trace system is ready, then replays them. Until
 * attachToTrace runs, each log call is handled by the mode picked once at construction from a
 * bootstrap property: latent mode queues up to 250 events and also echoes those at ERROR or more
 * severe to the initial handler, console mode sends everything to the initial handler, and none
 * drops everything. attachToTrace replays the queue through Trace and sets the trace flag, after
 * which both log overloads forward straight to the subsystem's Trace inside a latent trace context
 * push and pop. The log methods and attachToTrace all lock on the single instance.
 */
package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceHandler;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.bootstrap.lib.trace.InitialBootstrapTraceHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class LatentBootstrapTraceHandler implements BootstrapTraceHandler {
   public static LatentBootstrapTraceHandler getInstance() {
      return instance;
   }

   private LatentBootstrapTraceHandler() {
      this.traceHandler = getBootstrapTraceHandler();
   }

   /**
    * Reports every level as enabled, so every message reaches log; this handler does no level
    * filtering of its own.
    */
   public boolean isBootstrapTraceLevelEnabled(BootstrapTrace trace, BootstrapTraceLevel level) {
      return true;
   }

   public void log(BootstrapTraceLevel level, BootstrapTrace trace, Object requestor, String message, Throwable cause, Object[] messageParameters) {
      synchronized (this) {
         // Clearing the flag for the duration of the call means a nested log call on the same
         // thread, which the reentrant lock lets in, takes the buffer or console path instead of
         // recursing back into Trace.
         boolean strace = this.trace;
         this.trace = false;
         try {
            if (strace) {
               // The push and pop bracket the delegation, and the pop sits in a finally block so
               // it still runs if Trace throws.
               LatentTraceContext latentTraceContext = Trace.getLatentTraceContext();
               try {
                  latentTraceContext.push();
                  Trace.getInstance(trace.getSubsystemName()).log(toTraceLevel(level), requestor, message, cause, messageParameters);
               } finally {
                  latentTraceContext.pop();
               }
            } else {
               switch (traceHandler) {
                  case TRACE_HANDLER_LATENT: {
                     // Once 250 events are held, later messages are dropped outright, and that
                     // includes errors, because the console echo is inside this check.
                     if (traceEvents.size() < MAX_NUM_EVENTS) {
                        traceEvents.add(new Event(level, trace, message, cause, messageParameters));
                        // Echoes a message whose level value is at or below ERROR's, so serious
                        // problems show at once instead of waiting for the replay.
                        if (level.level <= BootstrapTraceLevel.ERROR.level) {
                           initialBootstrapTraceHandler.log(level, trace, requestor, message, cause, messageParameters);
                        }
                     }
                     break;
                  }
                  case TRACE_HANDLER_CONSOLE: {
                     initialBootstrapTraceHandler.log(level, trace, requestor, message, cause, messageParameters);
                     break;
                  }
                  case TRACE_HANDLER_NONE: {
                     break;
                  }
               }
            }
         } finally {
            // Restored in finally so a failure in Trace does not leave direct forwarding switched
            // off.
            this.trace = strace;
         }
      }
   }

   /**
    * Same logic as the Object overload. The buffered Event keeps no requestor, so replayed
    * messages lose it.
    */
   public void log(BootstrapTraceLevel level, BootstrapTrace trace, Class requestor, String message, Throwable cause, Object[] messageParameters) {
      synchronized (this) {
         boolean strace = this.trace;
         this.trace = false;
         try {
            if (strace) {
               LatentTraceContext latentTraceContext = Trace.getLatentTraceContext();
               try {
                  latentTraceContext.push();
                  Trace.getInstance(trace.getSubsystemName()).log(toTraceLevel(level), requestor, message, cause, messageParameters);
               } finally {
                  latentTraceContext.pop();
               }
            } else {
               switch (traceHandler) {
                  case TRACE_HANDLER_LATENT: {
                     if (traceEvents.size() < MAX_NUM_EVENTS) {
                        traceEvents.add(new Event(level, trace, message, cause, messageParameters));
                        if (level.level <= BootstrapTraceLevel.ERROR.level) {
                           initialBootstrapTraceHandler.log(level, trace, requestor, message, cause, messageParameters);
                        }
                     }
                     break;
                  }
                  case TRACE_HANDLER_CONSOLE: {
                     initialBootstrapTraceHandler.log(level, trace, requestor, message, cause, messageParameters);
                     break;
                  }
                  case TRACE_HANDLER_NONE: {
                     break;
                  }
               }
            }
         } finally {
            this.trace = strace;
         }
      }
   }

   private static TraceLevel toTraceLevel(BootstrapTraceLevel level) {
      // Maps by name; findByName returns null when no TraceLevel has the same name.
      return TraceLevel.findByName(level.name);
   }

   /**
    * The INFO message is logged before the lock is taken. Replay calls Trace directly rather than
    * going back through this handler. trace is set in finally, so forwarding starts even if a
    * replayed event throws, and in that case the list is not cleared.
    */
   public void attachToTrace() {
      Trace.getInstance(LatentBootstrapTraceHandler.class).log(TraceLevel.INFO, "Attaching to trace");
      synchronized (this) {
         try {
            for (Iterator eventItr = traceEvents.iterator(); eventItr.hasNext();) {
               Event event = (Event)eventItr.next();
               event.log();
            }
            traceEvents.clear();
         } finally {
            trace = true;
         }
      }
   }

   /**
    * Any failure while reading the property is swallowed. Null, "latent" or any unrecognised value
    * selects latent mode, and the match ignores case.
    */
   private int getBootstrapTraceHandler() {
      String handler = null;
      try {
         handler = BootstrapProperties.getInstance().getProperty("indepth.j2ee.bootstrap.trace.handler");
      } catch (Throwable ignored) {
         ;
      }
      if (handler == null) {
         return TRACE_HANDLER_LATENT;
      } else if (handler.equalsIgnoreCase("latent")) {
         return TRACE_HANDLER_LATENT;
      } else if (handler.equalsIgnoreCase("console")) {
         return TRACE_HANDLER_CONSOLE;
      } else if (handler.equalsIgnoreCase("none")) {
         return TRACE_HANDLER_NONE;
      } else {
         return TRACE_HANDLER_LATENT;
      }
   }

   /**
    * False until attachToTrace; it decides between forwarding to Trace and buffering.
    */
   private boolean trace;

   /**
    * Raw list of Event objects, guarded by this instance's lock.
    */
   private List traceEvents = new LinkedList();

   private final InitialBootstrapTraceHandler initialBootstrapTraceHandler = new InitialBootstrapTraceHandler();

   private static final int MAX_NUM_EVENTS = 250;

   /**
    * Created when the class initializes, so the property is read then.
    */
   private static final LatentBootstrapTraceHandler instance = new LatentBootstrapTraceHandler();

   private static final int TRACE_HANDLER_LATENT = 0;

   private static final int TRACE_HANDLER_CONSOLE = 1;

   private static final int TRACE_HANDLER_NONE = 2;

   /**
    * One of the three TRACE_HANDLER constants. It is fixed in the constructor and is not consulted
    * once trace is true.
    */
   private int traceHandler;

   /**
    * Captures one buffered log call, minus its requestor, so that it can be replayed later.
    */
   public final class Event {
      Event(BootstrapTraceLevel level, BootstrapTrace trace, String message, Throwable cause, Object[] parameters) {
         this.level = level;
         this.trace = trace;
         this.message = message;
         this.cause = cause;
         this.parameters = parameters;
      }

      public void log() {
         // Replays the call with a null requestor.
         Trace.getInstance(trace.getSubsystemName()).log(toTraceLevel(level), null, message, cause, parameters);
      }

      private final BootstrapTraceLevel level;

      private final BootstrapTrace trace;

      private final String message;

      private final Throwable cause;

      private final Object[] parameters;
   }
}
