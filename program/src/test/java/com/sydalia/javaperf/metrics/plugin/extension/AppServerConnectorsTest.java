/*
 * Runs the collector plug-in end to end against fake server MBeans. Each test first writes a
 * measurements.xml into a copy of the installed home; that file names one collector type, version
 * and metric. The test then starts this class's main in a JVM of its own through InstalledHome.run
 * and checks the lines the child printed. main registers the fakes in the platform MBean server
 * and routes every InitialContext to Jndi, which serves that same server. It then starts the
 * Engine and either collects once, printing "row GROUP INSTANCE VALUE" for each instance, or, when
 * given any argument, runs the explorer query instead. Printed text is the only channel between
 * the two JVMs, so each expected string in the assertions must match a println in main or in Perf.
 */
package com.sydalia.javaperf.metrics.plugin.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.RangeStatisticImpl;
import com.ibm.websphere.pmi.stat.Stats;
import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.mxp.BeanDescriptor;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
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

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

/**
 * The metrics plug-in collecting an application server's metrics through its connector, in a JVM of
 * its own. The main plays the server: it registers the server's MBeans in this JVM's MBean server
 * and, for WebLogic, serves that MBean server through JNDI.
 */
class AppServerConnectorsTest {

	/** An SAP monitor, read through its getValue operation. */
	public static class Monitor implements DynamicMBean {
		/**
		 * The value every getValue call returns; main registers 42 for node1 and 7 for node2, the
		 * numbers the SAP test expects.
		 */
		private final Object value;

		Monitor(Object value) {
			this.value = value;
		}

		/**
		 * The monitor exposes no attributes and is read only through its getValue operation, so
		 * any attribute read fails.
		 */
		public Object getAttribute(String attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute);
		}

		/**
		 * Writes are ignored.
		 */
		public void setAttribute(Attribute attribute) {
		}

		public AttributeList getAttributes(String[] attributes) {
			return new AttributeList();
		}

		/**
		 * Hands the list back unchanged.
		 */
		public AttributeList setAttributes(AttributeList attributes) {
			return attributes;
		}

		/**
		 * Only getValue is answered; any other operation name fails with a ReflectionException.
		 */
		public Object invoke(String operation, Object[] parameters, String[] signature) throws ReflectionException {
			if ("getValue".equals(operation)) {
				return value;
			}
			throw new ReflectionException(new NoSuchMethodException(operation));
		}

