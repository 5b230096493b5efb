package com.sydalia.javaperf.metrics.plugin.extension.oracle;

import com.sydalia.javaperf.extensions.oracle.OracleMBeanHelper1013;
import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.plugin.CollectorClassLoader;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Collector Plug-ins are code modules that perform aggregation and /or transformation on raw
 * metric data and create metric measurements that can be used in various end points such as alerts
 * and charting.  This class is a Collector Plug-in that is responsible for reporting application
 * server specific metrics.per Bean 
 * Bean names include:
 * Servlet
 * Application
 * EJB
 */
 
// The reference implementation is Oracle 10.1.3
public class Oracle1013Connector extends AbstractConnector {


	/**
	 * A trace object for Logging.
	 */
	private final static Trace trace = Trace.getInstance(Oracle1013Connector.class);

	private MBeanServerConnection server;

	/** Flag to determine if the plug-in been initialized. */
	boolean initialized = false;	

	
	public void initialize(Connector connector, ConnectorContext context) throws Exception {
		
		// this part of the code is required extending to the classloader of the plug in		
		CollectorClassLoader pluginCL = (CollectorClassLoader) context.getClassLoader();
		
		// Only the first extension's class loader is used. It is set on the calling thread so that
		// the Oracle client classes resolve during the connection below.
		List extensions = pluginCL.getClassLoaderExtensions();
		if (extensions != null) {                    
			//Oracle specific jars to Thread
			EngineClassLoaderExtension ecl = (EngineClassLoaderExtension) extensions.get(0);
			Thread.currentThread().setContextClassLoader(ecl.getClassLoader());   
		}                                            
           	
		server = getMBeanServer(context);
		// initialize needs a server connection, or it throws. The initialized flag is only set
		// after a connection has been obtained.
		if (server == null)
			throw new NullPointerException("MBeanServer lookup failed");
		this.initialized = true;
			
	}

