package com.sydalia.javaperf.extensions.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.MetricsListener;
import com.sydalia.javaperf.mxp.MetricsExplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The WebLogic start-up classes of the metrics engine, started as WebLogic starts a start-up class
 * (its main): each hands the engine the server's and its own class loaders and registers itself.
 * The engine here only records what it is handed.
 */
public class JMXMetricsLoaderTest {

	@Test
	void eachStartupClassHandsTheEngineItsLoadersAndItself() throws Exception {
		Engine before = Engine.getInstance("WEBLOGIC 10.0");
		try {
			// Class-name suffixes, each loaded by name. A missing class fails the test with
			// ClassNotFoundException.
			for (String version : new String[] {"70", "81", "90", "91", "92", "10", "103", "1031", "103x", "12c"}) {
				Class<?> loaderClass = Class.forName(JMXMetricsLoaderTest.class.getPackage().getName() + ".JMXMetricsLoader" + version);
				Recorder engine = new Recorder();
				Engine.setInstance(engine);

				// Cast to Object so the empty array is the single String[] argument and not the
				// varargs array itself.
				loaderClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);

				assertTrue(loaderClass.isInstance(engine.startupClasses.get(loaderClass.getName())), version);
				// Two loaders in this order: the thread's context loader, then the start-up
				// class's own.
				assertEquals(Arrays.asList(Thread.currentThread().getContextClassLoader(), loaderClass.getClassLoader()), engine.loaders(), version);
			}
		} finally {
			Engine.setInstance(before);
		}
	}

	/** An engine that records what the start-up classes hand it (the JBoss service's test uses it too). */
	public static class Recorder extends Engine {
		public final List<EngineClassLoaderExtension> extensions = new ArrayList<EngineClassLoaderExtension>();
		/**
		 * Keyed by name, so a second registration under the same name replaces the first.
		 */
		public final Map<String, Object> startupClasses = new HashMap<String, Object>();

		/** The class loaders of the extensions handed in, in their order. */
		public List<ClassLoader> loaders() {
			List<ClassLoader> loaders = new ArrayList<ClassLoader>();
			for (EngineClassLoaderExtension extension : extensions) {
				loaders.add(extension.getClassLoader());
			}
			return loaders;
		}

		public void addEngineClassLoaderExtension(EngineClassLoaderExtension extension) {
			extensions.add(extension);
		}

		public void registerStartupClass(String name, Object startupClass) {
			startupClasses.put(name, startupClass);
		}

		/**
		 * The rest of the engine does nothing. requiredStartupClassesLoaded always answers false.
		 */
		public void start() {
		}

		public void collect(long interval, int level, MetricsListener listener) {
		}

		public void stop() {
		}

		public void removeEngineClassLoaderExtension(EngineClassLoaderExtension extension) {
		}

		public boolean requiredStartupClassesLoaded(List classNames) {
			return false;
		}

		public void evaluate(String query, MetricsExplorer.QueryMBeanServerListener listener) {
		}
	}
}
