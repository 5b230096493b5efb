package com.sydalia.javaperf.metrics.plugin.extension.tomcat;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 *
 * This Connector is designed to be run inside a Tomcat server version 5.5
 *
 **/
public class TC55Connector extends AbstractConnector{

    public static class RulesEngine {

	/**
	* @param mbean the MBean name
	*
	* Calculates the key used to aggregate attributes into a single Metric Group using the key properties found in the MBean Name.
	**/
	public static String getAggregationKey(ObjectName mbean) {
		trace.log(TraceLevel.DEBUG,"enter", new Object[] {"getAggregationKey" } );

		String aggregationKey = null;

		// the list of object name key properties that will be sought as the group key. order is important here...

		for (int i = 0; i < aggregationKeys.length; i++) {
			// getKeyProperty returns null for an absent key, so null is returned when the name has
			// neither key.
			aggregationKey = mbean.getKeyProperty(aggregationKeys[i]);
			if (aggregationKey != null){
				break;
			}
		}

		return aggregationKey;
	}

	/**
	 * The candidate must not be null, because equals is called on it. Boxed types such as
	 * "java.lang.Integer" are rejected.
	 */
	public static boolean isValidType(String candidate) {
		// only numeric java primitives are accepted.
		boolean valid = false;

		validCheck:
		{
			for (int i = 0; i < validTypes.length; i++) {
				if (candidate.equals(validTypes[i])) {
					valid = true;
					break validCheck;
				}
			}
		}

		if (valid == false) {
		    trace.log(TraceLevel.DEBUG, "invalid.attribute",
			new Object[] {"type", candidate } );
		}

		return valid;
    }


	public static boolean isValidMBeanType(String mbeanTypeName) {
		boolean isValid = false;
		// The table is filled only by createMBeanTypes during initialize, so this is false for
		// every name until the connector has initialized.
		MBeanType candidate = (MBeanType) mbeanTypes.get(mbeanTypeName);

		if (candidate!= null) {
			isValid = true;
		}

		return isValid;
	}


	/**
	 * @param mbean the MBean name
	 * @param beanAttributeDescriptor the descriptor to configure
	 * @param attribute the MBean attribute info
	 * @param metrics the collector descriptor from the engine configuration
	 *
	 * Configures the attribute descriptor from the MBean attribute info and the metrics defined in the engine configuration.
	 **/
	public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {
		beanAttributeDescriptor.setAttributeName(attribute.getName());
		beanAttributeDescriptor.setDescription(attribute.getDescription());
		beanAttributeDescriptor.setAttributeType(attribute.getType());

		// Properties are set before setConfigured runs, though setConfigured reads only the parent
		// bean name and the attribute name.
		setProperties(mbean, beanAttributeDescriptor);

		setConfigured(beanAttributeDescriptor, metrics);

	}


	//////////// private utility methods ///////////////////////////////////////////////////////

    private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
		trace.log(TraceLevel.DEBUG,"enter", new Object[] {"setConfigured" } );

        // look for the attribute in the engine configuration metrics descriptions

		List metricDescriptors = metrics.getMetricDescriptors();
		boolean attributeFound = false;

