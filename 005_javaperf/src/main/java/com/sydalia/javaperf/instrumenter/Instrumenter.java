/*
 * Routes every class-byte request through one instrumenter that is fetched lazily from the
 * instrumenter plug-in. Class loaders of javax.management.MBeanInfo classes are registered with
 * the metrics engine. Bytes pass through unchanged for NonInstrumentableClassLoader loaders or
 * while the plug-in lookup is running. In every other case the subclass's instrument0 or
 * shouldInstrument is called. The static instance and the initializing flag are shared by all
 * callers.
 */
package com.sydalia.javaperf.instrumenter;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.plugin.NonInstrumentableClassLoader;

import java.security.ProtectionDomain;

public abstract class Instrumenter {
  // there can only be one...
  private static Instrumenter instance;

  /**
   * Delegates to the plug-in callback.
   */
  public static byte[] instrument(ClassLoader classLoader, String className, byte[] bytes, int offset, int length) {
    return instrument(classLoader, className, bytes, offset, length, null);
  }

  /**
   * Delegates to the plug-in callback.
   */
  public static byte[] instrument(ClassLoader classLoader, String className, byte[] bytes, int offset, int length,
                                  ProtectionDomain protectionDomain) {
    // Any class whose name starts with this prefix registers its defining loader with the engine
    // on every pass. Failures here are ignored so instrumentation still goes ahead.
    if ((className != null) && className.startsWith("javax.management.MBeanInfo")) {
      try {
        final ClassLoader MBeanInfoClassLoader = classLoader;
        Engine.getInstance()
          .addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
          public ClassLoader getClassLoader() {
            return MBeanInfoClassLoader;
          }
        });
      } catch (Throwable tr) {
      }
    }

    if (classLoader instanceof NonInstrumentableClassLoader) {
      return normalize(bytes, offset, length);
    }

    // Fetching the plug-in can load classes that come back through this method. Those classes pass
    // through untouched instead of starting a second lookup.
    if (initializing) {
      return normalize(bytes, offset, length);
    }

    byte[] instrumented = null;
    // If the plug-in gives no instrumenter, instance stays null and the lookup is tried again on
    // the next call.
    if (instance == null) {
      try {
        initializing = true;
        instance = InstrumenterPlugIn.getInstance().getInstrumenter();
      } finally {
        initializing = false;
      }
    }

    if (instance != null) {
      instrumented = instance.instrument0(classLoader, className, bytes, offset, length, protectionDomain);
    }

    // A null from instrument0 means the original bytes are kept, trimmed to the requested range.
    if (instrumented == null) {
      instrumented = normalize(bytes, offset, length);
    }

    return instrumented;
  }

  private static final byte[] normalize(byte[] bytes, int offset, int length) {
    // Copies only the requested slice. For example, offset 4 and length 10 in a 20-byte array give
    // a new 10-byte array holding indices 4 to 13. A whole-array range returns the same array, and
    // null stays null.
    if ((bytes != null) && ((offset != 0) || (length != bytes.length))) {
      byte[] nbytes = new byte[length];
      System.arraycopy(bytes, offset, nbytes, 0, length);
      return nbytes;
    }

    return bytes;
  }

  /**
   * Implemented by the plug-in's instrumenter. Returns the instrumented bytes, or null to keep the originals.
   */
  protected abstract byte[] instrument0(ClassLoader classLoader, String className, byte[] bytes, int offset,
                                        int length, ProtectionDomain protectionDomain);

  /**
   * Asks the plug-in's instrumenter whether the given class should be instrumented.
   */
  public static boolean shouldInstrument(Class clazz, byte buffer[]) {
    ClassLoader classLoader = clazz.getClassLoader();
    String className = clazz.getName();
    int offset = 0;
    int length = buffer.length;
    ProtectionDomain protectionDomain = clazz.getProtectionDomain();

    if ((className != null) && className.startsWith("javax.management.MBeanInfo")) {
      try {
        final ClassLoader MBeanInfoClassLoader = classLoader;
        Engine.getInstance()
          .addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
          public ClassLoader getClassLoader() {
            return MBeanInfoClassLoader;
          }
        });
      } catch (Throwable tr) {
      }
    }

    if (classLoader instanceof NonInstrumentableClassLoader) {
      return false;
    }

    // No lookup is started here. Until instrument has obtained an instance, every class is
    // reported as not to be instrumented.
    if (initializing) {
      return false;
    }

    if (instance != null) {
      return instance.shouldInstrument(classLoader, className, buffer, offset, length, protectionDomain);
    } else {
      return false;
    }
  }

  /*
  Decides whether the given class should be instrumented.
   */
  public abstract boolean shouldInstrument(ClassLoader classLoader, String className, byte[] bytes, int offset,
                                           int length, ProtectionDomain protectionDomain);

  /**
   * Set only for the duration of the plug-in lookup in instrument.
   */
  private static boolean initializing;
}
