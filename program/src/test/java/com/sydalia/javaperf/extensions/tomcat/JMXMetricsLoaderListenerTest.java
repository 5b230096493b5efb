package com.sydalia.javaperf.extensions.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoaderTest.Recorder;
import com.sydalia.javaperf.metrics.Engine;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.jupiter.api.Test;

/**
 * The Tomcat lifecycle listener of the metrics engine, told of a server's events as Tomcat tells
 * its listeners: only the end of the start hands the engine the class loaders and registers it.
 */
class JMXMetricsLoaderListenerTest {

	@Test
	void registersWithTheEngineAfterTheServerStarted() throws Exception {
		Engine before = Engine.getInstance("WEBLOGIC 10.0");
		Recorder engine = new Recorder();
		Engine.setInstance(engine);
		try {
			JMXMetricsLoaderListener listener = new JMXMetricsLoaderListener();
			StandardServer server = new StandardServer();

			// Neither the before-start nor the start event may hand the engine anything.
			listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.BEFORE_START_EVENT));
			listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.START_EVENT));
			assertEquals(0, engine.extensions.size());
			listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.AFTER_START_EVENT));

			assertSame(listener, engine.startupClasses.get(JMXMetricsLoaderListener.class.getName()));
			// Only the after-start event hands over the two extensions, the second carrying the
			// listener's own loader.
			assertEquals(2, engine.extensions.size());
			assertEquals(JMXMetricsLoaderListener.class.getClassLoader(), engine.extensions.get(1).getClassLoader());
		} finally {
			// Puts back the engine that was in place, so later tests don't see the recorder.
			Engine.setInstance(before);
		}
	}
}
