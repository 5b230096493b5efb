/*
 * Collects WebLogic MBean attribute values as metrics over a JMX MBeanServerConnection, and lists
 * MBean types for a metrics explorer. The connection is opened lazily by initialize on the first
 * fetch or query, then reused through the initialized flag. Each fetch resolves every
 * measurement's MBeanType property to a set of MBean object names and reads one attribute from
 * each. The attribute is named by the last segment of the metric name, and each MBean instance
 * adds one row to that metric's current table. The explorer path groups MBeans by their Type or
 * type key, keeps numeric attributes, and marks which ones a configured metric descriptor covers.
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
import com.sydalia.javaperf.mxp.serverside.WLS90MBeanHelper;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import weblogic.management.WebLogicMBean;

public class WLS90Connector extends AbstractConnector {
	private static final Trace trace = Trace.getInstance(WLS90Connector.class);

	/**
	 * Set only after a non-null connection is obtained, so a failed initialize is tried again on
	 * the next fetch or query.
	 */
	boolean initialized = false;

	private Object txManager;

	private MBeanServerConnection mbeanServerConnection;

	private String serverName;

	private String serverPort;

	private WebLogicMBean runtimeMBean;
	
	private String runtimeMBeanName;
	private String localRuntimeMBeanName;

	public void initialize(Connector connector, ConnectorContext context)
			throws Exception {
		//
		// check flag
		// try to get username/password from parameters
		//
		Parameters params = context.getParameters();
		// Authentication is on only when passwordRequired is "true" in any case. Username and
		// password are still read, trimmed and passed on when it is off, and are required only
		// when it is on.
		String authenticateString = params.getString("passwordRequired");
		boolean authenticateFlag = false;
		if (authenticateString != null) {
			try {
				authenticateFlag = Boolean.valueOf(authenticateString).booleanValue();
			} catch (Throwable ignored) {
				// remains false
				authenticateFlag = false;
				trace
						.log(
								TraceLevel.INFO,
								"Authenticate flag is invalid, App Server Metrics will not use authentication.");
			}
		}
		String user = params.getString("username");
		if (user != null) {
			user = user.trim();
		}
		String password = params.getString("password");
		if (password != null) {
			password = password.trim();
		}
		if (authenticateFlag) {
			if (user == null) {
				throw new Exception(
						"ASM Authentication Error: username parameter is null");
			}

			if (password == null) {
				throw new Exception(
						"ASM Authentication Error: password parameter is null");
			}
		}
		// A null connection is treated as a failure and leaves initialized false.
		mbeanServerConnection = WLS90MBeanHelper.getMBeanServerConnection(
				user, password, authenticateFlag);
		if (mbeanServerConnection == null) {
			throw new NullPointerException("MBeanServerConnection lookup failed");
		}
		initialized = true;
	}

	/**
	 * Engine entry point: uses this connector's own context and parameters, and wraps any
	 * Throwable, errors included, in a CollectorException.
	 */
	public void fetch(List measurements, Database database)
			throws CollectorException {
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
				"fetch(measurments, database)" });

		try {
			fetch(this, getConnectorContext(), getConnectorContext()
					.getParameters(), measurements, database);
		} catch (Throwable unexpected) {
			throw new CollectorException("fetch", unexpected);
		}
	}

	public void fetch(Connector connector, ConnectorContext context,
			Parameters parameters, List measurements, Database results)
			throws Exception {

		// Connects on the first fetch, as the other connectors do: the engine calls no
		// initialize(connector, context) of its own.
		if (!initialized) {
			initialize(connector, context);
		}

		if (mbeanServerConnection == null) {
			throw new NullPointerException(
					"Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		} else {
			trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");
		}

		Iterator metricsIter = measurements.iterator();
		if (metricsIter == null) {
			throw new NullPointerException("No Metrics defined");
		}

		// Caches MBean sets per MBeanType for this call only, so measurements sharing a type query
		// the server once.
		HashMap mbeansByType = new HashMap();
		while (metricsIter.hasNext()) {
			Measurement curMeasurment = (Measurement) metricsIter.next();

			Metric metric = curMeasurment.getMetric();
			String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

			Set mbeans = null;

      Properties props = metric.getMetricDescriptor().getProperties();
			String beanType = props.getString("MBeanType");
			
			trace.log(TraceLevel.VERBOSE, "measurement", new Object[] {
				"metricName", metricName, "MBeanType", beanType });

			mbeans = (HashSet) mbeansByType.get(beanType);
			if (mbeans == null) {
				// try each aggregation key until a set of MBeans is found
				String[] keys = RulesEngine.getAggregationKeys();
				for(int k=0; k<keys.length; k++)
				{
					mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);
	
					// Each result is cached, null included, but a cached null looks the same as a
					// miss at get, so a type with no MBeans is looked up again by later
					// measurements.
					mbeansByType.put(beanType, mbeans);
		
					// Stops at the first non-null set even if it is empty, so a type found under
					// Type is never tried under type.
					if (mbeans != null)
					{
						break;
					}
				}
			}

			if (mbeans == null) {
				trace.log(
						TraceLevel.INFO,
						"MBean(s) not found, can not report metrics...",
						new Object[] { "MBean", beanType, "Metric", metricName });
				continue;
			}

			Iterator mbeanIter = mbeans.iterator();
			while (mbeanIter != null && mbeanIter.hasNext()) {
				ObjectName mbean = (ObjectName) mbeanIter.next();
				// if this mbean has a null key prop 'name', skip it
				String instance = mbean.getKeyProperty("Name");
				if (instance == null) {
					instance = mbean.getKeyProperty("name");
					if (instance == null) {
						trace.log(TraceLevel.DEBUG,
								"name is null, skipping this metric -> "
										+ mbean);
						continue;
					}
				}
				String domain = mbean.getDomain();
				// For Coherence domains the tier key, when present, is appended so instances
				// differing only by tier get separate rows: name "Cache1" with tier "back" becomes
				// "Cache1_back".
				if (domain.startsWith("Coherence") || domain.startsWith("coherence")) {
					String tier = null;
					tier = mbean.getKeyProperty("tier");
					if(tier != null) {
						instance = instance.concat("_").concat(tier);
					}
					trace
							.log(TraceLevel.DEBUG,
									"Coherence metric. Its instance name is: "
											+ instance);
				}

				// The attribute name is the text after the last dot of the metric name, e.g.
				// "perf.jvm.ThreadCount" reads ThreadCount.
				Object attributeValue = WLS90MBeanHelper.getAttribute(mbean,
						RulesEngine.parseMetricName(metricName));

				// A null value adds no row for this instance.
				if (attributeValue == null) {
					trace.log(TraceLevel.DEBUG,
							"attribute is null, skipping this metric",
							new Object[] { 
								"instance", instance, 
								"metricName", metricName,
								"attributeValue", attributeValue});
					continue;
				}

				// The row key is (instance, MBeanType), and the read value is stored in column 1.
				Table table = results.getCurrentTable(metricName);
				Object[] key = { instance, beanType };
				Row row = table.add(key);
				row.setObject(1, attributeValue);
				trace
						.log(TraceLevel.DEBUG,
								" Added the following mbean -> " + mbean
										+ " instance=" + instance);
				trace.log(TraceLevel.VERBOSE, "name_value", new Object[] {
						"instance", instance, 
						"metricName", metricName,
						"attributeValue", attributeValue });
			}
		}
	}

	/**
	 * Releases nothing; the connection and the initialized flag keep their values.
	 */
	public void destroy() {
	}

	/**
	 * Run a query and send the results to the provided QueryMBeanServerListener
	 * based on evalString
	 * 
	 * @param evalString
	 * @param listener
	 */
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "evaluate" });
		try {
			// Only the exact string "queryMBeanServer(1)" triggers a query; null and any other
			// string do nothing, and failures are logged, never passed to the caller.
			if (evalString == null)
				return;
			else if ("queryMBeanServer(1)".equals(evalString))
				queryMBeanServer(listener);
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
		}
	}

	/**
	 * Query and send everything...
	 * 
	 * @param listener
	 * @throws Exception 
	 */
	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener)
			throws Exception {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "queryMBeanServer" });
		
		// Opens the connection here too, so the explorer can query before any fetch has run.
		if (!initialized) {
			initialize(this, getConnectorContext());
		}
		
		Set allMBeans = WLS90MBeanHelper.getAllMBeans();
		// Maps each Type/type key value to the first MBean seen with it, so one descriptor is
		// built per MBean type.
		HashMap types = new HashMap();
		// The WebLogic 9.0 collector descriptor is read from the file-based configuration on every
		// call; it supplies the schema and the metric descriptors used to mark configured
		// attributes.
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		
		MetricsCollectorDescriptor metrics = engineConfig
				.getCollectorDescriptor(new CollectorID("WEBLOGIC", "9.0"));
		
		if (allMBeans != null) {
			for (Iterator iter = allMBeans.iterator(); iter.hasNext();) {
				ObjectName mbean = (ObjectName) iter.next();
				
				// Both keys are checked for each MBean; one carrying both Type and type is grouped
				// under each value, with both sharing one types map.
				String[] keys = RulesEngine.getAggregationKeys();
				for(int k=0; k<keys.length; k++)
				{
					String currentKey = null;
					currentKey = mbean.getKeyProperty(keys[k]);
					if(currentKey != null)
					{
						trace.log(TraceLevel.VERBOSE, "queryMBeanServer.current.mbean AggregationKey:"+keys[k]);

						//there is only 1 mbean for each type
						if (types.get(currentKey) == null) {
							types.put(currentKey, mbean);
							BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);
							
							// Only descriptors with at least one numeric attribute reach the
							// listener, but the type is recorded in types either way, so later
							// MBeans of that type are not tried.
							if(bd != null)
							{
								if(bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size()> 0)
								{
									listener.receiveMBeanData(bd);
									trace.log(TraceLevel.DEBUG, "[queryMBeanServer] @@@@ " +
											"Sent to listener: 'currentKey' = " + currentKey +
											", for key: " + keys[k] +
											", mbean: " + mbean +
											", bd: " + bd);
								}
							}
						}
					} else if(mbean.getDomain().startsWith("Coherence")) {
						trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer] @@@@ " +
								"GOT null in 'currentKey' = " + currentKey +
								" for key: " + keys[k] +
								" mbean: " + mbean);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Names the descriptor after the key value and takes the schema name from the collector's
	 * first schema descriptor, which must exist.
	 */
	private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, 
			MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
	{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanDescriptor" });
		
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics
		.getSchemaDescriptors().get(0);

		BeanDescriptor bd = new BeanDescriptor();
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());
		generateBeanAttributeDescriptors(mbean, bd, metrics);
		return bd;
	}
	
	private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException 
	{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanAttributeDescriptors" });
		
		// Reads attribute metadata over the JMX connection; only attributes whose type passes
		// isValidType get a descriptor, so the list can be empty.
		MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
		MBeanAttributeInfo[] attribs = info.getAttributes();
		List list = new ArrayList();
		for(int i=0; i<attribs.length; i++)
		{
			if(RulesEngine.isValidType(attribs[i].getType()))
			{
				BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
	
				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
				list.add(bad);
			}
		}
		beanDescriptor.setAttributeDescriptors(list);
	}
	
	// Rules to determine the type of bean
	public static class RulesEngine
	{
		/**
		 * Exact type names accepted: numeric primitives and their wrappers only, so boolean, char
		 * and String attributes are dropped.
		 */
		private static final String[] validTypes = new String[]{
			"int",
			"long",
			"short",
			"float",
			"double",
			"byte",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Short",
			"java.lang.Float",
			"java.lang.Double",
			"java.lang.Byte"};
		
		/**
		 * This is the key to iterate through to get all mbeams by key type
		 * 	-> Iterate through 'objectName.getKeyProperty(type)'
		 */
		private static final String[] aggregationKeys = new String[]{"Type","type"};
		
		/**
		 * Returns the shared array itself, not a copy; the callers here only read it.
		 */
		public static String[] getAggregationKeys()
		{
			return aggregationKeys;
		}
		
		public static boolean isValidType(String candidate)
		{
			for(int i=0; i<validTypes.length; i++)
			{
				// Case-sensitive full match, e.g. "java.lang.Long" passes and "Long" does not.
				if(candidate.equals(validTypes[i]))
					return true;
			}
			
			trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] {"type", candidate});
			return false;
		}
		
		/**
		 * Copies name, description and type from the JMX info, then sets the MBeanType property
		 * and the configured state; setConfigured reads the parent bean name, so that must be set
		 * beforehand.
		 */
		public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics)
		{
			beanAttributeDescriptor.setAttributeName(attribute.getName());
			beanAttributeDescriptor.setDescription(attribute.getDescription());
			beanAttributeDescriptor.setAttributeType(attribute.getType());
			setProperties(mbean, beanAttributeDescriptor);
			setConfigured(beanAttributeDescriptor, metrics);
		}
		
		private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
		{
			trace.log(TraceLevel.DEBUG, "enter", new Object[] {"setConfigured" });
			
			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false;
			if(metricDescriptors != null)
			{
				// An attribute is configured when some metric descriptor has an MBeanType equal to
				// the parent bean name and a metric name whose last segment equals the attribute
				// name. The first such descriptor wins and sets the parent's group to the metric
				// name's prefix, e.g. "perf.jvm.ThreadCount" gives group "perf.jvm".
				BeanDescriptor parent = bad.getParent();
				for(
						Iterator iter = metricDescriptors.iterator(); 
						iter != null && iter.hasNext(); ) 
				{
					MetricDescriptor metric = (MetricDescriptor) iter.next();
					String name = parseMetricName(metric.getMetricName());
					
					String group = parseGroupName(metric.getMetricName());

					trace
							.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {
									"group", group, "name", name });
					
					String beanName = metric.getProperties().getString("MBeanType");
					if(beanName == null)
					continue;
					
					if(beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name))
					{
						bad.setConfigured(true);
						parent.setGroupName(group);
						trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] { metric.getClassName() });
						bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
						bad.setUnitType(metric.getUnitType());
						attributeFound = true;
						break;
					}
				}
				// Unmatched attributes pass values through with an empty unit. The parent's group
				// falls back to its bean name only if no earlier attribute set one, and a later
				// matched attribute can still replace it.
				if(!attributeFound)
				{
					bad.setConfigured(false);
					if (parent.getGroupName() == null)
					{
						parent.setGroupName(bad.getParent().getBeanName());
					}
					bad.setMetricClassType(MetricClassType.PASS_THRU);
					bad.setUnitType("");
				}
			}
			else
			{
				// With no metric descriptors, the attribute's configured flag, class type and unit
				// are left untouched.
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}
		
		private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad)
		{
			HashMap props = new HashMap();
			
			String[] keys = getAggregationKeys();
			// Checks Type then type; if both are present, the type value overwrites the Type value
			// in the map.
			for(int k=0; k<keys.length; k++)
			{
				String mbeanName = mbean.getKeyProperty(keys[k]);
				if(mbeanName != null)
				{
					props.put("MBeanType", mbeanName);
				}
			}
			bad.setProperties(props);
		}
	
	
	
		/**
		 * Parse MetricName from fully qualified metric name.
		 *   For example, for group.name.type='ExecuteQueueRuntime' will parse out 'ThreadCount'  
		 * @param metricName
		 * @return
		 */
		public static String parseMetricName(String metricName)
		{
			// With no dot, lastIndexOf gives -1, so start is 0 and the whole name is returned.
			int start = metricName.lastIndexOf('.')+1;
			return metricName.substring(start, metricName.length());
		}
		
		/**
		 * Parses group.name.type from fully qualified metric name
		 *   For example, performance.jvm.type='ExecuteQueueRuntime'
		 * @param metricName
		 * @return
		 */
		public static String parseGroupName(String metricName)
		{
			// The name must contain a dot; otherwise end is -1 and substring throws
			// StringIndexOutOfBoundsException.
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}
	}
}
