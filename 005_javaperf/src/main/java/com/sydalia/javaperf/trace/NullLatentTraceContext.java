/*
 * A do-nothing latent trace context: push and pop are empty, and one eagerly created instance is
 * shared.
 */
package com.sydalia.javaperf.trace;

final class NullLatentTraceContext implements LatentTraceContext {
   private NullLatentTraceContext() {
   }

   public static NullLatentTraceContext getInstance() {
      return instance;
   }

   public void push() {
   }

   public void pop() {
   }

   private static final NullLatentTraceContext instance = new NullLatentTraceContext();
}
