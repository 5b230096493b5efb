package com.sydalia.javaperf.extensions.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoaderTest.Recorder;
import com.sydalia.javaperf.metrics.Engine;

import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The JBoss service of the metrics engine, registered in an MBean server and started through it as
 * the server starts its services: it hands the engine its class loaders and registers itself as
 * the start-up class. The engine here only records what it is handed (the WebLogic test's recorder).
 */
class JMXMetricsLoaderTest {

	@Test
	void startingTheServiceHandsTheEngineItsLoadersAndItself() throws Exception {
		Recorder engine = new Recorder();
		// the engine in place, if any, without loading the metrics plug-in
		Engine before = Engine.getInstance("JBOSS 4.2");
		// The recorder replaces the shared engine until the finally block puts the previous one
		// back.
		Engine.setInstance(engine);
		try {
			MBeanServer server = MBeanServerFactory.newMBeanServer();
			ObjectName name = new ObjectName("indepth:service=JMXMetricsLoader");
			JMXMetricsLoader loader = new JMXMetricsLoader();
			server.registerMBean(loader, name);

			// Started through the MBean server as JBoss does. The null parameters and signature
			// call the no-argument operation.
			server.invoke(name, "start", null, null);

			assertSame(loader, engine.startupClasses.get(JMXMetricsLoader.class.getName()));
			// Three loaders in this order: the thread's context loader, the service's own, then
			// the MBean server's.
			assertEquals(Arrays.asList(Thread.currentThread().getContextClassLoader(),
				JMXMetricsLoader.class.getClassLoader(), server.getClass().getClassLoader()), engine.loaders());
		} finally {
			Engine.setInstance(before);
		}
	}
}
