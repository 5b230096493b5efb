package com.sydalia.javaperf.metrics.plugin;

import java.util.Hashtable;

/**
 * A Hashtable, so every single operation is synchronized; EngineImpl keeps one static shared
 * instance.
 */
public class MetricsSession extends Hashtable {
  private static final long serialVersionUID = 1L;

  /**
   * @see Hashtable
   * 
   * @param initialCapacity int
   * @param loadFactor float
   */
  public MetricsSession(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * @see Hashtable
   * 
   * @param initialCapacity int
   */
  public MetricsSession(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * @see Hashtable
   */
  public MetricsSession() {
  }
}
