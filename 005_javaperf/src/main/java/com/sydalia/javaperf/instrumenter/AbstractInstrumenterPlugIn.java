package com.sydalia.javaperf.instrumenter;

/**
 * Base class for {@link InstrumenterPlugIn} implementations.
 */
public abstract class AbstractInstrumenterPlugIn extends InstrumenterPlugIn {
  protected AbstractInstrumenterPlugIn() {
  }
}