		if (metricDescriptors != null) {
			Iterator iter = metricDescriptors.iterator();
			BeanDescriptor parent = bad.getParent();

			search:
			while (iter != null && iter.hasNext()) {
				MetricDescriptor metric = (MetricDescriptor)iter.next();
				// Every metric name in the configuration must contain a dot, or parseGroupName
				// throws.
				String name = parseMetricName(metric.getMetricName());
				String group = parseGroupName(metric.getMetricName());
				trace.log(TraceLevel.DIAGNOSTIC, "metric",
					new Object[] { "group", group, "name", name } );

				String beanName = metric.getProperties().getString(MBEAN_TYPE);

				// A descriptor matches only when both its MBeanType property equals the parent
				// bean name and its metric part equals the attribute name. The first match wins.
				if ( (beanName != null) && (beanName.equals(parent.getBeanName())) ) {

    			    if (bad.getAttributeName().equals(name)) {
					// this attribute was found, configure its descriptor with metric information...

					bad.setConfigured(true);
					parent.setGroupName(group);
					trace.log(TraceLevel.DIAGNOSTIC, "metric.classname",
						new Object[] {metric.getClassName()} );

					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
    				bad.setUnitType(metric.getUnitType());

					attributeFound = true;
					break search;
				    }
				}
			}

			if (!attributeFound) {
				// this attribute was not found...
				bad.setConfigured(false);

				// bean descriptor may not have a group now...
				if (parent.getGroupName() == null) {
					// Unmatched attributes still need a group, so the bean name is used. A group
					// set by an earlier matched sibling is kept.
					parent.setGroupName(bad.getParent().getBeanName());
				}

				bad.setMetricClassType(MetricClassType.PASS_THRU);
				// Unmatched attributes pass the raw value through with no unit.
				bad.setUnitType("");
			}
		} else {
			// metrics descriptors not found
			trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
		}
    }

	private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
		// set properties now.
		HashMap props = new HashMap();

		// The aggregation key doubles as the MBeanType property that fetch later uses to find
		// matching beans.
		String mbeanTypeName = getAggregationKey(mbean);
		props.put(MBEAN_TYPE, mbeanTypeName);

		// set the attribute name in the properties collection so that it can found at fetch time...
		props.put(ATTRIBUTE, bad.getAttributeName());

		trace.log(TraceLevel.DIAGNOSTIC, "findingType: "+mbeanTypeName);

		MBeanType mbeanType = (MBeanType) mbeanTypes.get(mbeanTypeName);
		if (mbeanType != null) {
			// set the object name key properties from the mbeanType so they
			// can be used in fetch as the instance name
			List keyProps = mbeanType.getKeyProperties();

			if (keyProps != null) {
				StringBuffer keyBuffer = new StringBuffer();
				Iterator iter = keyProps.iterator();

				while (iter != null && iter.hasNext()) {
					String keyProperty = (String) iter.next();
					keyBuffer.append(keyProperty);
					if (iter.hasNext()) {
						keyBuffer.append(",");
					}
				}

				// The key property names are joined with commas, for example "name,WebModule" for
				// Servlet. Fetch splits them on "," again, so the names must not contain commas.
				props.put(KEY_PROPERTY, keyBuffer.toString());
			}
		}

