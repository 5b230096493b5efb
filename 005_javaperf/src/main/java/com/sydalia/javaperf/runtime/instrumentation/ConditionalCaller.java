/*
 * Caller instrumentation of type CONDITIONAL_CALLER, using bit value 1 at that type's offset and
 * mask. The factory reads a packed caller set and builds an instance only when those bits are set
 * for the given method and callee.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.PackedCallerInstrumentationSet;

/**
 * {@link Caller} instrumentation of a conditionally-called callee.
 */
public class ConditionalCaller extends Caller {
  private static final long serialVersionUID = 1L;

  public static ConditionalCaller getConditionalCaller(
      PackedCallerInstrumentationSet packedCallerInstrumentationSet, int method, int callee) {
    ConditionalCaller conditionalCaller = null;

    // Any non-zero value under the mask counts as present. When it is zero the method returns
    // null, so callers must check the result. The descriptor is looked up for the same method and
    // callee.
    if (packedCallerInstrumentationSet.getPackedCallerInstrumentationBits(method, callee,
          InstrumentationType.CONDITIONAL_CALLER.bitOffset,
          InstrumentationType.CONDITIONAL_CALLER.mask) != 0) {

      conditionalCaller =
          new ConditionalCaller(callee,
              packedCallerInstrumentationSet.getLoggerDescriptor(method, callee));
    }
    return conditionalCaller;
  }

  public ConditionalCaller() {
  }

  public ConditionalCaller(int callee, LoggerDescriptor loggerDescriptor) {
    super(callee, loggerDescriptor);
  }

  @Override
  public int getBitOffset() {
    return InstrumentationType.CONDITIONAL_CALLER.bitOffset;
  }

  @Override
  public int getBitMask() {
    return InstrumentationType.CONDITIONAL_CALLER.mask;
  }

  @Override
  public int getBitValue() {
    return 1;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.CONDITIONAL_CALLER;
  }
}
