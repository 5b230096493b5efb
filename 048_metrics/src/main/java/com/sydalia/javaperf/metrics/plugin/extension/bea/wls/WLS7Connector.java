/*
 * Collects attribute values from WebLogic MBeans into per-metric result tables, and describes the
 * server's MBeans to an explorer listener. initialize looks up the MBeanHome, reads the server
 * name and listen port from the transaction manager's string form, then picks the matching
 * ServerRuntime MBean. fetch initializes on demand, then for each measurement looks up the beans
 * named by its MBeanName property and adds one row per bean. evaluate groups all MBeans by their
 * Type key and sends one descriptor per type, whose numeric attributes the nested RulesEngine
 * matches against the configured metric descriptors. The runtime bean names set during
 * initialization scope the lookups of both paths.
 */
package com.sydalia.javaperf.metrics.plugin.extension.bea.wls;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.Measurement;
import com.sydalia.javaperf.metrics.plugin.connector.AbstractConnector;
import com.sydalia.javaperf.metrics.plugin.connector.Connector;
import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableSchemaDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.mxp.BeanAttributeDescriptor;
import com.sydalia.javaperf.mxp.BeanDescriptor;
import com.sydalia.javaperf.mxp.MetricClassType;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class WLS7Connector extends AbstractConnector {

	/**
	 * Sets initialized only after the MBeanHome lookup and setServerInfo both succeed; any
	 * exception leaves the flag false, so the next fetch tries initialization again.
	 */
	public void initialize(Connector connector, ConnectorContext context) throws Exception {
		mbeanHome = MBeanHelper.getMBeanHome(context);
		if (mbeanHome == null) {
			throw new NullPointerException("MBeanHome lookup failed");
		}
		setServerInfo();
		initialized = true;
	}

	/**
	 * Any Throwable from the inner fetch, including the NullPointerExceptions it throws on
	 * purpose, reaches the caller as a CollectorException.
	 */
	public void fetch(List measurements, Database database) throws CollectorException {
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "fetch(measurments, database)" });
		try {
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		} catch (Throwable t) {
			throw new CollectorException("fetch", t);
		}
	}

	/**
	 * Each measurement's MBeanName property selects the beans, and the last dotted segment of its
	 * metric name selects the attribute read from each bean. A measurement whose beans cannot be
	 * found is logged and skipped, so the others are still reported.
	 */
	public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, Database results) throws Exception {
		if (!initialized) {
			initialize(connector, context);
			if (!initialized) {
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}
		}
		if (mbeanHome != null) {
			trace.log(TraceLevel.VERBOSE, "MBeanHome is valid");
		} else {
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}

		Iterator metricsIter = measurements.iterator();
		if (metricsIter == null) {
			throw new NullPointerException("No Metrics defined");
		}
		while (metricsIter.hasNext()) {
			Measurement curMeasurment = (Measurement) metricsIter.next();
			Metric metric = curMeasurment.getMetric();
			String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
			Set mbeans = null;
			Properties props = metric.getMetricDescriptor().getProperties();
			String beanName = props.getString("MBeanName");

			trace.log(TraceLevel.VERBOSE, "measurement", new Object[] { "metricName", metricName, "MBeanName", beanName });
			try {
				// A lookup failure is logged rather than rethrown; mbeans stays null and the null
				// check below skips just this measurement.
				mbeans = MBeanHelper.getMBeans(beanName, runtimeMBeanName, localRuntimeMBeanName);
			} catch (Exception e) {
				trace.log(TraceLevel.ERROR, "unexpected", e);
			}
			if (mbeans == null) {
				trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] { "MBean", beanName, "Metric", metricName });
				continue;
			}
			for (Iterator mbeanIter = mbeans.iterator(); mbeanIter != null && mbeanIter.hasNext();) {
				WebLogicMBean mbean = (WebLogicMBean) mbeanIter.next();
				WebLogicObjectName objectName = mbean.getObjectName();
				if (!MBeanHelper.isWebLogicObjectName(objectName)) {
					trace.log(TraceLevel.VERBOSE, "MBean is not a WebLogicMBean, skipping...");
					continue;
				}
				String instance = objectName.getName();
				// The attribute name is the part after the last dot, so a metric named
				// "Pool.Count" reads the attribute "Count".
				Object attributeValue = MBeanHelper.getAttribute(mbean, RulesEngine.parseMetricName(metricName));
				trace.log(TraceLevel.VERBOSE, "name_value", new Object[] { "instance", instance, "attributeValue", attributeValue });
				Table table = results.getCurrentTable(metricName);
				// Each bean adds one row keyed by its object name and the MBeanName property, and
				// the attribute value goes in column 1.
				Object[] key = { instance, beanName };
				Row row = table.add(key);
				row.setObject(1, attributeValue);
			}
		}
	}

	public void destroy() {
	}

	/**
	 * Throws, and so keeps initialize from completing, if the transaction manager is missing or
	 * its string form yields fewer than five tokens.
	 */
	private void setServerInfo() throws Exception {
		trace.log(TraceLevel.VERBOSE, "enter", new Object[] { "setServerInfo()" });
		Object obj = MBeanHelper.getTXManager();
		if (obj != null) {
			txManager = obj;
			// The server name and listen port are taken from the TransactionManager's string form
			String txString = txManager.toString();
			// The delimiters are '[', '+' and ':'; with tokens t1 to t5, the second becomes
			// serverName and the fourth serverPort.
			StringTokenizer tok = new StringTokenizer(txString, "[+:]");
			if (tok != null && tok.countTokens() >= 5) {
				tok.nextToken();
				serverName = tok.nextToken();
				tok.nextToken();
				serverPort = tok.nextToken();
				trace.log(TraceLevel.VERBOSE, "name_value", new Object[] { "serverName", serverName, "serverPort", serverPort });
				setServerRuntimeBean(this.serverName, this.serverPort);
			} else {
				throw new Exception("Unexpected number of tokens, cannot extract server and listen port from TransactionManager " + txString);
			}
		} else {
			throw new NullPointerException("Could not find weblogic.transaction.TransactionManager");
		}
	}

	/**
	 * A single ServerRuntime bean is taken whatever its name and port. With several, the first
	 * whose trimmed object name equals serverName and whose ListenPort prints as serverPort is
	 * chosen. A null set or no match ends in the NullPointerException below.
	 */
	private void setServerRuntimeBean(String serverName, String serverPort) throws Exception {
		trace.log(TraceLevel.VERBOSE, "enter", new Object[] { "setServerRuntimeBean()" });
		Set allBeans = MBeanHelper.getBeansByType("ServerRuntime");
		if (allBeans != null) {
			Iterator beansIter = allBeans.iterator();
			if (allBeans.size() == 1) {
				this.runtimeMBean = ((WebLogicMBean) beansIter.next());
				this.runtimeMBeanName = this.runtimeMBean.getName().trim();
				trace.log(TraceLevel.VERBOSE, "Using the following ServerRuntime", new Object[] { "name", this.runtimeMBeanName });
			} else {
				for (; (beansIter != null) && (beansIter.hasNext());) {
					WebLogicMBean mbean = (WebLogicMBean) beansIter.next();
					WebLogicObjectName objectName = mbean.getObjectName();
					String candidateName = objectName.getName().trim();
					// ListenPort is compared through its decimal string, so Integer 7001 matches
					// the parsed port "7001".
					Integer candidatePort = (Integer) mbean.getAttribute("ListenPort");
					trace.log(TraceLevel.VERBOSE, "Looking for", new Object[] { "name", serverName, "port", serverPort });
					if ((serverName.equals(candidateName)) && (serverPort.equals(candidatePort.toString()))) {
						trace.log(TraceLevel.VERBOSE, "Found", new Object[] { "name", candidateName, "port", candidatePort });
						this.runtimeMBean = mbean;
						this.runtimeMBeanName = candidateName;
						break;
					}
					trace.log(TraceLevel.VERBOSE, "NOT Found", new Object[] { "name", candidateName, "port", candidatePort });
				}
			}
		}

		if ((this.runtimeMBean == null) || (this.runtimeMBeanName == null)) {
			throw new NullPointerException("Unable to retrieve the ServerRuntime MBean for " + serverName);
		}
		// weblogic.Name is read as a system property and may be null; it is passed with
		// runtimeMBeanName to every later MBeanHelper lookup.
		this.localRuntimeMBeanName = System.getProperty("weblogic.Name");
		trace.log(TraceLevel.DEBUG, "weblogic.name", new Object[] { this.localRuntimeMBeanName });
	}

	/**
	 * Only the exact string "queryMBeanServer(1)" triggers a query; null or any other string does
	 * nothing.
	 */
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "evaluate" });
		if ((evalString != null) && ("queryMBeanServer(1)".equals(evalString))) {
			queryMBeanServer(listener);
		}
	}

	/**
	 * The first bean met for each Type value stands for its whole type. A type is sent to the
	 * listener only when it has at least one numeric attribute. The collector descriptor for the
	 * fixed ID WEBLOGIC 8.1 is loaded again on every call.
	 */
	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "queryMBeanServer" });
		Set allMBeans = MBeanHelper.getAllMBeans(this.runtimeMBeanName, this.localRuntimeMBeanName);
		HashMap types = new HashMap();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC", "8.1"));
		if (allMBeans != null) {
			for (Iterator iter = allMBeans.iterator(); iter.hasNext();) {
				WebLogicMBean mbean = (WebLogicMBean) iter.next();
				String currentKey = mbean.getObjectName().getKeyProperty(RulesEngine.getAggregationKey());
				// Beans without a Type key property share the null key, so only the first of them
				// is described.
				if (types.get(currentKey) == null) {
					types.put(currentKey, mbean);
					BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);
					if ((bd != null) && (bd.getAttributeDescriptors() != null) && (bd.getAttributeDescriptors().size() > 0)) {
						listener.receiveMBeanData(bd);
					}
				}
			}
		}
	}

	/**
	 * The descriptor takes its schema name from the first schema descriptor, and its bean name
	 * from the Type value.
	 */
	private BeanDescriptor generateBeanDescriptor(WebLogicMBean mbean, String currentKey, MetricsCollectorDescriptor metrics) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanDescriptor" });
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);
		BeanDescriptor bd = new BeanDescriptor();
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());
		generateBeanAttributeDescriptors(mbean, bd, metrics);
		return bd;
	}

	/**
	 * Attributes whose declared type is not an exact primitive numeric name, such as
	 * "java.lang.Integer", get no descriptor.
	 */
	private void generateBeanAttributeDescriptors(WebLogicMBean mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanAttributeDescriptors" });
		MBeanInfo info = mbean.getMBeanInfo();
		MBeanAttributeInfo[] attribs = info.getAttributes();
		List list = new ArrayList();
		for (int i = 0; i < attribs.length; ++i) {
			if (RulesEngine.isValidType(attribs[i].getType())) {
				BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
				list.add(bad);
			}
		}
		beanDescriptor.setAttributeDescriptors(list);
	}

	/**
	 * Package-private and false until initialize completes; fetch reads it to decide whether to
	 * initialize.
	 */
	boolean initialized;
	/**
	 * Kept only so its string form can supply the server name and port.
	 */
	private Object txManager;
	private MBeanHome mbeanHome;
	private String serverName;
	private String serverPort;
	private WebLogicMBean runtimeMBean;
	/**
	 * Set by setServerRuntimeBean; together with localRuntimeMBeanName it limits the MBeans that
	 * fetch and queryMBeanServer see.
	 */
	private String runtimeMBeanName;
	private String localRuntimeMBeanName;
	/**
	 * Shared by the nested RulesEngine, which logs through WLS7Connector.trace.
	 */
	private static final Trace trace = Trace.getInstance(WLS7Connector.class);

	public WLS7Connector() {
		this.initialized = false;
	}

	/**
	 * Static rules for grouping beans, filtering attribute types, and matching attributes to
	 * configured metrics and splitting metric names.
	 */
	public static class RulesEngine {
		public RulesEngine() {
		}

		/**
		 * The object-name key property that groups beans, names their descriptors, and fills the
		 * MBeanName property.
		 */
		public static String getAggregationKey() {
			return "Type";
		}

		/**
		 * Matching is exact and case-sensitive against validTypes; a null candidate throws
		 * NullPointerException.
		 */
		public static boolean isValidType(String candidate) {
			for (int i = 0; i < validTypes.length; ++i) {
				if (candidate.equals(validTypes[i])) {
					return true;
				}
			}
			WLS7Connector.trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] { "type", candidate });
			return false;
		}

		/**
		 * The attribute name must be set before setConfigured, which compares it with each
		 * metric's last name segment.
		 */
		public static void configureAttributeDescriptor(WebLogicMBean mbean, BeanAttributeDescriptor beanAttributeDescriptor,
				MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {
			beanAttributeDescriptor.setAttributeName(attribute.getName());
			beanAttributeDescriptor.setDescription(attribute.getDescription());
			beanAttributeDescriptor.setAttributeType(attribute.getType());
			setProperties(mbean, beanAttributeDescriptor);
			setConfigured(beanAttributeDescriptor, metrics);
		}

		/**
		 * Scans the metric descriptors until one has an MBeanName equal to the parent bean's name
		 * and a last segment equal to the attribute name. For example, metric "Group.Sub.Count"
		 * with MBeanName "X" matches attribute "Count" of bean "X" and sets the group "Group.Sub".
		 * An unmatched attribute becomes PASS_THRU with an empty unit. A null descriptor list
		 * leaves the descriptor unchanged except for the warning.
		 */
		private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
			WLS7Connector.trace.log(TraceLevel.DEBUG, "enter", new Object[] { "setConfigured" });
			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false;
			if (metricDescriptors != null) {
				for (Iterator iter = metricDescriptors.iterator(); iter != null && iter.hasNext() && !attributeFound;) {
					MetricDescriptor metric = (MetricDescriptor) iter.next();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());
					WLS7Connector.trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] { "group", group, "name", name });
					String beanName = metric.getProperties().getString("MBeanName");
					if (beanName != null && beanName.equals(bad.getParent().getBeanName())) {
						if (bad.getAttributeName().equals(name)) {
							attributeFound = true;
							bad.setConfigured(attributeFound);
							// The group lives on the parent, so every attribute of the bean shares
							// it, and a later matched attribute overwrites it.
							bad.getParent().setGroupName(group);
							WLS7Connector.trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] { metric.getClassName() });
							bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
							bad.setUnitType(metric.getUnitType());
						}
					}
				}
				if (!attributeFound) {
					bad.setConfigured(attributeFound);
					// The bean name becomes the group only while no earlier attribute has set one.
					if (bad.getParent().getGroupName() == null) {
						bad.getParent().setGroupName(bad.getParent().getBeanName());
					}
					bad.setMetricClassType(MetricClassType.PASS_THRU);
					bad.setUnitType("");
				}
			} else {
				WLS7Connector.trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}

		/**
		 * Each attribute gets a new map holding one entry, MBeanName, which is the bean's Type
		 * value and the same property name fetch reads from metric descriptors.
		 */
		private static void setProperties(WebLogicMBean mbean, BeanAttributeDescriptor bad) {
			HashMap props = new HashMap();
			String mbeanName = mbean.getObjectName().getKeyProperty(getAggregationKey());
			props.put("MBeanName", mbeanName);
			bad.setProperties(props);
		}

		/**
		 * With no dot, lastIndexOf gives -1 and the whole name is returned; "a.b.c" gives "c".
		 */
		public static String parseMetricName(String metricName) {
			int start = metricName.lastIndexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}

		/**
		 * "a.b.c" gives "a.b"; a name without a dot makes substring(0, -1) throw
		 * StringIndexOutOfBoundsException.
		 */
		public static String parseGroupName(String metricName) {
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}

		/**
		 * Java primitive numeric type names as reported by MBeanAttributeInfo.getType().
		 */
		private static final String[] validTypes = { "int", "long", "short", "float", "double", "byte" };
		private static final String aggregationKey = "Type";

	}

}
