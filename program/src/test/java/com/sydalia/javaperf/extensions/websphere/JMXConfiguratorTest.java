/*
 * Builds a configuration tree through ConfigServiceProxy (one cell, one node and two servers),
 * runs JMXConfigurator on "server1" and reads back what it changed. The WasJmxAplConfigurator
 * instance is built first and not used further, yet the expected paths come from its arguments.
 * The checks cover the JVM's boot classpath and generic arguments, one custom service named
 * PreciseMetricPluginLoader, and one environment entry under the home's lib directory.
 */
package com.sydalia.javaperf.extensions.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * WasJmxAplConfigurator's job: connect to the admin server (here the WebSphere stand-in, seeded with
 * one server) and add the agent to that server's JVM settings, custom services and library path.
 */
class JMXConfiguratorTest {

	/**
	 * attributes alternates name and value, so it must have an even length. Each object is created
	 * in its parent's "children" relation, and a null parent makes a top-level object such as the
	 * cell.
	 */
	private static ObjectName create(ConfigServiceProxy proxy, ObjectName parent, String type, Object[] attributes)
			throws Exception {
		AttributeList list = new AttributeList();
		for (int i = 0; i < attributes.length; i += 2) {
			list.add(new Attribute((String) attributes[i], attributes[i + 1]));
		}
		return proxy.createConfigData(new Session(), parent, "children", type, list);
	}

	@Test
	void configuresTheMonitoredServer() throws Throwable {
		new WasJmxAplConfigurator("/opt/precise/", "jvm1", "/opt/was", "6", "localhost", "8880", "cell1", "node1",
				"server1", "", "", "", "", "", "");
		Connector connector = new Connector();
		connector.connect();
		ConfigServiceProxy proxy = new ConfigServiceProxy(connector.getAdminClient());
		ObjectName cell = create(proxy, null, "Cell", new Object[] {"name", "cell1"});
		ObjectName node = create(proxy, cell, "Node", new Object[] {"name", "node1"});
		// A second server under the same node, so configure must pick its server by name.
		create(proxy, node, "Server", new Object[] {"name", "other"});
		ObjectName server = create(proxy, node, "Server", new Object[] {"name", "server1"});
		ObjectName jvm = create(proxy, server, "JavaVirtualMachine",
				new Object[] {"bootClasspath", new ArrayList<String>(), "genericJvmArguments", "-Xmx512m"});
		ObjectName process = create(proxy, server, "JavaProcessDef", new Object[] {"environment", new ArrayList<AttributeList>()});
		create(proxy, server, "PMIService", new Object[] {"enable", Boolean.TRUE});

		JMXConfigurator configurator = new JMXConfigurator("cell1", "node1", "server1");
		configurator.setAdminClient(connector.getAdminClient());
		configurator.configure();

		Session session = new Session();
		// The home is the first constructor argument "/opt/precise/" plus "products/j2ee/".
		String home = "/opt/precise/products/j2ee/";
		// The expected order is the rt.jar under the directory named for jvm1 (the second
		// constructor argument), then the boot jar, then the classes directory.
		assertEquals(Arrays.asList(home + "etc/apl/jvms/java-vm-jvm1/lib/rt.jar", home + "lib/indepthj2eeboot.jar",
				home + "classes"), proxy.getAttribute(session, jvm, "bootClasspath"));
		assertEquals("-Xmx512m -Dindepth.j2ee.server=" + home + "config/jvm1 -Dindepth.j2ee.verbose=false",
				proxy.getAttribute(session, jvm, "genericJvmArguments"));
		// The query matches by type CustomService and name, and exactly one match is expected.
		ObjectName[] services = proxy.queryConfigObjects(session, server,
				ConfigServiceHelper.createObjectName(null, "CustomService", "PreciseMetricPluginLoader"), null);
		assertEquals(1, services.length);
		List environment = (List) proxy.getAttribute(session, process, "environment");
		// The environment started empty, so exactly one entry was added.
		assertEquals(1, environment.size());
		assertTrue(environment.get(0).toString().contains(home + "lib"), environment.toString());
	}
}
