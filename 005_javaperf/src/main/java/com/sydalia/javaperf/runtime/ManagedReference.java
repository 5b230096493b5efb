package com.sydalia.javaperf.runtime;

/**
 * A handle whose release the handle manager performs, at once or later.
 */
public interface ManagedReference
{
  /**
   * Called on the queue's thread once the collector has cleared the reference; anything it throws
   * is caught and logged there.
   */
  void release();
}
