package com.sydalia.javaperf.runtime;

/**
 * What the instrumenter tells the runtime about a class when it makes the class's instrumented
 * handle.
 */
public final class InstrumentedClassInstanceHandleParameters
{
  /**
   * True for a class that the bootstrap class loader loads.
   */
  public boolean isBootstrapClass()
  {
    return bootstrapClass;
  }

  public void setBootstrapClass(boolean bootstrapClass)
  {
    this.bootstrapClass = bootstrapClass;
  }

  /**
   * False until setBootstrapClass is called.
   */
  private boolean bootstrapClass;
}
