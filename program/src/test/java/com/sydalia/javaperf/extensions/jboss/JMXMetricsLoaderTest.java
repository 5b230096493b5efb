package com.sydalia.javaperf.extensions.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.MetricsListener;
import com.sydalia.javaperf.mxp.MetricsExplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The JBoss service of the metrics engine, registered in an MBean server and started through it as
 * the server starts its services: it hands the engine its class loaders and registers itself as
 * the start-up class. The engine here only records what it is handed.
 */
class JMXMetricsLoaderTest {

	@Test
	void startingTheServiceHandsTheEngineItsLoadersAndItself() throws Exception {
		Recorder engine = new Recorder();
		// the engine in place, if any, without loading the metrics plug-in
		Engine before = Engine.getInstance("JBOSS 4.2");
		Engine.setInstance(engine);
		try {
			MBeanServer server = MBeanServerFactory.newMBeanServer();
			ObjectName name = new ObjectName("indepth:service=JMXMetricsLoader");
			JMXMetricsLoader loader = new JMXMetricsLoader();
			server.registerMBean(loader, name);

			server.invoke(name, "start", null, null);

			assertSame(loader, engine.startupClasses.get(JMXMetricsLoader.class.getName()));
			List<ClassLoader> loaders = new ArrayList<ClassLoader>();
			for (EngineClassLoaderExtension extension : engine.extensions) {
				loaders.add(extension.getClassLoader());
			}
			assertEquals(Arrays.asList(Thread.currentThread().getContextClassLoader(),
				JMXMetricsLoader.class.getClassLoader(), server.getClass().getClassLoader()), loaders);
		} finally {
			Engine.setInstance(before);
		}
	}

	static class Recorder extends Engine {
		final List<EngineClassLoaderExtension> extensions = new ArrayList<EngineClassLoaderExtension>();
		final Map<String, Object> startupClasses = new HashMap<String, Object>();

		public void addEngineClassLoaderExtension(EngineClassLoaderExtension extension) {
			extensions.add(extension);
		}

		public void registerStartupClass(String name, Object startupClass) {
			startupClasses.put(name, startupClass);
		}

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
