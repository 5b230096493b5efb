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

public class WLS10Connector extends AbstractConnector
{

	/**
	 * Constructor for WLS10Connector
	 */
	public WLS10Connector()
	{
		super();
	}

	/**
	* Trace used whenever logging is needed
	 */
	private static final Trace trace = Trace.getInstance(WLS10Connector.class);

	/**
	 * Specifies if the object was properly initialized or not.
	 */
	boolean initialized = false;

	/**
	 * Specifies the connection to the Server
	 */
	private MBeanServerConnection mbeanServerConnection;

	/*
	 * Reads the authentication parameters from the connector context and
	 * looks up the connection to the MBeanServer.
	 */
	public void initialize(
		Connector connector,
		ConnectorContext context)
		throws Exception
	{
		Parameters params = context.getParameters();

		// Initialize the authentication mechanism
		String authenticateString = params.getString("passwordRequired");
		boolean authenticateFlag = false;

		// A missing flag leaves authentication off. parseBoolean does not throw, and any value
		// other than a case-insensitive "true" also turns it off.
		if (authenticateString != null)
		{
			try
			{
				authenticateFlag = Boolean.parseBoolean(authenticateString);
			}
			catch (Throwable t) {
				authenticateFlag = false;
				trace.log(
					TraceLevel.INFO,
					"Authenticate flag is invalid, App Server Metrics will not use authentication.");
			}
		}

		// Get and trim the username and password
		String user = params.getString("username");
		if (user != null)
		{
			user = user.trim();
		}

		String password = params.getString("password");
		if (password != null)
		{
			password = password.trim();
		}

		// If authentication was requested, make sure the parameters were specified
		if (authenticateFlag)
		{
			if (user == null)
			{
				throw new Exception(
					"ASM Authentication Error: username parameter is null");
			}

			if (password == null)
			{
				throw new Exception(
					"ASM Authentication Error: password parameter is null");
			}
		}

		// Attempt to connect to the remote MBeanServer
		mbeanServerConnection = WLS90MBeanHelper
			.getMBeanServerConnection(user, password, authenticateFlag);

		// Something went wrong
		if (mbeanServerConnection == null)
		{
			throw new NullPointerException(
				"MBeanServerConnection lookup failed");
		}

		initialized = true;
	}

	/*
	 * Fetches the given list of measurements into the database.
	 * The list holds the metrics that this connector is supposed to capture.
	 */
	public void fetch(
		List measurements,
		Database database)
		throws CollectorException
	{
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
		try
		{
			fetch(
				this,
				getConnectorContext(),
				getConnectorContext().getParameters(),
				measurements,
				database);
		}
		catch (Throwable unexpected)
		{
			throw new CollectorException("fetch", unexpected);
		}
	}

