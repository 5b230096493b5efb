package com.sydalia.javaperf.trace;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds a value for each trace node, as a ThreadLocal does for each thread; a value goes away
 * with its trace node.
 */
public final class TraceLocal {
   public Object get(Trace trace) {
      synchronized (values) {
         return values.get(trace);
      }
   }

   public void set(Trace trace, Object value) {
      synchronized (values) {
         values.put(trace, value);
      }
   }

   /**
    * Weak keys drop a value once its node is collected; WeakHashMap is not synchronized, so every
    * access locks it.
    */
   private final Map values = new WeakHashMap();
}
