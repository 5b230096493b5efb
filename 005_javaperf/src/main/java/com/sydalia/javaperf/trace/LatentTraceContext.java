package com.sydalia.javaperf.trace;

/**
 * Marks, between push and pop, the events that are replayed from the bootstrap trace.
 */
public interface LatentTraceContext {
   /**
    * Call pop once for each push when the replayed events are done.
    */
   void push();

   void pop();
}
