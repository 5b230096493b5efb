package com.sydalia.javaperf.runtime;

/**
 * Gives the conditional settings that a newly loaded metrics class starts with; the instrumenter
 * sets it on the {@link HandleManager}.
 */
public interface MetricsClassContext
{
  /**
   * The raw conditional that a new metrics class starts with for one of a method's callee
   * settings.
   */
  byte getRawConditional(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle, int method,
                         CalleeConditionalType type);

  /**
   * The same for one call of a method, keyed by a caller setting.
   */
  byte getRawConditional(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle, int method,
                         int call, CallerConditionalType type);
}
