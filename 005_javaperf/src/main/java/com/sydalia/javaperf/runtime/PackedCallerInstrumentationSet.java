package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.runtime.instrumentation.Caller;

/**
 * Holds the caller instrumentations of each call of each method packed into bits, with the
 * logger descriptor of each call.
 */
public interface PackedCallerInstrumentationSet
{
  /**
   * Packs the caller instrumentation; false when it cannot be held.
   */
  boolean addCallerInstrumentation(int method, Caller instrumentation);

  /**
   * The bits selected by mask at bitOffset in the packed caller instrumentation of one call of the
   * method.
   */
  int getPackedCallerInstrumentationBits(int method, int callee, int bitOffset, int mask);

  LoggerDescriptor getLoggerDescriptor(int method, int callee);
}
