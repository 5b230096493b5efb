package com.sydalia.javaperf.extensions.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoaderTest.Recorder;
import com.sydalia.javaperf.metrics.Engine;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The WebSphere custom service of the metrics engine, initialized as WebSphere initializes a custom
 * service: it hands the engine the server's and its own class loaders and registers itself.
 */
class PreciseMetricPluginLoaderTest {

	@Test
	void initializingTheCustomServiceRegistersItWithTheEngine() throws Exception {
		// Keep the engine already installed so the finally block can put it back, because the
		// engine is a shared singleton.
		Engine before = Engine.getInstance("WEBLOGIC 10.0");
		Recorder engine = new Recorder();
		// The recorder stands in as the singleton so that the service's registrations can be
		// inspected.
		Engine.setInstance(engine);
		try {
			PreciseMetricPluginLoader service = new PreciseMetricPluginLoader();

			service.initialize(new Properties());

			assertSame(service, engine.startupClasses.get(PreciseMetricPluginLoader.class.getName()));
			// Order matters: the first extension gets the thread's context loader and the second
			// gets the service's own loader.
			assertEquals(Thread.currentThread().getContextClassLoader(), engine.extensions.get(0).getClassLoader());
			assertEquals(PreciseMetricPluginLoader.class.getClassLoader(), engine.extensions.get(1).getClassLoader());
		} finally {
			Engine.setInstance(before);
		}
	}
}