	/**
	 * Main execution method; delegates to the full fetch using this connector's context and parameters.
	 *
	 * @param measurements - List of Measurements waiting on data in order to handle historical data
	 * @param database     - Database that this data will be stored in
	 */
	public void fetch(List measurements, Database database) throws CollectorException {

		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});

		// To avoid having to catch Java Exceptions everywhere we catch them here.
		try {

			// Any Throwable from the full fetch is wrapped, so callers see only
			// CollectorException.
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		} catch (Throwable unexpected) {
			throw new CollectorException("fetch", unexpected);
		}

	}


	 /**
	 * Handles MBean name to Metric mapping
	 */
	public void fetch(Connector connector, ConnectorContext context, Parameters params, List measurements, Database results)
		throws Exception {
	
		// Confirm the MBeanServer connection
		if (!initialized) {
			initialize(connector, context);
			if (!initialized) {
				throw new Exception(
					"Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
				}
			}
	
		if (server != null) {
			Iterator metricsIter = measurements.iterator();
			if (metricsIter == null)
				throw new NullPointerException("No Metrics defined");
			while (metricsIter.hasNext()) {
				Measurement curMeasurment = (Measurement) metricsIter.next();
				Metric metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
				Set mbeans = null;
						
				Properties props = metric.getMetricDescriptor().getProperties();
				String beanType = props.getString("MBeanType");
				String attribute = props.getString("attribute");
	
	
				trace.log(
					TraceLevel.VERBOSE,
					"measurement",
					new Object[] { "metricName", metricName, "MBeanType", beanType, "attribute", attribute });
	
				// A lookup failure is only logged. mbeans then stays null, and the metric is
				// skipped by the check below.
				try {
					mbeans = getMBeans(beanType);
				} catch (Exception e) {
					trace.log(TraceLevel.ERROR, "unexpected" + e.getMessage());
				}
	
				if (mbeans == null) {
	
					trace.log(
						TraceLevel.INFO,
						"MBean(s) not found, can not report metrics...",
						new Object[] { "MBean", beanType, "Metric", metricName });
					continue;
				}
	
				Iterator mbeanIter;
				trace.log(TraceLevel.INFO, "MBean(s) found", new Object[] { "count", new Integer(mbeans.size())});				
				
				// Each MBean of the type becomes one row, keyed by (name property, bean type). The
				// value goes into column 1.
				for (mbeanIter = mbeans.iterator();(mbeanIter != null) && (mbeanIter.hasNext());) {
										
					ObjectName objectName = (ObjectName) mbeanIter.next();
					// The "name" key property may be quoted. A bean without one gives null, and
					// the indexOf call below then throws.
					String instance = objectName.getKeyProperty("name");
																		
					if (instance.indexOf("\"") != -1){
						instance = stripQuotes(instance);					
					}
					
					Object attributeValue = getAttribute(objectName, attribute);
					trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{"instance", instance, "attributeValue", attributeValue});
									
					Table table = results.getCurrentTable(metricName);
					
					Object keyFields[] = { instance, beanType };
					Row row = table.add(keyFields);
					row.setObject(1, attributeValue);
				} // while mbeans.hasNext()
	
			} //while measurements.hasNext()
		} else
			throw new NullPointerException(
				"Unable to fetch Application Server Metrics, the system does not appear to be initialized.");

	}

	/**
	 * Called when the Collector Plug-in is deleted.
	 */
	public void destroy() {

		trace.log(TraceLevel.INFO, this, "enter", new Object[]{"destroy()"});

	}

	/**
	 * Obtains an MBeanServer connection to the server that the agent has been directed to monitor, using
	 * the parameters provided.
	 *
	 * @return - The MBeanServer Connection to the configured Oracle server
	 */
	private MBeanServerConnection getMBeanServer(ConnectorContext context) throws Exception {

		// Get Paramaters
		Parameters params = context.getParameters();
		// Each parameter must be present; a missing one makes trim throw NullPointerException. The
		// port must parse as an int, or NumberFormatException is thrown before any connection
		// attempt.
		String user = params.getString("username").trim();
		String password = params.getString("password").trim();
		String hostname = params.getString("hostname").trim();
		String sPort = params.getString("port").trim();
		int port = Integer.parseInt(sPort);
			
		try {
			
			// Also assigns the field directly, so a failed lookup that throws leaves the previous
			// connection in place.
			server = OracleMBeanHelper1013.getMBeanServer(user, password, hostname, port);
						
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Exception while retrieving MBeanServerConnection", e);
			throw e;
		}
		
		return server;
	}

	/*
	 * Queries the Oracle MBean server for Attribute value
	 *
	 * @param - MBean Object Name of Mbean you desire attribute for
	 * @return - Attribute of Mbean you desire value for
	 */
	private Object getAttribute(ObjectName mbean, String attribute) {

		trace.log(TraceLevel.VERBOSE, "enter", new Object[]{"getAttribute(mbean, attribute)", mbean, attribute});

		return OracleMBeanHelper1013.getAttribute(mbean, attribute);						
	}

	 /**
	 * Obtains all instances of a specified application server bean type
	 *
	 * @param type - This is the application server bean type.
	 * @return - A Set of elements for the specified bean type.
	 */
	private Set getMBeans(String type) throws Exception{
		
		return OracleMBeanHelper1013.getMBeans(type);		
	}
	
	private Set getAllMBeans() throws Exception{
		
		return OracleMBeanHelper1013.getAllMBeans();		
	}
	
	private String stripQuotes(String s) {
		//ex "war:service=defaultweb,name=application-default.war"
		// double quotes preceed the property and part the application key property
		String instance = null;
		if (s != null){
			// Keeps the text between the first and last double quote. For example, "\"app.war\""
			// becomes "app.war". A string with one quote gives begin > end and throws.
			s = s.substring(s.indexOf("\"")+1, s.lastIndexOf("\""));
		}
		instance = s;
		return instance; 
	}

	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {

		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});
		try {
			if (evalString != null) {
				// Only this exact request string triggers a query; any other value is ignored.
				if ("queryMBeanServer(1)".equals(evalString)) {
					queryMBeanServer(listener);
				}
			}
		} catch (Throwable unexpected) {
			// Errors are only logged, so the caller gets no result and no exception.
			trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
		}
	}

	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
		Set allMBeans = getAllMBeans();
		HashMap types = new HashMap();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		// If creating a deployment per collector, replace the line below to only load
		// this collector metrics xml file.
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("ORACLE","10.1.3"));

		if (allMBeans != null) {
			for (Iterator iter = allMBeans.iterator(); iter.hasNext();) {
				ObjectName mbean = (ObjectName) iter.next();
				// Beans are grouped by their j2eeType key property. Only the first bean seen for
				// each type is introspected, and later ones with the same type are skipped. A bean
				// without that key maps to the null key; types.get(null) then returns that bean,
				// so later keyless beans are also skipped.
				String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
				trace.log(TraceLevel.DEBUG, "metric.currentKey", new Object[]{currentKey});
				if (types.get(currentKey) == null) {
					types.put(currentKey, mbean);

					List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);
					if (descriptors != null) {
						for (Iterator iter2 = descriptors.iterator(); (iter2 != null) && (iter2.hasNext());) {
							BeanDescriptor bd = (BeanDescriptor) iter2.next();
							// Bean descriptors with no attributes are not passed to the listener.
							if (bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size()>0) {
								listener.receiveMBeanData(bd);								
							}
						}
					}

				}

			}

		}

	}

	private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws Exception {
		List descriptors = new ArrayList();

		MBeanInfo info = OracleMBeanHelper1013.getMBeanInfo(mbean);
		// Assumes the collector descriptor has at least one schema. Every bean descriptor uses the
		// first one.
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor) (metrics.getSchemaDescriptors().get(0));
		MBeanAttributeInfo[] attribs = info.getAttributes();
		
		for (int i = 0; i < attribs.length; i++) {
			// isValidType is redundant once the type equals the Stats interface name. Only
			// attributes of exactly that declared type are turned into descriptors.
			if (RulesEngine.isValidType(attribs[i].getType()) && attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")){
				//Stats is an interface for reporting the value of Statistics for a Web Application, EJB, or J2EE Applicaton server.
				Stats statistic = (Stats) getAttribute(mbean, attribs[i].getName());

			
				if (statistic != null){
					trace.log(TraceLevel.DIAGNOSTIC, "attribute.found",new Object[]{attribs[i].getName()});
					Statistic[] stats = statistic.getStatistics();
					for (int j = 0; j < stats.length; j++) {
						BeanDescriptor beanDescriptor = new BeanDescriptor();
						beanDescriptor.setBeanName(currentKey);
						beanDescriptor.setSchemaName(schema.getSchemaName());						
						RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
						descriptors.add(beanDescriptor);
					}
				}
				else{
					trace.log(TraceLevel.DIAGNOSTIC, "attribute.not.found", new Object[]{attribs[i].getName()});
				}
			}
			
			//TODO add code to deal with non javax.management.j2ee.statistics.Stats attributes
		}

		return descriptors;
	}
	
    public static class RulesEngine {
         private static final String[] validTypes = { "int", "long", "short", "float", "double", "byte", "javax.management.j2ee.statistics.Stats"};

        // key property used to group beans by type
        public static String getAggregationKey() {
        	// Key property used to group beans; it must match the MBeanType values in the metric
        	// descriptors.
        	String aggregationKey = "j2eeType";        	
        	return aggregationKey ;
        }

        public static boolean isValidType(String candidate) {
            for (int i = 0; i < validTypes.length; i++) {
                if (candidate.equals(validTypes[i])) {
                	trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[]{"type", candidate});
                    return true;
                }
            }
            
            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});
            return false;
        }

        /**
         * Process the Statistic to see if there are any sub attributes
         * @param mbean - MBean we are processing
         * @param beanDescriptor - Schema
         * @param stat - the statistic we are processing
         * @param metrics - Collector metrics descriptor
         */
        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor, Statistic stat, MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG, "processStat.name", new Object[]{stat.getName()});
            HashMap descriptors = new HashMap();
            // getMethods() includes public inherited methods, such as getClass. Its return type is
            // not a primitive, so the type check filters it out.
            Method[] methods = stat.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                trace.log(TraceLevel.DEBUG, "method.name", new Object[]{methods[i].getName(), methods[i].getReturnType().toString()});
                // Class.toString() gives "int" for primitive types but "class java.lang.String" or
                // "interface ..." for other types. Only the primitive names in validTypes can
                // match here, so Stats return types never pass this check.
                if (RulesEngine.isValidType(methods[i].getReturnType().toString()) && 
                    methods[i].getName().toString().startsWith("get")) {
                	trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[]{methods[i].getName()});
                    BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                    bad.setAttributeName(stat.getName() + "_" +
                                         methods[i].getName().substring(3, methods[i].getName().length()));
                    bad.setDescription(stat.getDescription());
                    bad.setAttributeType(methods[i].getReturnType().toString());
                    setConfigured(bad, metrics);
                    setProperties(mbean, bad);
                    // The map is keyed by attribute name, so an attribute seen twice is added
                    // once. Insertion order into the bean descriptor follows HashMap iteration
                    // order, which is not defined.
                    descriptors.put(bad.getAttributeName(), bad);
                }
            }
            // Adds each collected attribute descriptor to the bean descriptor.
            for (Iterator iter = descriptors.values().iterator(); (iter != null) && (iter.hasNext());)
            beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor) iter.next());
        }
        

        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG, "enter", new Object[] {"setConfigured", bad.getAttributeName()});
            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;
            if (metricDescriptors != null) {
                BeanDescriptor parent = bad.getParent();
                for (Iterator iter = metricDescriptors.iterator(); (iter != null) && (iter.hasNext());) {
                    MetricDescriptor metric = (MetricDescriptor) iter.next();
                    String name = RulesEngine.parseMetricName(metric.getMetricName());
                    String group = RulesEngine.parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"candidate.group", group, "candidate.name",
                            name, "parent.group", parent.getGroupName(), "parent.name",  parent.getBeanName()});
                    String beanName = (metric.getProperties().getString("MBeanType"));
                    // A match needs both the metric's MBeanType and the part of the metric name
                    // after the last '.' to equal the bean type and the attribute name. The first
                    // match wins.
                    if ((beanName != null) && (beanName.equals(parent.getBeanName())
                      && bad.getAttributeName().equals(name))) {
                        bad.setConfigured(true);
                        parent.setGroupName(group);
                        trace.log(TraceLevel.DIAGNOSTIC, "metric",
                            new Object[] {"className", metric.getClassName(), "unitType", metric.getUnitType()});
                        bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                        bad.setUnitType(metric.getUnitType());
                        attributeFound = true;
                        break;
                    }
                }
                if (!attributeFound) {
                    trace.log(TraceLevel.DEBUG, "metric.not.configured",
                      new Object[] {"BeanName", parent.getBeanName(), "AttributeName", bad.getAttributeName()});
                    bad.setConfigured(false);
                    // The group name is only defaulted to the bean name when no earlier match set
                    // one, so one configured attribute decides the group for the whole bean.
                    if (parent.getGroupName() == null)
                        parent.setGroupName(parent.getBeanName());
                    bad.setMetricClassType(MetricClassType.J2EE_STAT);
                    bad.setUnitType("");
                }

            }else {
            	trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }


        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();
            String mbeanType = mbean.getKeyProperty(RulesEngine.getAggregationKey());
            props.put("MBeanType", mbeanType);
            // Calls getMetricClassType() on the descriptor, so setConfigured must run first. On
            // the not-configured path it sets the type to J2EE_STAT.
            if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT)) {
                props.put("attribute", "stats");
                // Splits at the first '_', so a stat name must not contain '_'. For example,
                // "ActiveCount_Count" gives stat-name "ActiveCount" and method-name "getCount". An
                // attribute name with no '_' throws here.
                String statName = bad.getAttributeName().substring(0, bad.getAttributeName().indexOf("_"));
                String methodName = bad.getAttributeName().substring(bad.getAttributeName().indexOf("_") + 1, bad.getAttributeName().length());
                props.put("stat-name", statName);
                props.put("method-name", "get" + methodName);
            }else {
                props.put("attribute", bad.getAttributeName());
            }
            bad.setProperties(props);
        }        
        

        /**
         * Takes the text after the last '.', or the whole string when there is none. For example,
         * "servlet.Requests_Count" gives "Requests_Count".
         */
        public static String parseMetricName(String metricName) {
            int start = metricName.lastIndexOf('.') + 1;
            return metricName.substring(start, metricName.length());
        }

        /**
         * Takes the text before the last '.'. A name with no '.' makes lastIndexOf return -1, and
         * substring(0, -1) then throws StringIndexOutOfBoundsException.
         */
        public static String parseGroupName(String metricName) {
        	int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }

    }	
}
