/*
 * Opens each jar File at most once per loader instance and keeps the JarFile in a weak-keyed
 * cache. A file that cannot be opened is remembered with a marker object, so later lookups return
 * null without retrying. getJarFile supplies the jar, and getJarFileInputStream wraps each entry
 * stream so the stream holds its JarFile until closed. The cache map is the only shared state, and
 * every access to it is guarded by its own monitor.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

public class CachingResourceLoader extends DefaultResourceLoader {
	protected JarFile getJarFile(final File jarFile) throws IOException {
		Object obj;
		synchronized (cache()) {
			obj = cache().get(jarFile);
		}
		if (obj == null) {
			synchronized (cache()) {
				// Checked again inside the lock, because another thread may have stored the file
				// between the two synchronized blocks; this keeps one File from being opened
				// twice.
				obj = cache().get(jarFile);
				if (obj == null) {
					try {
						obj = new JarFile(jarFile);
					} catch (final Throwable ignored) {
						trace().log(TraceLevel.DEBUG, this, "ignored", ignored);
					}
					if (obj == null) {
						obj = nullJarFile();
					}
					// Keys are held weakly, so the entry can vanish once no other reference to
					// that File remains; the jar is then opened again on the next call.
					cache().put(jarFile, obj);
				}
			}
		}
		if (obj == nullJarFile()) {
			return null;
		} else {
			return (JarFile) obj;
		}
	}

	protected InputStream getJarFileInputStream(final JarFile jar, final InputStream in) throws IOException {
		return new JarFileInputStream(jar, in);
	}

	// ===========================================================
	// inner classes
	// ===========================================================

	private class JarFileInputStream extends FilterInputStream {
		JarFileInputStream(final JarFile jar, final InputStream in) {
			super(in);
			this.jar = jar;
		}

		/**
		 * Clears the jar reference even if closing the entry stream fails; the JarFile itself is
		 * not closed and stays cached for later callers.
		 */
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				jar = null;
			}
		}

		// keeps the jar referenced while the stream is open
		private JarFile jar;
	}

	// ===========================================================
	// instance data
	// ===========================================================

	private Map cache() {
		return cache;
	}

	private final Map cache = new WeakHashMap();

	// ===========================================================
	// static data
	// ===========================================================

	private static Object nullJarFile() {
		return nullJarFile;
	}

	private static final Object nullJarFile = new NullJarFile();

	// cached marker for files that could not be opened as jars
	private static final class NullJarFile {
	}

	// ===========================================================
	// trace
	// ===========================================================

	private static Trace trace() {
		return trace;
	}

	private static final Trace trace = Trace.getInstance(defaultResourceLoaderClass());

  // ===========================================================
  // lazy loading trick
  // ===========================================================

  private static Class defaultResourceLoaderClass() {
    if (defaultResourceLoaderClass == null) {
      defaultResourceLoaderClass = classForName("com.sydalia.javaperf.runtime.DefaultResourceLoader");
    }
    return defaultResourceLoaderClass;
  }

  /**
   * As in ByteCodeUtilities, this field has no initializer, so the value stored while trace is
   * being initialised survives static initialisation.
   */
  static Class defaultResourceLoaderClass;

  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException exception) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
