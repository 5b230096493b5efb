/*
 * Caller instrumentation of type SURVEY_CALLER that never carries a logger descriptor. Its factory
 * checks the SURVEY_CALLER bits of a packed caller set and returns null when they are zero.
 */
package com.sydalia.javaperf.runtime.instrumentation;

import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.PackedCallerInstrumentationSet;

/**
 * Survey {@link Caller} instrumentation; it carries no logger descriptor.
 */
public class SurveyCaller extends Caller {
  private static final long serialVersionUID = 1L;

  public static SurveyCaller getSurveyCaller(
      PackedCallerInstrumentationSet packedCallerInstrumentationSet, int method, int callee) {
    SurveyCaller surveyCaller = null;

    if (packedCallerInstrumentationSet.getPackedCallerInstrumentationBits(method, callee,
          InstrumentationType.SURVEY_CALLER.bitOffset,
          InstrumentationType.SURVEY_CALLER.mask) != 0) {

      surveyCaller = new SurveyCaller(callee);
    }
    return surveyCaller;
  }

  public SurveyCaller() {
  }

  public SurveyCaller(int callee) {
    // With a null descriptor, dumps print no ": descriptor" suffix, and a version 2 stream holds a
    // null object in its place.
    super(callee, null);
  }

  @Override
  public int getBitOffset() {
    return InstrumentationType.SURVEY_CALLER.bitOffset;
  }

  @Override
  public int getBitMask() {
    return InstrumentationType.SURVEY_CALLER.mask;
  }

  @Override
  public int getBitValue() {
    return 1;
  }

  @Override
  public InstrumentationType getInstrumentationType() {
    return InstrumentationType.SURVEY_CALLER;
  }

}