		bad.setProperties(props);
	}

		public static String parseMetricName(String metricName) {
			// With no '.' present, lastIndexOf gives -1, so start is 0 and the whole name is
			// returned. For example, "Servlet.requestCount" gives "requestCount".
			int start = metricName.lastIndexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}
		public static String parseGroupName(String metricName) {
			// With no '.' present, end is -1 and substring throws StringIndexOutOfBoundsException,
			// so metric names must contain a dot. For example, "Servlet.requestCount" gives
			// "Servlet".
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}

		private final static String[] validTypes = {"int", "long", "short", "float", "double", "byte"};

		/**
		 * The order matters here: j2eeType wins over type when an ObjectName has both.
		 */
		private final static String[] aggregationKeys = {"j2eeType", "type"};
		private final static String KEY_PROPERTY = "key-property";
		private final static String MBEAN_TYPE = "MBeanType";
		private final static String ATTRIBUTE = "attribute";
	}

	////////////////////// end RulesEngine ////////////////////////////////////////////////////////////////////////

	boolean initialized = false;
	private MBeanServer server;
	/**
	 * This map is static and shared by all connector instances. Each initialize simply re-puts the
	 * same entries.
	 */
	private static HashMap mbeanTypes = new HashMap();

	/**
	 * The Class is cached in a static field and loaded by name on first use.
	 */
	private static final Trace trace = Trace.getInstance(TC55Connector.tc55ConnectorClass == null ? ( TC55Connector.tc55ConnectorClass = loadClass("com.sydalia.javaperf.metrics.plugin.extension.tomcat.TC55Connector")) : TC55Connector.tc55ConnectorClass);

	public void initialize(Connector connector, ConnectorContext context)  throws Exception {

		// find Tomcat's MBeanServer...

		server = getMBeanServer(context);

		if (server == null) {
			// This is thrown when no MBeanServer is registered in the JVM. Because initialized
			// stays false, the next fetch tries initialization again.
			throw new NullPointerException("MBeanServer lookup failed");
		}

		createMBeanTypes();

		initialized = true;
	}

	/**
	 ** Fetch the latest metrics.
	 **
	 **  @param measurements the list of
	 **         {@link com.sydalia.javaperf.metrics.plugin.Measurement Measurements}
	 **         to be fetched
	 **
	 **  @param database the {@link com.sydalia.javaperf.metrics.plugin.connector.Database database}
	 **         into which to load the fetched measurements.
	 **/
	public void fetch(List measurements, Database database)
	    throws CollectorException {

		  trace.log(TraceLevel.DIAGNOSTIC, this,
	  	    "enter", new Object[] { "fetch(measurments, database)" });

			try {
	        // delegate to the full fetch, wrapping any failure in a CollectorException

			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);

		} catch (Throwable unexpected) {
			// Every failure, including runtime errors, reaches the caller as a CollectorException.
			throw new CollectorException("fetch", unexpected);
		}
	}

	public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, Database results) throws Exception {
		if (initialized == false) {
			initialize(connector, context);
			// initialize either sets the flag or throws, so this check cannot fail after it
			// returns normally.
			if (initialized == false) {
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}
		}

		if (server == null) {
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}

		Iterator metricsIter = measurements.iterator ();
		if (metricsIter == null) {
			throw new NullPointerException("No Metrics defined");
		}

		Measurement curMeasurment;
		while (metricsIter.hasNext()) {
			curMeasurment = (Measurement) metricsIter.next();

			Metric metric = curMeasurment.getMetric();
			String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

			Set mbeans = null;

			Properties props = metric.getMetricDescriptor().getProperties();

			String beanType = props.getString(RulesEngine.MBEAN_TYPE);
			String attribute = props.getString(RulesEngine.ATTRIBUTE);
			// Each measurement is expected to carry the key-property list that setProperties
			// wrote. The iterator over it is used below without a null check.
			List keyProperties = props.getDelimitedProperty(RulesEngine.KEY_PROPERTY,",");

			trace.log(TraceLevel.VERBOSE,"measurement",
				new Object [] {"metricName", metricName, RulesEngine.MBEAN_TYPE, beanType, RulesEngine.ATTRIBUTE, attribute});

			// find all the MBeans of that type.... some may not have the key properties needed for full mbean name requirements... so we will have to make due with what is supplied...

			try {
				mbeans = getMBeans(beanType);
			} catch (Exception e) {
				trace.log(TraceLevel.ERROR,"unexpected",e);
			}

			// Missing MBeans skip only this measurement, and the remaining measurements are still
			// fetched.
			if ( (mbeans == null) || (mbeans.size() < 1) ) {
			    trace.log(TraceLevel.INFO,
				"MBean(s) not found, can not report metrics...",
				new Object[] {"MBean", beanType, "Metric", metricName });
				continue;
			}

			trace.log(TraceLevel.VERBOSE, "MBean(s) found",
				new Object[] {"count", new Integer(mbeans.size()) });

			Iterator mbeanIter = mbeans.iterator();

			while ( (mbeanIter != null) && (mbeanIter.hasNext()) ) {

				ObjectName objectName = (ObjectName) mbeanIter.next();

				String instance = "";
				// this will be a single instanceName based on the keyproperties of the mbeanName

				Iterator propsIter = keyProperties.iterator();
				while ( (propsIter != null) && (propsIter.hasNext()) ) {
					// An absent key property appends the text "null". For example, name=jsp
					// without a WebModule gives "jsp_null".
					instance += objectName.getKeyProperty((String)propsIter.next());
					if (propsIter.hasNext()) {
						instance += "_";
					}
				}


				// An attribute read failure propagates and aborts the whole fetch, including all
				// remaining measurements.
				Object attributeValue = server.getAttribute( objectName, attribute);

				trace.log(TraceLevel.VERBOSE, "name_value",
					new Object[] { "instance", instance, "attribute", attribute, "attributeValue", attributeValue });

				Table table = results.getCurrentTable(metricName);

				// Rows are keyed by the instance name and bean type, so two MBeans that produce
				// the same instance name share a key.
				Object[] key = { instance, beanType };
				Row row = table.add(key);

				// The value goes in column 1, after the key columns.
				row.setObject(1,attributeValue);
			}
		}
	}

	public void destroy() {
	}

	private void createMBeanTypes() {

		mbeanTypes.put("Servlet", new MBeanType("Servlet"));
		mbeanTypes.put("ThreadPool", new MBeanType("ThreadPool"));
		mbeanTypes.put("Manager", new MBeanType("Manager"));
		mbeanTypes.put("RequestProcessor", new MBeanType("RequestProcessor"));
		mbeanTypes.put("GlobalRequestProcessor", new MBeanType("GlobalRequestProcessor"));
		mbeanTypes.put("DataSource", new MBeanType("DataSource"));
	}

	// returns all the beans in this server instance that are of the existing MBeanType specified
	private Set getMBeans(String type) {

		Set beans = new HashSet();

		// Each call scans every registered MBean, which costs time proportional to the size of the
		// server's registry on every measurement.
		Set allBeans = server.queryNames(null, null); // all beans

		trace.log(TraceLevel.DEBUG, this,
    	    "mbeans.by.type", new Object[] {
        	    "type", type,
            	"count", new Integer(allBeans.size()) });

		Iterator iter = allBeans.iterator();
		while (iter.hasNext()) {
			ObjectName name = (ObjectName) iter.next();

			trace.log(TraceLevel.DIAGNOSTIC, this,
				"mbean.objectname", new Object[] { "ON", name });

			String keyProp = name.getKeyProperty("j2eeType");

			trace.log(TraceLevel.DIAGNOSTIC, this,
				"mbean.j2eeType", new Object[] { "j2eeType", keyProp });

			// A bean matches if either its j2eeType or its type equals the requested type. type is
			// checked only when j2eeType does not match.
			if ( (keyProp != null) && (type.equals(keyProp)) ) {
				beans.add(name);
			} else {
				// fall back to the generic "type" key property.
				keyProp = name.getKeyProperty("type");

				trace.log(TraceLevel.DIAGNOSTIC, this,
					"mbean.type", new Object[] { "type", keyProp });

				if ((keyProp !=  null) && (type.equals(keyProp)) ) {
					beans.add(name);
				}
			}
		}

		return beans;
	}

	// returns all the beans in this server instance that have a j2eeType or type key property
	private Set getAllMBeans() {

		Set beans = new HashSet();

		Set allBeans = server.queryNames(null, null); // all beans

		Iterator iter = allBeans.iterator();
		while (iter.hasNext()) {
			ObjectName name = (ObjectName) iter.next();

			String keyProp = name.getKeyProperty("j2eeType");

			trace.log(TraceLevel.DIAGNOSTIC, this,
				"mbean.j2eeType", new Object[] { "j2eeType", keyProp });

			if (keyProp != null) {
				beans.add(name);
			} else {
				// fall back to the generic "type" key property.
				keyProp = name.getKeyProperty("type");

				trace.log(TraceLevel.DIAGNOSTIC, this,
					"mbean.type", new Object[] { "type", keyProp });

				if (keyProp !=  null) {
					beans.add(name);
				}
			}
		}

		return beans;
	}


	private MBeanServer getMBeanServer(ConnectorContext context)
			throws AttributeNotFoundException, InstanceNotFoundException,
			MBeanException, ReflectionException {

		List servers = MBeanServerFactory.findMBeanServer(null);

		if (servers != null && servers.size() > 0) {
			// get the MBeanServer...

			server = (MBeanServer) servers.get(0);

			if (server != null) {
				trace.log(TraceLevel.INFO,this,"MBeanServer Found");
			}

		}

		if (server == null) {
			trace.log(TraceLevel.INFO,this,"MBeanServer NOT Found");
		} else {
			// log the server id
			Set delegateBeans = getMBeans("MBeanServerDelegate");
			if (delegateBeans != null) {
				Iterator iter = delegateBeans.iterator();
				// getMBeans returns an empty set rather than null. If no delegate bean matches,
				// next() throws NoSuchElementException and initialization fails.
				ObjectName objectName = (ObjectName) iter.next();

				Object id = server.getAttribute(objectName,"MBeanServerId");

				trace.log(TraceLevel.INFO,this,
					"mbean.server.id", new Object[] { id });

			}
		}
		return server;
	}


	//////////////////// methods used by MetricsExplorer - query the mbeanserver //////////////

	public void evaluate(String evalString,
		MetricsExplorer.QueryMBeanServerListener listener) {

        try {
            trace.log(TraceLevel.DEBUG,
            	"method.enter", new Object[] { "evaluate" });

			if (evalString != null) {
			    // Only this exact command string triggers a query, and any other value is ignored.
			    if ("queryMBeanServer(1)".equals(evalString)) {
					queryMBeanServer(listener);
		        }
	        }
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.ERROR,
            	"evaluate.unexpected", unexpected);
        }
    }



	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {

	    trace.log(TraceLevel.DEBUG,
    		"method.enter", new Object[] { "queryMBeanServer" });

		BeanDescriptor bd;
		Set allMBeans = getAllMBeans();
		HashMap types = new HashMap();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		// The configuration is read from the file on every query.
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("TOMCAT","5.5"));

		if (allMBeans != null) {
			Iterator iter = allMBeans.iterator();
			while (iter.hasNext()) {
				ObjectName mbean = (ObjectName) iter.next();

				String currentKey = RulesEngine.getAggregationKey(mbean);

				trace.log(TraceLevel.DIAGNOSTIC, "mbean.keyproperty",
					new Object[] { currentKey });

				// Only the first MBean seen for each aggregation key is described. Iteration order
				// comes from a HashSet, so which instance is picked is unspecified.
				if (types.get(currentKey) == null) {
                	// not in list yet
                	types.put(currentKey, mbean);

					bd = generateBeanDescriptor(mbean, currentKey, metrics);
					if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0){
						listener.receiveMBeanData(bd);
	                }
				}
			}
		}
	}

	private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {

		trace.log(TraceLevel.DEBUG,
    		"method.enter", new Object[] { "generateBeanDescriptor" });

		// get the schema name from the first schema descriptor

		MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);

		BeanDescriptor bd = new BeanDescriptor();
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());

		// wire up the bean and its attribute descriptors...

		generateBeanAttributeDescriptors(mbean, bd, metrics);

		return bd;
	}

	private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {

		trace.log(TraceLevel.DEBUG,
    		"method.enter", new Object[] { "generateBeanAttributeDescriptors" });

		// get each attribute, configure, and add to BeanDescriptor
        MBeanInfo info = server.getMBeanInfo(mbean);
        MBeanAttributeInfo[] attribs = info.getAttributes();

        List list = new ArrayList();
		for (int i = 0; i < attribs.length; i++){
			// Only attributes of numeric primitive types become descriptors.
			if (RulesEngine.isValidType(attribs[i].getType())){
				BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
		        list.add(bad);
		  }
		}
        beanDescriptor.setAttributeDescriptors(list);
   }
   /**
    ** Loads the class identified by the given name.
    *
    * @param className the fully-qualified name of the class to be loaded.
    *
    * @return the loaded class
    **/
    static Class loadClass(String className) {
        try {
            return Class.forName(className);

        } catch (ClassNotFoundException cause) {
            // A missing class is rethrown as an error with the original exception kept as its
            // cause.
            throw (NoClassDefFoundError) (
                new NoClassDefFoundError().initCause(cause));
        }
    }
    static Class tc55ConnectorClass;

}
