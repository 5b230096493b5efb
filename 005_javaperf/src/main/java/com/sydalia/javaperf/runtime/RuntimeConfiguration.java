/*
 * Provides one shared Configuration that is created and registered while the class initializes,
 * and whose reloads start from an empty resource set.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.util.Configuration;

import java.util.Collection;

public class RuntimeConfiguration extends Configuration {
  private static final RuntimeConfiguration instance;

  public static RuntimeConfiguration getInstance() {
    return instance;
  }

  private RuntimeConfiguration() {
  }

  public void reset() {
    removeAllResources();
  }

  /**
   * Clears all resources first, so a resource that is absent from the new collection does not
   * survive the reload.
   */
  protected void reload(Collection resources) {
    reset();
    super.reload(resources);
  }

  private static Trace trace = Trace.getInstance(RuntimeConfiguration.runtimeConfigurationClass == null ? (RuntimeConfiguration.runtimeConfigurationClass = classForName("com.sydalia.javaperf.runtime.RuntimeConfiguration")) : RuntimeConfiguration.runtimeConfigurationClass);

  static java.lang.Class runtimeConfigurationClass;

  static {
    // Registered once here, before getInstance can return it.
    instance = new RuntimeConfiguration();
    instance.register();
  }

  static java.lang.Class classForName(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException classNotFound) {
      throw (java.lang.NoClassDefFoundError)
        new java.lang.NoClassDefFoundError().initCause(classNotFound);
    }
  }
}
