package com.sydalia.javaperf.util;

/**
 * Told by a {@link Configuration} when it has changed.
 */
public interface ConfigurationListener {
  /**
   * Receives the changed configuration, so one listener can serve several.
   */
  void configurationChanged(Configuration configuration);
}
