package com.sydalia.javaperf.util;

/**
 * An object that takes its settings from a {@link Configuration}.
 */
public interface Configurable
{
  /**
   * Hands over the configuration that the object reads its settings from.
   */
  void setConfiguration(Configuration configuration);
}
