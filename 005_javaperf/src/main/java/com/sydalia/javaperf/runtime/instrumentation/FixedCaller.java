/*
 * Caller instrumentation of type FIXED_CALLER, marked by bit value 1 at that type's offset and
 * mask in a packed caller set.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.PackedCallerInstrumentationSet;

/**
 * {@link Caller} instrumentation of a fixed-called callee.
 */
public class FixedCaller extends Caller {
  private static final long serialVersionUID = 1L;

  public static FixedCaller getFixedCaller(
      PackedCallerInstrumentationSet packedCallerInstrumentationSet, int method, int callee) {
    FixedCaller fixedCaller = null;

    // Returns null unless the masked FIXED_CALLER bits for this method and callee are non-zero.
    // When they are set, the logger descriptor for the same pair is attached.
    if (packedCallerInstrumentationSet.getPackedCallerInstrumentationBits(method, callee,
          InstrumentationType.FIXED_CALLER.bitOffset,
          InstrumentationType.FIXED_CALLER.mask) != 0) {

      fixedCaller = new FixedCaller(callee,
          packedCallerInstrumentationSet.getLoggerDescriptor(method, callee));
    }
    return fixedCaller;
  }

  public FixedCaller() {
  }

  public FixedCaller(int callee, LoggerDescriptor loggerDescriptor) {
    super(callee, loggerDescriptor);
  }

  @Override
  public int getBitOffset() {
    return InstrumentationType.FIXED_CALLER.bitOffset;
  }

  @Override
  public int getBitMask() {
    return InstrumentationType.FIXED_CALLER.mask;
  }

  @Override
  public int getBitValue() {
    return 1;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.FIXED_CALLER;
  }

}