		/**
		 * Describes one operation, getValue, returning java.lang.Object, and no attributes,
		 * constructors or notifications.
		 */
		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(Monitor.class.getName(), "monitor", null, null,
					new MBeanOperationInfo[] { new MBeanOperationInfo("getValue", "value", null, "java.lang.Object", MBeanOperationInfo.INFO) }, null);
		}
	}

	/**
	 * Pool implements an interface named after its class plus MBean, so the MBean server accepts
	 * it as a standard MBean with the read-only attribute ActiveConnectionsCurrentCount.
	 */
	public interface PoolMBean {
		int getActiveConnectionsCurrentCount();
	}

	/** A WebLogic connection pool's runtime MBean. */
	public static class Pool implements PoolMBean {
		/**
		 * Reported as ActiveConnectionsCurrentCount. main registers 3, 5 and 9 for the pools, and
		 * 0 for beans that only need to exist so that they can be found.
		 */
		private final int active;

		Pool(int active) {
			this.active = active;
		}

		public int getActiveConnectionsCurrentCount() {
			return active;
		}
	}

	/** The WebSphere server's PMI: the threads of each of its pools, active as many as the pool's name is long. */
	public static class Perf extends Monitor {
		/**
		 * The one statistic this PMI describes; getConfigs and getStatsArray both build on this
		 * single descriptor.
		 */
		private final PmiDataInfo active = new PmiDataInfo(3, "threadPoolModule.activeThreads", 5, 7, "active", null);

		/**
		 * Perf answers its own operations, so the inherited getValue result is unused and left
		 * null.
		 */
		Perf() {
			super(null);
		}

		/** Its operations are its public methods. */
		public Object invoke(String operation, Object[] parameters, String[] signature) throws ReflectionException {
			// Looks up an operation by name and argument count only, among the public methods
			// including inherited ones; a null parameter array counts as zero arguments.
			for (Method method : Perf.class.getMethods()) {
				if (method.getName().equals(operation) && method.getParameterCount() == (parameters == null ? 0 : parameters.length)) {
					try {
						// Any failure of the reflective call, including an exception thrown by the
						// method itself, is rethrown as the ReflectionException that
						// DynamicMBean.invoke declares.
						return method.invoke(this, parameters);
					} catch (Exception e) {
						throw new ReflectionException(e);
					}
				}
			}
			throw new ReflectionException(new NoSuchMethodException(operation));
		}

		/**
		 * Reports one module, threadPoolModule, whose only data item is active.
		 */
		public PmiModuleConfig[] getConfigs() {
			return new PmiModuleConfig[] { new PmiModuleConfig("threadPoolModule", "ThreadPool", new PmiDataInfo[] { active }) };
		}

		/**
		 * Returns one Stats per requested name, in the same order, each holding one range
		 * statistic set to the length of that name's name key. For example, name=ORB gives 3 and
		 * name=WebContainer gives 12, the values the WebSphere tests expect; recursive is not
		 * read.
		 */
		public Stats[] getStatsArray(ObjectName[] names, Boolean recursive) {
			Stats[] stats = new Stats[names.length];
			for (int i = 0; i < names.length; i++) {
				RangeStatisticImpl threads = new RangeStatisticImpl(active);
				// Every requested name must carry a name key; main registers each thread pool with
				// one.
				threads.set(names[i].getKeyProperty("name").length());
				stats[i] = new Stats(names[i].getKeyProperty("name"), new com.ibm.websphere.pmi.stat.Statistic[] { threads }, null);
			}
			return stats;
		}

		/**
		 * Accepted and ignored.
		 */
		public void setStatisticSet(String set) {
		}

		/**
		 * Both setters print the same "instrumented" prefix followed by their argument, so the
		 * parent JVM sees which level string the collector asked for, whichever setter it used.
		 */
		public void setCustomSetString(String custom, Boolean recursive) {
			System.out.println("instrumented " + custom);
		}

		/**
		 * Starts the module at level N; the test that runs without connection parameters expects
		 * threadPoolModule=H to be printed by a setter.
		 */
		public String getInstrumentationLevelString() {
			return "threadPoolModule=N";
		}

		public void setInstrumentationLevel(String levels, Boolean recursive) {
			System.out.println("instrumented " + levels);
		}
	}

	/** The home of a WebLogic 7 or 8.1 server (of domain mydomain): this JVM's MBeans, each seen as a WebLogicMBean. */
	public static class Home implements MBeanHome {
		/**
		 * Every home belongs to domain mydomain, the same domain named in the transaction-manager
		 * string from Jndi.
		 */
		public String getDomainName() {
			return "mydomain";
		}

		/**
		 * "*" is the wildcard that getMBeansByType treats as matching every bean.
		 */
		public Set getAllMBeans() {
			return getMBeansByType("*");
		}

		/**
		 * Queries every name in the platform MBean server on each call and keeps those whose Type
		 * key equals type, or all of them for "*". For example, JDBCConnectionPoolRuntime matches
		 * poolA, poolB and poolC but not srv, whose Type is ServerRuntime. Each match is wrapped
		 * in a proxy of WebLogicMBean that forwards a few calls to the server.
		 */
		public Set getMBeansByType(String type) {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Set beans = new HashSet();
			for (Object name : server.queryNames(null, null)) {
				ObjectName on = (ObjectName) name;
				if ("*".equals(type) || type.equals(on.getKeyProperty("Type"))) {
					// Proxy.newProxyInstance requires WebLogicMBean to be visible from the loader
					// given here.
					beans.add(Proxy.newProxyInstance(MBeanHome.class.getClassLoader(), new Class[] { WebLogicMBean.class }, (proxy, method, arguments) -> {
						switch (method.getName()) {
						// Returns the Name key, for example poolA for
						// com.bea:Name=poolA,Type=JDBCConnectionPoolRuntime.
						case "getName": return on.getKeyProperty("Name");
						case "getObjectName": return new WebLogicObjectName(on.toString());
						case "getAttribute": return server.getAttribute(on, (String) arguments[0]);
						case "getMBeanInfo": return server.getMBeanInfo(on);
						// HashSet calls hashCode and equals when the proxy is added, so they must
						// be answered here; equals compares proxies by identity.
						case "hashCode": return on.hashCode();
						case "equals": return proxy == arguments[0];
						// Any other method, toString included, gets the object name as a string,
						// which suits only methods that return String or Object.
						default: return on.toString();
						}
					}));
				}
			}
			return beans;
		}

		/**
		 * The domain argument is not read.
		 */
		public Set getMBeansByType(String type, String domain) {
			return getMBeansByType(type);
		}
	}

	/**
	 * The WebLogic server's JNDI: the home of its MBeans, its transaction manager (server srv listening on 7001), and for
	 * every other name this JVM's MBean server.
	 */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable environment) {
			// Ignores the environment. The context answers only lookup and returns null for every
			// other method: the home's local JNDI name yields a new Home, the transaction
			// manager's name yields a fixed string for server srv on port 7001, and any other name
			// yields the platform MBean server.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
					(proxy, method, arguments) -> !"lookup".equals(method.getName()) ? null
							: MBeanHome.LOCAL_JNDI_NAME.equals(arguments[0]) ? new Home()
									: "weblogic.transaction.TransactionManager".equals(arguments[0]) ? "ServerTM[srv+127.0.0.1:7001+mydomain]"
											: ManagementFactory.getPlatformMBeanServer());
		}
	}

	/**
	 * Registers the servers' MBeans, collects once and prints a line a row: group instance value; with an argument, asks
	 * the explorer's query instead, before any fetch, and prints a line a described bean.
	 */
	public static void main(String[] arguments) throws Exception {
		// This is the same platform server that Home and Jndi read, so the beans registered here
		// are exactly what the collectors find.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Two monitors, one for node1 and one for node2, under the same SAP-style path and type.
		server.registerMBean(new Monitor(42), new ObjectName("com.sap.default:name=\"/Kernel/Threads/node1/ActiveThreads\",j2eeType=SAP_MonitorPerNode"));
		server.registerMBean(new Monitor(7), new ObjectName("com.sap.default:name=\"/Kernel/Threads/node2/ActiveThreads\",j2eeType=SAP_MonitorPerNode"));
		// poolA and poolB name no owning server; poolC carries ServerRuntime=other, and the 7.0
		// and 8.1 tests assert that it is left out.
		server.registerMBean(new Pool(3), new ObjectName("com.bea:Name=poolA,Type=JDBCConnectionPoolRuntime"));
		server.registerMBean(new Pool(5), new ObjectName("com.bea:Name=poolB,Type=JDBCConnectionPoolRuntime"));
		server.registerMBean(new Pool(9), new ObjectName("com.bea:Name=poolC,ServerRuntime=other,Type=JDBCConnectionPoolRuntime"));
		// A ServerRuntime bean named srv, the same name as the server in the transaction-manager
		// string and as the config/srv directory that collect passes in.
		server.registerMBean(new Pool(0), new ObjectName("com.bea:Name=srv,Type=ServerRuntime"));
		// The PMI bean for process server1; no bean carries process=server2, which the no-PMI test
		// depends on.
		server.registerMBean(new Perf(), new ObjectName("WebSphere:process=server1,type=Perf,name=PerfMBean"));
		// Two thread pools, ORB and WebContainer. Pool serves only to make them registrable; Perf
		// derives their statistics from their names.
		server.registerMBean(new Pool(0), new ObjectName("WebSphere:process=server1,type=ThreadPool,name=ORB"));
		server.registerMBean(new Pool(0), new ObjectName("WebSphere:process=server1,type=ThreadPool,name=WebContainer"));
		// Set before the engine starts, so every InitialContext created afterwards in this JVM
		// comes from Jndi.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		ConfigManager.initializeConfiguration();
		ConfigManager.setSerialNumber("");
		Engine engine = Engine.getInstance();
		Thread.sleep(1000); // the worker waits for the request
		// Any argument at all selects the explorer path; collect passes "explore" for the explorer
		// test.
		if (arguments.length > 0) {
			// Prints one "bean" line per descriptor the listener receives, then exits without
			// calling collect, so no fetch ever happens.
			engine.evaluate("queryMBeanServer(1)", new MetricsExplorer.QueryMBeanServerListener() {
				public void receiveMBeanData(Object data) {
					System.out.println("bean " + ((BeanDescriptor) data).getBeanName());
				}
			});
			System.exit(0);
		}
		// main waits on this latch until the callback has printed every row.
		final CountDownLatch done = new CountDownLatch(1);
		engine.collect(System.currentTimeMillis(), 10000, metrics -> {
			for (Iterator groups = metrics.getGroups().iterator(); groups.hasNext();) {
				MetricsGroup group = (MetricsGroup) groups.next();
				for (Iterator i = group.getInstances().entrySet().iterator(); i.hasNext();) {
					Map.Entry instance = (Map.Entry) i.next();
					// Only the first metric of each instance is printed, with its "value" entry;
					// each test configures a single measurement.
					MetricData data = (MetricData) ((MetricInstance) instance.getValue()).getMetrics().get(0);
					// This is the "row GROUP INSTANCE VALUE" format every assertion searches for,
					// for example "row G poolA 3".
					System.out.println("row " + group.getName() + " " + instance.getKey() + " " + data.getValues().get("value"));
				}
			}
			done.countDown();
		});
		// Gives up after ten seconds even if no callback came, so a collector that reports nothing
		// still exits with status 0, and the test then judges by the rows that are missing.
		done.await(10, TimeUnit.SECONDS);
		// collect asserts that this exit status is 0.
		System.exit(0);
	}

	private static void write(File file, String text) throws Exception {
		// Creates any missing parent directories first; FileWriter writes in the platform's
		// default charset.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/** Runs the main on a home whose JVM srv measures one metric of the collector of that type and version that the home ships. */
	private static String collect(File dir, String type, String version, String metric, String parameters,
			String... arguments) throws Exception {
		// Each test works on its own copy of the installed home under its temp directory, so the
		// measurements file written next cannot reach another test.
		File home = InstalledHome.copy(new File(dir, "products"));
		// Declares one enabled collector c of the given type and version, carrying the given
		// parameter elements, and one group G measuring metric from c. G is the group name in
		// every "row G" line.
		write(new File(home, "config/srv/measurements.xml"), "<measurements enabled=\"true\"><collector><name>c</name><type>" + type
				+ "</type><version>" + version + "</version>" + parameters + "</collector><group><name>G</name><measurement>"
				+ "<collector-name>c</collector-name><metric-name>" + metric + "</metric-name><enabled>true</enabled></measurement></group></measurements>");
		// The child JVM gets the copied home, the server directory config/srv and useNative=false,
		// and runs this class's main with the extra arguments. result[0] holds the exit status and
		// result[1] the printed output.
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.server=" + new File(home, "config/srv"),
				"-Dindepth.j2ee.useNative=false" }, AppServerConnectorsTest.class.getName(), arguments);
		// The child's output serves as the failure message, so a bad exit shows what the child
		// printed.
		assertEquals(0, result[0], (String) result[1]);
		return (String) result[1];
	}

	/**
	 * Builds the username, password, host and port parameters, where only the port varies: 50004
	 * for SAP success, p4 for the non-numeric case, and 7001 for the WebLogic authentication case.
	 */
	private static String parameters(String port) {
		return "<parameter><name>username</name><value>admin</value></parameter><parameter><name>password</name><value>-</value></parameter><parameter><name>host</name><value>localhost</value></parameter>"
				+ "<parameter><name>port</name><value>" + port + "</value></parameter>";
	}

	@Test
	void theSAPConnectorReadsTheMonitorOfEachNode(@TempDir File dir) throws Exception {
		// Expects one row per node, keyed node1 and node2, holding the monitors' values 42 and 7.
		String output = collect(dir, "SAP", "6.4", "Kernel.Threads.ActiveThreads", parameters("50004"));

		assertTrue(output.contains("row G node1 42") && output.contains("row G node2 7"), output);
	}

	@Test
	void theSAPConnectorReportsNothingWhenItsPortIsNoNumber(@TempDir File dir) throws Exception {
		// A port that is not a number yields no rows, only the connector's connection message, and
		// the child still exits with status 0.
		String output = collect(dir, "SAP", "6.4", "Kernel.Threads.ActiveThreads", parameters("p4"));

		assertTrue(!output.contains("row G") && output.contains("Unable to connect to the MBeanServer"), output);
	}

	@Test
	void theWebLogicConnectorReadsTheAttributeOfEachMBeanOfItsType(@TempDir File dir) throws Exception {
		// Runs with no parameters at all; poolA and poolB must report 3 and 5.
		String output = collect(dir, "WEBLOGIC", "9.0", "JDBC.ActiveConnectionsCurrentCount", "");

		assertTrue(output.contains("row G poolA 3") && output.contains("row G poolB 5"), output);
	}

	@Test
	void theWebLogicExplorerDescribesTheMBeansBeforeAnyFetch(@TempDir File dir) throws Exception {
		// The "explore" argument sends main down the explorer path, which exits before any
		// collection.
		String output = collect(dir, "WEBLOGIC", "9.0", "JDBC.ActiveConnectionsCurrentCount", "", "explore");

		assertTrue(output.contains("bean JDBCConnectionPoolRuntime"), output);
	}

	/** Runs the WebLogic collector of that version that the home ships on the home's JNDI, with those parameters. */
	private static String webLogic(File dir, String version, String parameters) throws Exception {
		return collect(dir, "WEBLOGIC", version, "JDBC.ActiveConnectionsCurrentCount", parameters);
	}

	@Test
	void theWebLogic7ConnectorReadsThePoolsOfItsOwnServerOnly(@TempDir File dir) throws Exception {
		String output = webLogic(dir, "7.0", "");

		// poolC is registered with ServerRuntime=other, so its absence shows the collector kept
		// only the pools of its own server.
		assertTrue(output.contains("row G poolA 3") && output.contains("row G poolB 5") && !output.contains("poolC"), output);
	}

	@Test
	void theWebLogic81ConnectorReadsThePoolsOfItsOwnServerOnly(@TempDir File dir) throws Exception {
		String output = webLogic(dir, "8.1", "");

		assertTrue(output.contains("row G poolA 3") && output.contains("row G poolB 5") && !output.contains("poolC"), output);
	}

	@Test
	void theWebLogic81ConnectorReportsNothingWhenAuthenticationHasNoContextFactory(@TempDir File dir) throws Exception {
		// Full credentials plus passwordRequired=true; the test expects no rows.
		String output = webLogic(dir, "8.1", parameters("7001") + "<parameter><name>passwordRequired</name><value>true</value></parameter>");

		assertTrue(!output.contains("row G"), output);
	}

	/** Runs the WebSphere collector the home ships, for that server, with those parameters. */
	private static String webSphere(File dir, String server, String parameters) throws Exception {
		// The version is fixed at 5.0 and the metric at threadPoolModule.activeThreads; servername
		// is appended after the caller's parameters. server1 matches the process key of the
		// registered Perf bean, and server2 matches no bean.
		return collect(dir, "WEBSPHERE", "5.0", "threadPoolModule.activeThreads",
				parameters + "<parameter><name>servername</name><value>" + server + "</value></parameter>");
	}

	@Test
	void theWebSphereScriptReadsThePMIStatisticOfEachThreadPool(@TempDir File dir) throws Exception {
		String output = webSphere(dir, "server1", "<parameter><name>adminhost</name><value>localhost</value></parameter><parameter><name>port</name><value>8880</value></parameter>"
				+ "<parameter><name>protocol</name><value>SOAP</value></parameter><parameter><name>user</name><value>admin</value></parameter>"
				+ "<parameter><name>passwordRequired</name><value>false</value></parameter>");

		// 3 and 12 are the lengths of ORB and WebContainer, as Perf computes them.
		assertTrue(output.contains("instrumented threadPoolModule=3") && output.contains("row G ORB 3") && output.contains("row G WebContainer 12"), output);
	}

	@Test
	void theWebSphereScriptInTheServersJvmRaisesTheModulesLevel(@TempDir File dir) throws Exception {
		// Only servername is passed. The test expects the level string threadPoolModule=H, whereas
		// Perf starts the module at N.
		String output = webSphere(dir, "server1", "");

		assertTrue(output.contains("instrumented threadPoolModule=H") && output.contains("row G ORB 3"), output);
	}

	@Test
	void theWebSphereScriptReportsNothingForAServerWithoutPMI(@TempDir File dir) throws Exception {
		// No bean carries process=server2, so the collector prints no rows, only the PMI message
		// naming server2.
		String output = webSphere(dir, "server2", "");

		assertTrue(!output.contains("row G") && output.contains("Make sure PMI is enabled for server2"), output);
	}
}
