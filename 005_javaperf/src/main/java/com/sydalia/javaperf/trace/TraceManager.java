/*
 * The base manager hands out NullTrace and a do-nothing latent context. getInstance tries on each
 * call to replace it with the plug-in's manager until one attempt succeeds, and keeps that manager
 * from then on.
 */
package com.sydalia.javaperf.trace;

public class TraceManager {
   public static TraceManager getInstance() {
      TraceManager result = instance;
      if (!instanceFromPlugIn) {
         try {
            result = instance = TracePlugIn.getInstance().getTraceManager();
            instanceFromPlugIn = true;
         } catch (Throwable ignored) {
            instanceFromPlugIn = false;
            TraceTrace.log(TraceLevel.DEBUG, TraceManager.class, "ignored", ignored);
         }
      }
      return result;
   }

   protected TraceManager() {
   }

   public Trace getTrace(String subsystem) {
      // Both getTrace overloads return the shared NullTrace.
      return NullTrace.getInstance();
   }

   public Trace getTrace(Class subsystem) {
      return NullTrace.getInstance();
   }

   public LatentTraceContext getLatentTraceContext() {
      return NullLatentTraceContext.getInstance();
   }

   private static boolean instanceFromPlugIn;

   private static TraceManager instance = new TraceManager();

}
