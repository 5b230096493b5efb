package com.sydalia.javaperf.metrics.plugin.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metrics plug-in collecting an application server's metrics through its connector, in a JVM of
 * its own. The main plays the server: it registers the server's MBeans in this JVM's MBean server
 * and, for WebLogic, serves that MBean server through JNDI.
 */
class AppServerConnectorsTest {

	/** An SAP monitor, read through its getValue operation. */
	public static class Monitor implements DynamicMBean {
		private final Object value;

		Monitor(Object value) {
			this.value = value;
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute);
		}

		public void setAttribute(Attribute attribute) {
		}

		public AttributeList getAttributes(String[] attributes) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return attributes;
		}

		public Object invoke(String operation, Object[] parameters, String[] signature) throws ReflectionException {
			if ("getValue".equals(operation)) {
				return value;
			}
			throw new ReflectionException(new NoSuchMethodException(operation));
		}

		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(Monitor.class.getName(), "monitor", null, null,
					new MBeanOperationInfo[] { new MBeanOperationInfo("getValue", "value", null, "java.lang.Object", MBeanOperationInfo.INFO) }, null);
		}
	}

	public interface PoolMBean {
		int getActiveConnectionsCurrentCount();
	}

	/** A WebLogic connection pool's runtime MBean. */
	public static class Pool implements PoolMBean {
		private final int active;

		Pool(int active) {
			this.active = active;
		}

		public int getActiveConnectionsCurrentCount() {
			return active;
		}
	}

	/** The WebLogic server's JNDI: every name gives this JVM's MBean server. */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable environment) {
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
					(proxy, method, arguments) -> "lookup".equals(method.getName()) ? ManagementFactory.getPlatformMBeanServer() : null);
		}
	}

	/** Registers the servers' MBeans, collects once and prints a line a row: group instance value. */
	public static void main(String[] arguments) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new Monitor(42), new ObjectName("com.sap.default:name=\"/Kernel/Threads/node1/ActiveThreads\",j2eeType=SAP_MonitorPerNode"));
		server.registerMBean(new Monitor(7), new ObjectName("com.sap.default:name=\"/Kernel/Threads/node2/ActiveThreads\",j2eeType=SAP_MonitorPerNode"));
		server.registerMBean(new Pool(3), new ObjectName("com.bea:Name=poolA,Type=JDBCConnectionPoolRuntime"));
		server.registerMBean(new Pool(5), new ObjectName("com.bea:Name=poolB,Type=JDBCConnectionPoolRuntime"));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		ConfigManager.initializeConfiguration();
		ConfigManager.setSerialNumber("");
		Engine engine = Engine.getInstance();
		Thread.sleep(1000); // the worker waits for the request
		final CountDownLatch done = new CountDownLatch(1);
		engine.collect(System.currentTimeMillis(), 10000, metrics -> {
			for (Iterator groups = metrics.getGroups().iterator(); groups.hasNext();) {
				MetricsGroup group = (MetricsGroup) groups.next();
				for (Iterator i = group.getInstances().entrySet().iterator(); i.hasNext();) {
					Map.Entry instance = (Map.Entry) i.next();
					MetricData data = (MetricData) ((MetricInstance) instance.getValue()).getMetrics().get(0);
					System.out.println("row " + group.getName() + " " + instance.getKey() + " " + data.getValues().get("value"));
				}
			}
			done.countDown();
		});
		done.await(10, TimeUnit.SECONDS);
		System.exit(0);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/** Runs the main on a home whose JVM srv measures one metric of a collector of that type, version and connector. */
	private static String collect(File dir, String type, String version, String connector, String metric, String property, String parameters)
			throws Exception {
		File home = InstalledHome.copy(new File(dir, "products"));
		write(new File(home, "etc/metrics/" + type + "/" + version + "/metrics-collector.xml"), "<collector>"
				+ "<connector><name>DefaultConnector</name><class>" + connector + "</class></connector>"
				+ "<schema><name>value</name><column><name>instance</name></column><column><name>value</name></column></schema>"
				+ "<metric><name>" + metric + "</name><class>com.sydalia.javaperf.metrics.plugin.metric.PassThruMetric</class>"
				+ "<connector-name>DefaultConnector</connector-name><schema-name>value</schema-name><unit-type>count</unit-type>"
				+ "<description>d</description>" + property + "</metric></collector>");
		write(new File(home, "config/srv/measurements.xml"), "<measurements enabled=\"true\"><collector><name>c</name><type>" + type
				+ "</type><version>" + version + "</version>" + parameters + "</collector><group><name>G</name><measurement>"
				+ "<collector-name>c</collector-name><metric-name>" + metric + "</metric-name><enabled>true</enabled></measurement></group></measurements>");
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.server=" + new File(home, "config/srv"),
				"-Dindepth.j2ee.useNative=false" }, AppServerConnectorsTest.class.getName());
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	private static String parameters(String port) {
		return "<parameter><name>username</name><value>admin</value></parameter><parameter><name>password</name><value>-</value></parameter><parameter><name>host</name><value>localhost</value></parameter>"
				+ "<parameter><name>port</name><value>" + port + "</value></parameter>";
	}

	@Test
	void theSAPConnectorReadsTheMonitorOfEachNode(@TempDir File dir) throws Exception {
		String output = collect(dir, "SAP", "6.4", "com.sydalia.javaperf.metrics.plugin.extension.sap.SAPConnector", "Kernel.Threads.ActiveThreads",
				"<property><name>j2eeType</name><value>SAP_MonitorPerNode</value></property>", parameters("50004"));

		assertTrue(output.contains("row G node1 42") && output.contains("row G node2 7"), output);
	}

	@Test
	void theSAPConnectorReportsNothingWhenItsPortIsNoNumber(@TempDir File dir) throws Exception {
		String output = collect(dir, "SAP", "6.4", "com.sydalia.javaperf.metrics.plugin.extension.sap.SAPConnector", "Kernel.Threads.ActiveThreads",
				"<property><name>j2eeType</name><value>SAP_MonitorPerNode</value></property>", parameters("p4"));

		assertTrue(!output.contains("row G") && output.contains("Unable to connect to the MBeanServer"), output);
	}

	@Test
	void theWebLogicConnectorReadsTheAttributeOfEachMBeanOfItsType(@TempDir File dir) throws Exception {
		String output = collect(dir, "WEBLOGIC", "9.0", "com.sydalia.javaperf.metrics.plugin.extension.bea.wls.WLS90Connector",
				"JDBC.ActiveConnectionsCurrentCount", "<property><name>MBeanType</name><value>JDBCConnectionPoolRuntime</value></property>", "");

		assertTrue(output.contains("row G poolA 3") && output.contains("row G poolB 5"), output);
	}
}
