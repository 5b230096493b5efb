/*
 * Collects numeric MBean attribute values from a WebLogic MBean server and also discovers MBean
 * types so a metrics explorer can offer them as metrics. initialize reads the passwordRequired,
 * username and password parameters and obtains the MBeanServerConnection through WLS90MBeanHelper.
 * fetch runs initialize on first use, then, for each measurement, finds the MBeans whose Type or
 * type key equals the metric's MBeanType property. It reads the attribute named by the last dot
 * segment of the metric name and stores the value in the current table for that metric. evaluate
 * drives discovery: one MBean per type value is turned into a BeanDescriptor by the nested
 * RulesEngine, which keeps only numeric attributes and matches them against the configured metric
 * descriptors. Discovery reads MBeanInfo through the connection field, so it relies on initialize
 * having run.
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

public class WLS103xConnector extends AbstractConnector {

	private static final Trace trace = Trace.getInstance(WLS103xConnector.class);


	/**
	 * Set only at the end of initialize, after the connection lookup succeeds; fetch checks it to
	 * run initialization lazily.
	 */
	boolean initialized = false;

	/**
	 * Connection obtained in initialize and used by generateBeanAttributeDescriptors to read
	 * MBeanInfo; it is never reset, so it stays set once obtained.
	 */
	private MBeanServerConnection mbeanServerConnection;

	public void initialize(Connector connector, ConnectorContext context) throws Exception {

		Parameters params = context.getParameters();
		String authenticateString = params.getString("passwordRequired");
		boolean authenticateFlag = false;
		if (authenticateString != null) {
			try {
				// parseBoolean returns true only for "true" in any letter case; any other text,
				// including "yes" or "1", turns authentication off.
				authenticateFlag = Boolean.parseBoolean(authenticateString);
			} catch (Throwable ignored) { 
				authenticateFlag = false; 
				trace.log(TraceLevel.INFO, "Authenticate flag is invalid, App Server Metrics will not use authentication.");
			}
		}
		String user = params.getString("username");
		// Surrounding whitespace in the credentials is removed before the null checks and the
		// connection lookup.
		if (user != null) user = user.trim();
		String password = params.getString("password"); 
		if (password != null) password = password.trim();

		// Credentials are required only when authentication is on; without it, null user and
		// password are passed straight to the helper.
		if (authenticateFlag) {
			if (user == null) {
				throw new Exception("ASM Authentication Error: username parameter is null");
			} else if (password == null) {
				throw new Exception("ASM Authentication Error: password parameter is null");
			}
		}

		// A null connection throws, so initialized stays false and the next fetch tries to
		// initialize again.
		this.mbeanServerConnection = WLS90MBeanHelper.getMBeanServerConnection(user, password, authenticateFlag);
		if (mbeanServerConnection == null)
			throw new NullPointerException("MBeanServerConnection lookup failed");
		this.initialized = true;
	}


	public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, 
			Database results) 
	throws Exception {
		// initialize either sets the flag or throws, so failures reach the caller as exceptions
		// from this point.
		if (! initialized) {
			initialize(connector, context);
			if (! initialized) {
				throw new Exception("Unable to initialize App Server Metrics, " +
						"the system will try again in the next Aggregation Interval");
			}
		}

		if (mbeanServerConnection != null) {
			trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");
			Iterator metricsIter = measurements.iterator();
			if (metricsIter == null) {
				throw new NullPointerException("No Metrics defined");
			}

			// keep track of the mbeans in case there are multiple metrics per mbean
			HashMap mbeansByType = new HashMap();
			while (metricsIter.hasNext()) {
				Measurement curMeasurment = (Measurement)metricsIter.next();		
				Metric metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
				ObjectName mbean = null;
				Set mbeans = null;

				Properties props = metric.getMetricDescriptor().getProperties();
				String beanType = props.getString("MBeanType");

				trace.log(TraceLevel.VERBOSE, "measurement", 
						new Object[]{"metricName", metricName, "MBeanType", beanType});
				mbeans = (HashSet) mbeansByType.get(beanType);
				if (mbeans == null) {
					// Tries "Type" before "type" and keeps the first non-null set; a null result
					// is also stored, but since get returns null for it, a later measurement of
					// the same type searches again.
					String[] keys = RulesEngine.getAggregationKeys();
					for (int k = 0; k < keys.length; k++) {
						mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);
						mbeansByType.put(beanType, mbeans);
						if (mbeans != null) break; //searching for the first type found
					}
				}

				if (mbeans == null) {
					trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", 
							new Object [] {"MBean", beanType, "Metric", metricName});
				} else {				
					Iterator mbeanIter = mbeans.iterator();
					while((mbeanIter != null) && (mbeanIter.hasNext())) {						
						mbean = (ObjectName) mbeanIter.next();	

						// The instance name comes from the "Name" key property, falling back to
						// "name"; MBeans with neither are skipped for this measurement only.
						String instance = mbean.getKeyProperty("Name");	

						if (instance == null) {
							instance = mbean.getKeyProperty("name");
							if (instance == null) {
								trace.log(TraceLevel.DEBUG, "name is null, skipping this metric -> "+mbean);
								continue;
							}
						}

						// Coherence instances are qualified by their tier
						String domain = mbean.getDomain();						
						// Coherence MBeans can share a name across tiers, so the tier is appended:
						// Name "Cache1" with tier "back" becomes "Cache1_back"; without a tier key
						// the name is left alone.
						if (domain.startsWith("Coherence") || domain.startsWith("coherence"))
						{
							String tier = null;
							tier = mbean.getKeyProperty("tier");
							if(tier != null)
								instance = instance.concat("_").concat(tier);
							trace.log(TraceLevel.DEBUG, "Coherence metric. Its instance name is: "+ instance );
						}
						// Only the part after the last dot of the metric name is the attribute
						// name, e.g. "Group.Attr" reads attribute "Attr".
						Object attributeValue = WLS90MBeanHelper.getAttribute(mbean, RulesEngine.parseMetricName(metricName));
						if (attributeValue == null) {
							trace.log(TraceLevel.DEBUG, "attribute is null, skipping this metric", new Object[] 
							                                                                                  {"instance", instance, "metricName", metricName, "attributeValue", attributeValue});
							continue;
						}

						// Each value becomes a row keyed by instance and MBean type, with the
						// attribute value in column 1 of the table named after the metric.
						Table table = results.getCurrentTable(metricName);
						Object[] key = {instance, beanType};
						Row row = table.add(key);
						row.setObject(1, attributeValue);
						trace.log(TraceLevel.DEBUG, " Added the following mbean -> "+mbean+" instance=" +instance );
						trace.log(TraceLevel.VERBOSE, "name_value", new Object[] 
						{"instance",instance, "metricName", metricName,"attributeValue", attributeValue});						

					}
				}
			}
		} else {
			// Reached only when initialized is true but the connection is null.
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does " +
			"not appear to be initialized.");
		}
	}


	/**
	 * Discover instances and extract the attributes
	 */
	public void evaluate(String evalString,MetricsExplorer.QueryMBeanServerListener listener) {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});

		try {
			// Only the exact string "queryMBeanServer(1)" starts discovery; any other string is
			// ignored. Errors are logged, not rethrown, so the listener simply receives fewer
			// descriptors.
			if(evalString != null && "queryMBeanServer(1)".equals(evalString)) {
				queryMBeanServer(listener);
			}
		} catch(Throwable rethrow) {
			trace.log(TraceLevel.ERROR, "evaluate.unexpected", rethrow);
		}
	}



	/**
	 * Discover instances and extract the attributes
	 */
	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
		BeanDescriptor bd;

		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});

		Set allMBeans= WLS90MBeanHelper.getAllMBeans();		
		HashMap types = new HashMap();
		// Configured metrics are loaded for collector WEBLOGIC 10.3.X and used to mark which
		// discovered attributes are already configured.
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC", "10.3.X"));

		if (allMBeans != null) {
			Iterator iter = allMBeans.iterator();
			while(iter.hasNext()) {
				ObjectName mbean = (ObjectName)iter.next();
				String[] keys = RulesEngine.getAggregationKeys();
				// Each aggregation key is checked separately, so an MBean carrying both Type and
				// type can be reported under both values.
				for(int k = 0; k < keys.length; k++) {
					String currentKey = null;  					
					currentKey = mbean.getKeyProperty(keys[k]);					
					if (currentKey != null) {
						trace.log(TraceLevel.VERBOSE, "queryMBeanServer.current.mbean AggregationKey:" +keys[k]);
						// The types map holds the first MBean seen for each key value; later
						// MBeans with the same value are skipped, so one representative per type
						// describes its attributes.
						if (types.get(currentKey) == null) {
							types.put(currentKey, mbean);
							bd = generateBeanDescriptor(mbean, currentKey, metrics);
							// Types with no numeric attributes are not sent to the listener.
							if (bd != null && bd.getAttributeDescriptors() != null && 
									bd.getAttributeDescriptors().size() > 0) { 
								listener.receiveMBeanData(bd);
								trace.log(TraceLevel.DEBUG, "[queryMBeanServer]" 
										+ " @@@@ Sent to listener: 'currentKey' = " + currentKey + 
										", for key: " + keys[k] + ", mbean: " + mbean + ", bd: " + bd);
							}
						}
					} 
					else {
						// A missing key is logged only for Coherence domains; other MBeans without
						// it are passed over silently.
						if(mbean.getDomain().startsWith("Coherence")) {
							trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer]"+
									" @@@@ GOT null in 'currentKey' = " + currentKey +
									" for key: " + keys[k] + " mbean: " + mbean);
						}
					}
				}//for
			}//while
		}//if
	}

	/**
	 * Discover instances and extract the attributes
	 *
	 * @param  mbean     The mbean for which metrics to be discovered. 
	 * @param  currentKey  The aggregation key value used as the bean name.
	 * @param  metrics  The collector descriptor whose first schema descriptor names the schema.
	 * @return	BeanDescriptor used to configure where to store attributes on tables.
	 */
	private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) 
	throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {   
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanDescriptor"});

		// The schema name comes from the first schema descriptor; an empty list makes get(0)
		// throw, which evaluate logs.
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0); 

		BeanDescriptor bd = new BeanDescriptor();
		// The bean name is the Type/type value, which setConfigured compares with each metric's
		// MBeanType property.
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());
		generateBeanAttributeDescriptors(mbean, bd, metrics);

		return bd;
	}

	/**
	 * AttributeDescriptors are metadata information about MBean attributes. The information is
	 * used to generate Metrics for each attribute. It holds additional configuration information
	 * such as metricClassName, units, status of configuration... 
	 *
	 * @param  mbean     The mbean for which metrics to be discovered.
	 * @param  beanDescriptor  The bean descriptor to generate attribute descriptor for     
	 * @param  metrics  The collector descriptor used to find configured metrics.
	 */
	private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, 
			MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});

		MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
		MBeanAttributeInfo[] attribs = info.getAttributes(); 

		List list = new ArrayList();

		// Attributes of non-numeric types, such as strings or booleans, are dropped; the list may
		// end up empty, which queryMBeanServer treats as nothing to report.
		for(int i=0; i<attribs.length; i++) { 
			if(RulesEngine.isValidType(attribs[i].getType())) {
				BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
				list.add(bad);
			}
		}

		beanDescriptor.setAttributeDescriptors(list);
	}


	/**
	 * Static rules shared by fetch and discovery: which key properties group MBeans, which
	 * attribute types count as metrics, and how metric names split into group and attribute.
	 */
	public static class RulesEngine {
		/**
		 * Compared by exact string against MBeanAttributeInfo type names, so primitive and wrapper
		 * numeric types pass and everything else fails.
		 */
		private static final String[] validTypes    = {"int", "long", "short", "float", "double", "byte", 
			"java.lang.Integer", "java.lang.Long", "java.lang.Short",
			"java.lang.Float", "java.lang.Double", "java.lang.Byte"};

		/**
		 * Object name key properties used to group attributes together.
		 */       
		private static final String[] aggregationKeys = {"Type", "type"};

		public static String[] getAggregationKeys() {
			return aggregationKeys;
		}

		public static boolean isValidType(String candidate) {
			for(int i=0; i<validTypes.length; i++) {
				if(candidate.equals(validTypes[i]))
					return true;
			}
			trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});

			return false;
		}

		public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor,
				MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics){
			beanAttributeDescriptor.setAttributeName(attribute.getName());
			beanAttributeDescriptor.setDescription(attribute.getDescription());
			beanAttributeDescriptor.setAttributeType(attribute.getType());
			// Properties are set before setConfigured, whose lookups use the parent bean name
			// rather than these properties.
			setProperties(mbean, beanAttributeDescriptor);
			setConfigured(beanAttributeDescriptor, metrics);
		}

		private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
			trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});

			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false;

			if (metricDescriptors != null) {
				Iterator iter = metricDescriptors.iterator();
				BeanDescriptor parent = bad.getParent();
				while(iter != null && iter.hasNext()) {
					MetricDescriptor metric = (MetricDescriptor)iter.next();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());
					trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"group", group, "name", name});
					String beanName = metric.getProperties().getString("MBeanType");

					// A configured metric matches when its MBeanType equals the bean name and its
					// last name segment equals the attribute name; e.g. metric "Grp.Count" with
					// MBeanType "X" matches attribute Count of bean X and sets the group to "Grp".
					// The first match wins.
					if(beanName != null && beanName.equals(parent.getBeanName()) && 
							(bad.getAttributeName().equals(name)) ) {
						bad.setConfigured(true);
						parent.setGroupName(group);
						trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});
						bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
						bad.setUnitType(metric.getUnitType());
						attributeFound = true;
						break;
					}
				}

				// Unmatched attributes become unconfigured pass-through metrics with an empty
				// unit, and the group falls back to the bean name only if no earlier attribute set
				// one.
				if (! attributeFound) {
					bad.setConfigured(false);
					if (parent.getGroupName() == null) parent.setGroupName(bad.getParent().getBeanName());
					bad.setMetricClassType(MetricClassType.PASS_THRU);
					bad.setUnitType("");
				}
			} else {
				// With no metric descriptors at all, the configured flag, class type and unit are
				// left untouched.
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}


		private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
			HashMap props = new HashMap();
			String[] keys = getAggregationKeys();
			// Both keys are checked in order, so when an MBean has both Type and type, the value
			// of type is the one kept.
			for(int k = 0; k < keys.length; k++) {
				String mbeanName = mbean.getKeyProperty(keys[k]);
				if (mbeanName != null) {
					props.put("MBeanType", mbeanName);
				}
			}
			bad.setProperties(props);
		}


		public static String parseMetricName(String metricName) {
			// Without a dot, lastIndexOf gives -1, start becomes 0 and the whole name is returned.
			int start = metricName.lastIndexOf('.')+1;
			return metricName.substring(start, metricName.length());
		}

		public static String parseGroupName(String metricName) {
			// Without a dot, end is -1 and substring throws StringIndexOutOfBoundsException; with
			// "A.B.C" the group is "A.B".
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}
	}



	/**
	 * Entry point used by the collector framework: passes this connector and its context
	 * parameters to the full fetch, and wraps any failure, including errors, in a
	 * CollectorException.
	 */
	public void fetch(List measurements, Database database) throws CollectorException {
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
		try {
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		} catch (Throwable unexpected) {
			throw new CollectorException("fetch", unexpected);
		}
	}

	/**
	 * Does nothing; the connection and initialized flag stay as they are.
	 */
	public void destroy() {
	}

}