	/**
	 * Fetches the metrics from the target MBeanServer and places them into the current Table in results.
	 * The MBeanServerConnection was setup during initialization. Related metrics are retrieved on a per
	 * MBean basis.
	 */
	public void fetch(
		Connector connector,
		ConnectorContext context,
		Parameters parameters,
		List measurements,
		Database results)
		throws Exception
	{
		// Initialization is retried lazily on each fetch until it succeeds, so a server that was
		// down at startup is picked up in a later interval.
		if (!initialized)
		{
			initialize(connector, context);

			if (!initialized)
			{
				throw new Exception(
					"Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}
		}

		// Once initialized is set the connection is non-null, so this branch is reached only if
		// the connection is cleared after initialization.
		if (mbeanServerConnection != null)
		{
			trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");

			// Get all Measurements defined for this Collector Configuration, there should never be a null list
			Iterator metricsIter = measurements.iterator();

			if (metricsIter == null)
			{
				throw new NullPointerException("No Metrics defined");
			}

			// Keep track of the MBeans that were found by type in a Map
			HashMap mbeansByType = new HashMap();

			while (metricsIter.hasNext())
			{
				Measurement curMeasurment = (Measurement) metricsIter.next();
				Metric metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

				// Find all related mbeans of the same type (they will likely have different names)
				Set mbeans = null;
				Properties props = metric.getMetricDescriptor().getProperties();
				String beanType = props.getString("MBeanType");

				trace.log(
					TraceLevel.VERBOSE,
					"measurement",
					new Object[] {
						"metricName",
						metricName,
						"MBeanType",
						beanType });

				// Attempt to retrieve the MBeans by their type, if not found yet
				mbeans = (HashSet) mbeansByType.get(beanType);

				// MBeans are looked up once per type per fetch call and shared by every
				// measurement of that type, so each type costs only one server query per fetch.
				if (mbeans == null)
				{
					// Keys are tried in order, "Type" before "type", because MBeans name their
					// type property with either capitalization.
					String[] keys = RulesEngine.getAggregationKeys();
					for (int k = 0; k < keys.length; k++)
					{
						mbeans =
							WLS90MBeanHelper.getMBeans(beanType, keys[k]);
						mbeansByType.put(beanType, mbeans);
						if (mbeans != null)
						{
							break;
						}
					}
				}

				if (mbeans == null)
				{
					trace.log(
						TraceLevel.INFO,
						"MBean(s) not found, can not report metrics...",
						new Object[] { "MBean", beanType, "Metric", metricName });

					continue;
				}

				// Loop through each MBean that matched the type
				Iterator mbeanIter = mbeans.iterator();

				while (mbeanIter != null && mbeanIter.hasNext())
				{
					ObjectName mbean = (ObjectName) mbeanIter.next();
					// The instance is read from "Name" first and then "name"; MBeans carrying
					// neither are skipped, since the instance forms part of the row key.
					String instance = mbean.getKeyProperty("Name");
					if (instance == null)
					{
						instance = mbean.getKeyProperty("name");
						if (instance == null)
						{
							trace.log(TraceLevel.DEBUG,"name is null, skipping this metric -> "+mbean);
							continue;
						}
					}

					// Coherence metrics have both an instance name and a tier
					String domain = mbean.getDomain();
					// Coherence instance names are not unique across tiers, so the tier is
					// appended when present, e.g. instance "Cache1" with tier "back" becomes
					// "Cache1_back".
					if (domain.startsWith("Coherence") || domain.startsWith("coherence") ) {
						String tier = null;
						tier = mbean.getKeyProperty("tier");
						if ( tier != null ) {
							instance = instance.concat("_").concat(tier);
						}
						trace.log(TraceLevel.DEBUG,"Coherence metric. Its instance name is: "+instance);
					}

					// Get the value of the attribute
					Object attributeValue =
						WLS90MBeanHelper.getAttribute(
							mbean,
							RulesEngine.parseMetricName(metricName));

					// A null attribute adds no row for that instance, while the other MBeans of
					// the type are still read.
					if (attributeValue == null)
					{
						trace.log(TraceLevel.DEBUG,"attribute is null, skipping this metric", new Object[] { "instance", instance, "metricName", metricName, "attributeValue", attributeValue });
						continue;
					}

					Table table = results.getCurrentTable(metricName);

					// - Use instance plus mbean type as the dimension
					Object[] key = new Object[] { instance, beanType };

					Row row = table.add(key);

					// - Use attribute type as the unique metric identifier
					row.setObject(1, attributeValue);

					trace.log(TraceLevel.DEBUG," Added the following mbean -> "+mbean+" instance="+instance);

					trace.log(
						TraceLevel.VERBOSE,
						"name_value",
						new Object[] {
							"instance",
							instance,
							"metricName",
							metricName,
							"attributeValue",
							attributeValue });

				}
			}
		}
		else
		{
			throw new NullPointerException(
				"Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}
	}

	public void destroy()
	{
	}

	/**
	 * Queries the MBeanServer and reports its MBeans to the listener when asked to.
	 */
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		trace.log(
			TraceLevel.DEBUG,
			"method.enter",
			new Object[] { "evaluate" });
		
		try {
			
			// Only this exact command is acted on; any other string, or null, does nothing.
			if ( null != evalString && "queryMBeanServer(1)".equals(evalString) )
				queryMBeanServer(listener);
		}
		catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR,"evaluate.unexpected",unexpected);
		}
	}
	
	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener)
	throws Exception
	{
		trace.log(
			TraceLevel.DEBUG,
			"method.enter",
			new Object[] { "queryMBeanServer" });
		Set allMBeans = WLS90MBeanHelper.getAllMBeans();
		HashMap types = new HashMap();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics =
			engineConfig.getCollectorDescriptor(
				new CollectorID("WEBLOGIC", "10.0")
				);

		if (allMBeans != null)
		{
			// Loop through each MBean on the Server
			Iterator iter = allMBeans.iterator();
			while (iter.hasNext())
			{
				ObjectName mbean = (ObjectName) iter.next();

				String[] keys = RulesEngine.getAggregationKeys();
				// Look for the properties used as aggregation keys
				for (int k = 0; k < keys.length; k++)
				{
					String currentKey = null;
					currentKey = mbean.getKeyProperty(keys[k]);
					
					if (currentKey != null)
					{
						trace.log(
							TraceLevel.VERBOSE,
							"queryMBeanServer.current.mbean AggregationKey:" + keys[k]);

						// Use the currentKey (belonging to the mbean) to avoid duplicates
						if (types.get(currentKey) == null)
						{
							types.put(currentKey, mbean);

							BeanDescriptor bd =
								generateBeanDescriptor(
									mbean,
									currentKey,
									metrics);

							// Beans with no attributes of a numeric type are not sent to the
							// listener.
							if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
								listener.receiveMBeanData(bd);
								trace.log(
									TraceLevel.DEBUG,
									"[queryMBeanServer] @@@@ Sent to listener: 'currentKey' = "
										+ currentKey + ", for key: "
										+ keys[k] + ", mbean: " + mbean
										+ ", bd: "
										+ bd);
							}
						}
					}
					else
					{
						if (mbean.getDomain().startsWith("Coherence"))
							trace.log(
								TraceLevel.DIAGNOSTIC,
								"[queryMBeanServer] @@@@ GOT null in 'currentKey' = "
									+ currentKey + " for key: "
									+ keys[k] + " mbean: " + mbean);
					}

				}
			}
		}
	}

	/**
	 * Builds the BeanDescriptor for an MBean, including its attribute descriptors.
	 * 
	 * @param mbean the MBean to describe
	 * @param currentKey the aggregation key value used as the bean name
	 * @param metrics the configuration information for this collector
	 * @return the descriptor of the MBean
	 * @throws InstanceNotFoundException
	 * @throws IntrospectionException
	 * @throws ReflectionException
	 * @throws IOException
	 */
	private BeanDescriptor generateBeanDescriptor(
		ObjectName mbean,
		String currentKey,
		MetricsCollectorDescriptor metrics)
		throws
			InstanceNotFoundException,
			IntrospectionException,
			ReflectionException,
			IOException
	{
		trace.log(
			TraceLevel.DEBUG,
			"method.enter",
			new Object[] { "generateBeanDescriptor" });
		// Only the first schema of the collector is used; an empty schema list makes get(0) throw.
		MutableSchemaDescriptor schema =
			(MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);

		BeanDescriptor bd = new BeanDescriptor();
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());

		generateBeanAttributeDescriptors(mbean, bd, metrics);

		return bd;
	}

	/**
	 * Adds a descriptor for each attribute of the MBean that has a valid type.
	 * 
	 * @param mbean the MBean whose attributes are described
	 * @param beanDescriptor the descriptor receiving the attribute descriptors
	 * @param metrics the configuration information for this collector
	 * @throws InstanceNotFoundException
	 * @throws IntrospectionException
	 * @throws ReflectionException
	 * @throws IOException
	 */
	private void generateBeanAttributeDescriptors(
		ObjectName mbean,
		BeanDescriptor beanDescriptor,
		MetricsCollectorDescriptor metrics)
		throws
			InstanceNotFoundException,
			IntrospectionException,
			ReflectionException,
			IOException
	{
		trace.log(
			TraceLevel.DEBUG,
			"method.enter",
			new Object[] { "generateBeanAttributeDescriptors" });
		MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
		MBeanAttributeInfo[] attribs = info.getAttributes();
		List list = new ArrayList();

		for (int i = 0; i < attribs.length; i++)
		{

			// Only primitive numeric types and their wrappers pass, so string, boolean and
			// composite attributes are never offered as metrics.
			if (RulesEngine.isValidType(attribs[i].getType()))
			{
				BeanAttributeDescriptor bad =
					new BeanAttributeDescriptor(beanDescriptor);
				RulesEngine.configureAttributeDescriptor(
					mbean,
					bad,
					attribs[i],
					metrics);
				list.add(bad);
			}

		}

		beanDescriptor.setAttributeDescriptors(list);
	}

	/**
	 * This inner class contains all of the common methods that aid in different aspects of connector development.
	 * 
	 */
	public static class RulesEngine {
		
		private static final String[] aggregationKeys = { "Type", "type" };
		private static final String[] validTypes = { "int", "long", "short", "float", "double", "byte",
			"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Float", "java.lang.Double","java.lang.Byte" };
		
		public static String[] getAggregationKeys() {
			return aggregationKeys;
		}

		/**
		 * Takes a string representing a javaType and determines if it is valid or not
		 *
		 * @param candidate a string representing a Java data type
		 * @return boolean true if the Java data type provided is expected else returns false
		 */
		public static boolean isValidType(String candidate) {
			for (int i = 0; i < validTypes.length; i++) {
				// The match is exact and case-sensitive; a null candidate throws
				// NullPointerException here.
				if (candidate.equals(validTypes[i])) {
					return true;
				}
			}
			trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});
			return false;
		}
		
		/**
		 * Ensures that the BeanAttributeDescriptor has the proper properties associated with it
		 * and that it is configured properly.
		 * 
		 * @param mbean an objectName representing a WebLogic Container MBean
		 * @param beanAttributeDescriptor a BeanAttribute descriptor
		 * @param attribute The actual attribute belonging to the beanDescriptor
		 * @param metrics The configuration information for this collector
		 */
		public static void configureAttributeDescriptor(
			ObjectName mbean,
			BeanAttributeDescriptor beanAttributeDescriptor,
			MBeanAttributeInfo attribute,
			MetricsCollectorDescriptor metrics) {
			beanAttributeDescriptor.setAttributeName(attribute.getName());
			beanAttributeDescriptor.setDescription(attribute.getDescription());
			beanAttributeDescriptor.setAttributeType(attribute.getType());
			// Add properties
			RulesEngine.setProperties(mbean, beanAttributeDescriptor);
			RulesEngine.setConfigured(beanAttributeDescriptor, metrics);
		}
		
		/**
		 * Determines if attribute bad is configurable or not.
		 * 
		 * @param bad BeanAttributeDescriptor that will be used to pull the beanName and attributeName in order to match these properties up to the CollectorConfiguration information
		 * @param metrics MetricsCollectorDescriptor that represents all of the metric information associated with this Collector
		 */
		private static void setConfigured(
				BeanAttributeDescriptor bad,
				MetricsCollectorDescriptor metrics) {

			trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});

			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false; // represents if the metric has been found in the metrics list
			if (metricDescriptors!= null) {
				Iterator iter = metricDescriptors.iterator();
				BeanDescriptor parent = bad.getParent();

				// Stops at the first descriptor whose MBeanType equals the bean name and whose
				// attribute part equals this attribute name; later matches are ignored.
				while ((false == attributeFound) && (iter != null) && iter.hasNext()) {
					MetricDescriptor metric = (MetricDescriptor)iter.next();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());		
					trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"group",group,"name", name});
					String beanName = metric.getProperties().getString("MBeanType");
					if (beanName != null  && beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name)) {
						bad.setConfigured(true);
						parent.setGroupName(group);
						trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});
						bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
						bad.setUnitType(metric.getUnitType());
						attributeFound = true;
						break;
					}
				}
				// Unmatched attributes are still reported, but as unconfigured pass-through values
				// with an empty unit; the parent's group name falls back to its bean name only
				// when no earlier attribute set one.
				if (!attributeFound) {
					bad.setConfigured(false);
					// The group name set by a matched attribute is kept, so a bean's group comes
					// from its configured metrics whenever any of them match.
					if (parent.getGroupName() == null ) {
						parent.setGroupName(bad.getParent().getBeanName());
					}
					bad.setMetricClassType(MetricClassType.PASS_THRU);
					bad.setUnitType("");
				}
			} else {
				trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
			}
		}
		
		/**
		 * Stores the MBean's aggregation key value as the "MBeanType" property.
		 * 
		 * @param mbean the MBean providing the aggregation key value
		 * @param bad the attribute descriptor receiving the properties
		 */
		private static void setProperties(ObjectName mbean,
				BeanAttributeDescriptor bad)
		{
			HashMap props = new HashMap();
			String[] keys = RulesEngine.getAggregationKeys();
			for (int k = 0; k < keys.length; k++)
			{
				// Both keys are checked, and since put replaces the earlier value, an MBean
				// carrying both "Type" and "type" ends up with the "type" value.
				String mbeanName = mbean.getKeyProperty(keys[k]);
				if (mbeanName != null)
				{
					props.put("MBeanType", mbeanName);
				}
			}
			bad.setProperties(props);
		}


		/**
		 * 
		 * @param metricName name representing the full mbean and attribute info for example(JMSStat.BytesThresholdTime)
		 * @return attribute name of this metric
		 */
		public static String parseMetricName(String metricName) {
			// Everything after the last dot is kept; with no dot, start is 0 and the whole name
			// comes back, so "JMSStat.BytesThresholdTime" gives "BytesThresholdTime".
			int start = metricName.lastIndexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}

		/**
		 * Parses the name of the MBean out of the provided metric name
		 * 
		 * @param metricName name representing the full mbean and attribute info
		 * @return the group name of the metricName without the attribute 
		 */
		public static String parseGroupName(String metricName) {
			// If the name has no dot, lastIndexOf returns -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException; "JMSStat.BytesThresholdTime" gives "JMSStat", and
			// "a.b.C" gives "a.b".
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}

	}
}
