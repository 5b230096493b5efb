/*
 * Holds the process-wide resource loader and selects it again whenever the system configuration
 * changes, starting with one selection during class initialization. The property
 * indepth.j2ee.runtime.resourceLoader picks the case: <disabled> clears the loader, <default> and
 * <caching> load the built-in implementations, and any other value uses the separate plugin and
 * class properties. Each chosen class is loaded and built with its public no-argument constructor.
 * On any failure the loader already in place is kept and the error is traced. setResourceLoader
 * replaces the loader only until the next configuration change.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.net.URL;

/**
 * <p>Loads a resource given the resource name and a class loader.</p>
 *
 */
public abstract class ResourceLoader {
  static {
    try {
      SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
        public void configurationChanged(Configuration configuration) {
          ResourceLoader.configurationChanged();
        }
      });

      configurationChanged();
    } catch (final Throwable unexpected) {
      // The qualified name is needed because the static field is declared further down the class;
      // here it is still null and is filled by classForName.
      Trace.getInstance(ResourceLoader.resourceLoaderType == null ? (ResourceLoader.resourceLoaderType = classForName("com.sydalia.javaperf.runtime.ResourceLoader")) : ResourceLoader.resourceLoaderType).log(TraceLevel.ERROR, "unexpected",
          unexpected);
    }
  }

  /**
   * Declared after the static block but with no initializer, so the value the block assigned is
   * not reset; adding = null here would wipe it.
   */
  private static ResourceLoader resourceLoader;

  /**
   * <p>Returns the resource loader.</p>
   *
   * @see #setResourceLoader
   */
  public static ResourceLoader getResourceLoader() {
    return resourceLoader;
  }

  /**
   * <p>Sets the resource loader.</p>
   * <br />
   * <p>This method either replaces the current resource loader or disables the use of a resource
   * loader altogether.</p>
   *
   * @param resourceLoader The resource loader, or {@code null}.
   */
  public static void setResourceLoader(ResourceLoader resourceLoader) {
    ResourceLoader.resourceLoader = resourceLoader;
  }

  /**
   * <p>Loads a resource.</p>
   *
   * @param resourceName  The name of the resource.
   * @param classLoader   The class loader.
   *
   * @return The resource.
   */
  public abstract Resource getResource(String resourceName, ClassLoader classLoader);

  /**
   * <p>Loads a resource.</p>
   *
   * @param url  The URL to the resource.
   *
   * @return The resource.
   */
  public abstract Resource getResource(URL url);

  private static void configurationChanged() {
    try {
      final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

      // Starts from the current loader, so a failed creation or an unmatched case keeps it.
      ResourceLoader nresourceLoader = resourceLoader;

      String resourceLoaderName;

      resourceLoaderName = systemConfiguration.getProperty(
          "indepth.j2ee.runtime.resourceLoader", "<caching>");

      if ("<disabled>".equals(resourceLoaderName)) {
        nresourceLoader = null;
      } else if ("<default>".equals(resourceLoaderName)) {
        nresourceLoader = createResourceLoader(
            resourceLoaderName, null, "com.sydalia.javaperf.runtime.DefaultResourceLoader",
            nresourceLoader);
      } else if ("<caching>".equals(resourceLoaderName)) {
        nresourceLoader = createResourceLoader(
            resourceLoaderName, null, "com.sydalia.javaperf.runtime.CachingResourceLoader",
            nresourceLoader);
      } else {
        final String resourceLoaderPlugInID = systemConfiguration.getProperty(
            "indepth.j2ee.runtime.resourceLoader.plugin", null);
        final String resourceLoaderClassName = systemConfiguration.getProperty(
            "indepth.j2ee.runtime.resourceLoader.class", null);

        // Both properties are required; if either is unset the current loader stays, e.g. the
        // value myLoader with only the class property set changes nothing.
        if (resourceLoaderPlugInID != null && resourceLoaderClassName != null) {
          nresourceLoader = createResourceLoader(
              "<custom>", resourceLoaderPlugInID, resourceLoaderClassName, nresourceLoader);
        }
      }

      resourceLoader = nresourceLoader;
    } catch (final Throwable unexpected) {
      Trace.getInstance(resourceLoaderType == null ? (resourceLoaderType = classForName("com.sydalia.javaperf.runtime.ResourceLoader")) : resourceLoaderType).log(TraceLevel.ERROR, "unexpected",
          unexpected);
    }
  }

  private static ResourceLoader createResourceLoader(String type, String plugInID,
      String className, ResourceLoader defaultResourceLoader) {
    ResourceLoader resourceLoader = defaultResourceLoader;

    try {
      // Classes load through ResourceLoader's own class loader by default; a plug-in ID switches
      // to that plug-in's loader.
      ClassLoader classLoader = (resourceLoaderType == null ? (resourceLoaderType = classForName("com.sydalia.javaperf.runtime.ResourceLoader")) : resourceLoaderType).getClassLoader();

      if (plugInID != null) {
        final PlugInManager plugInManager = PlugInManager.getInstance();

        plugInManager.getPlugIn(plugInID);
        classLoader = plugInManager.getPlugInClassLoader(plugInID);
      }

      final Class resourceLoaderClass;

      // A null class loader falls back to the system class loader.
      if (classLoader == null) {
        resourceLoaderClass = ClassLoader.getSystemClassLoader().loadClass(className);
      } else {
        resourceLoaderClass = classLoader.loadClass(className);
      }

      // A class that is not a ResourceLoader fails the cast and lands in the catch, so the
      // previous loader is returned.
      resourceLoader = (ResourceLoader) resourceLoaderClass.getConstructor().newInstance();
    } catch (final Throwable unexpected) {
      Trace.getInstance(resourceLoaderType == null ? (resourceLoaderType = classForName("com.sydalia.javaperf.runtime.ResourceLoader")) : resourceLoaderType).log(TraceLevel.ERROR, "unexpected",
          unexpected);
    }

    return resourceLoader;
  }

  static java.lang.Class resourceLoaderType;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the cause attached, so the lazy
   * class lookups can run in field initializers and catch blocks without a checked exception.
   */
  static java.lang.Class classForName(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException classNotFound) {
      throw (java.lang.NoClassDefFoundError)
        new java.lang.NoClassDefFoundError().initCause(classNotFound);
    }
  }
}
