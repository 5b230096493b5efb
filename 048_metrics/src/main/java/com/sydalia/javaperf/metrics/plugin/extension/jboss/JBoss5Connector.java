package com.sydalia.javaperf.metrics.plugin.extension.jboss;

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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Fetches application server metrics using the MBean Server for JBossAS version 5.
 * The intent of this connector is to fetch any metric that is available from a running
 * JBossAS 5 MBean server.
 *
 *
 */
public class JBoss5Connector extends AbstractConnector {

	private static final Trace trace = Trace.getInstance(JBoss5Connector.class);
	boolean initialized = false;
	static MBeanServer server;

	public JBoss5Connector() {}

	public void initialize(Connector connector, ConnectorContext connectorContext) throws Exception {
		// The server reference is static, so every instance of this connector shares the last
		// server found. getMBeanServer also assigns the same field.
		server = getMBeanServer(connectorContext);
		if(server == null)
			throw new NullPointerException("MBeanServer lookup failed");
		initialized = true;
	}

	public void fetch(List measurements, Database database) throws CollectorException {
		trace.log(TraceLevel.DIAGNOSTIC,this,"enter",new Object[] {"fetch(measurments, database)"});
		try {
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		} catch(Throwable t) {
			// Every failure, including errors, reaches the caller wrapped in a CollectorException.
			throw new CollectorException("fetch", t);
		}
	}

    public void fetch(Connector connector, ConnectorContext connectorContext,
		Parameters parameters, List metrics, Database connectorResults)
		throws Exception {

		// initialize either sets initialized to true or throws, so the second check only matters
		// if that contract changes. A failed lookup surfaces as the NullPointerException from
		// initialize, and the next fetch tries again.
		if(!initialized) {
			initialize(connector, connectorContext);
			if(!initialized)
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
		}

		/*
		 * If the MBeanServer was found and initialized then process the
		 * list of metrics.
		 */
		if(server != null) {
			Iterator metricsIter = metrics.iterator();
			if(metricsIter == null)
				throw new NullPointerException("No Metrics defined");
			/*
			 * For all configured Measurements find the associated Metric.
			 */
			while(metricsIter.hasNext()) {
				Measurement curMeasurment = (Measurement) metricsIter.next();
				Metric metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
				Set mbeans = null;

				Properties props = metric.getMetricDescriptor().getProperties();
				String beanType = props.getString("MBeanType");
				String attribute = props.getString("attribute");
				trace.log(TraceLevel.VERBOSE,"measurement",new Object[] {
						"metricName",metricName,
						"MBeanType",beanType,
						"attribute",attribute});
				try {
					// Each measurement rescans every registered MBean name. A failure is logged
					// and leaves mbeans null, so the measurement is skipped.
					mbeans = getMBeans(beanType);
				}
				catch (Exception e) {
					trace.log(TraceLevel.ERROR,"unexpected",e);
				}

				/*
				 * If the MBeans associated with the 'type' were not found the
				 * metrics can not be returned so move to the next Metric.
				 */
				if(mbeans == null) {
					trace.log(TraceLevel.INFO,"MBean(s) not found, can not report metrics...",
							new Object[] {"MBean",beanType,"Metric",metricName});
					continue;
				}

				trace.log(TraceLevel.INFO,"MBean(s) found",
						new Object[] {"count",new Integer(mbeans.size())});

				/*
				 * For each of the returned MBeans interpret the requested
				 * attribute and retrieve the value.  Even if an Metric is
				 * defined the MBean or attribute can be null depending on the
				 * current MBean Server state.
				 */
				Iterator mbeanIter = mbeans.iterator();
				while((mbeanIter != null) && mbeanIter.hasNext()) {
					ObjectName objectName = (ObjectName) mbeanIter.next();
					// The "name" key property becomes the row instance. It is null for MBeans
					// whose ObjectName lacks that key.
					String instance = objectName.getKeyProperty("name");
					Object attributeValue = null;
					try {
						// Any failure to read the attribute is swallowed and leaves the value
						// null, so that MBean is skipped below.
						attributeValue = server.getAttribute(objectName, attribute);
					} catch (Throwable ignore) {}
					/*
					 * Null attribute values are skipped
					 */
					if(attributeValue != null) {
						trace.log(TraceLevel.VERBOSE,"name_value",
								new Object[] {
								"instance", instance,
								"attributeValue",attributeValue});
						Table table = connectorResults.getCurrentTable(metricName);
						// Rows are keyed by instance and MBean type. The fetched value goes in
						// column 1.
						Object[] key = {instance,beanType};
						Row row = table.add(key);
						row.setObject(1, attributeValue);
					}
				}
			}
		} else {
			// This is reached only when the shared server reference is null after initialization.
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}
    }

	public void destroy() {
		trace.log(TraceLevel.INFO,this,"enter",new Object[] {"destroy()"});
	}

    private Set getMBeans(String type) {
        Set beans = new HashSet();

        // Null name and query return every MBean registered in the server.
        Set allBeans = server.queryNames(null, null);

        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            // The match is exact and case-sensitive against the j2eeType key. MBeans without that
            // key never match.
            if ((keyProp != null) && (type.equals(keyProp))) {
                beans.add(name);
            }
        }
        return beans;
    }

    /**
     *
     * This is called to get all beans, this will be used to only collect
     * the j2eeType key field value
     *
     * @return all MBeans that have a j2eeType key property
     */
    private Set getAllMBeans() {
        Set beans = new HashSet();

        // Null name and query return every MBean registered in the server. Only those carrying a
        // j2eeType key are kept.
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            if (keyProp != null) {
                beans.add(name);
            }
        }
        return beans;
    }

	private MBeanServer getMBeanServer(ConnectorContext connectorContext) {
		try {
			trace.log(TraceLevel.DIAGNOSTIC,"loading javax.management.MBeanServerFactory");
			// The factory is loaded through the connector context's class loader so the lookup
			// reaches the application server's JMX classes rather than this plugin's.
			Class mbeanServerFactory = connectorContext.getClassLoader().loadClass("javax.management.MBeanServerFactory");
			trace.log(TraceLevel.DIAGNOSTIC,"getMethod(findMBeanServer)");
			// This resolves findMBeanServer(String). Passing a null agent id returns every
			// registered server.
			Method findMethod = mbeanServerFactory.getMethod("findMBeanServer", new Class[] { stringClass == null ? (stringClass = loadClassForName("java.lang.String")) : stringClass });
			trace.log(TraceLevel.DIAGNOSTIC,"invoke()");
			// The returned list is cast to ArrayList, so any other List type throws
			// ClassCastException, which is logged below.
			ArrayList servers = (ArrayList) findMethod.invoke(null, new Object[] { null });
			if ((servers != null)) {
					// Only the first server in the list is used. An empty list throws
					// IndexOutOfBoundsException, which the catch below logs. The static field then
					// keeps whatever value it had before.
					server = (MBeanServer) servers.get(0);
				if(server != null) trace.log(TraceLevel.INFO,this,"MBeanServer Found");
				else  trace.log(TraceLevel.INFO,this,"MBeanServer NOT Found");
			}
		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR,"getMBeanServer,"+ex.getMessage());
		}
		return server;
	}


	/** Queries the application server for available attributes */

    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener){
		trace.log(TraceLevel.DEBUG,"method.enter",new Object[] {"evaluate"});
        if (evalString != null) {
            // Only this exact request string triggers a query. Any other value, or null, does
            // nothing.
            if ("queryMBeanServer(1)".equals(evalString)){
                queryMBeanServer(listener);
            }   // end if
        }   // end if
    } // evaluate

    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener){
        trace.log(TraceLevel.DEBUG,"method.enter",new Object[] {"queryMBeanServer"});
        Set allMBeans = getAllMBeans();

        // create a map containing unique j2eeType fields
        HashMap types = new HashMap();

        // Get metric names for this connector
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("JBOSS", "5.0"));

        if (allMBeans != null){

            // put unique instances in the map, this is used as the bean name
            Iterator iter = allMBeans.iterator();
            while(iter.hasNext()) {
                ObjectName mbean = (ObjectName)iter.next();
                String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
                // Only the first MBean seen for each j2eeType value is described, and it stands
                // for the whole type. Later MBeans with the same type are skipped, even if they
                // expose other statistics.
                if (types.get(currentKey) == null) {
                    types.put(currentKey, mbean);

                    // generate descriptors for current MBean
                    List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);

                    if (descriptors != null){
                        Iterator iter2 = descriptors.iterator();
                        while( (iter2 != null) && (iter2.hasNext())){
                            BeanDescriptor bd = (BeanDescriptor)iter2.next();
                            // Descriptors without attributes are not passed to the listener.
                            if (bd.getAttributeDescriptors() != null  &&  bd.getAttributeDescriptors().size() > 0 ){
                                listener.receiveMBeanData(bd);
                            }
                        }
                    }

                }
            }
        }


    }



    private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics){
        List descriptors = new ArrayList();
        try {
                MBeanInfo info = server.getMBeanInfo(mbean);
                // The first schema of the collector names every descriptor. If the collector has
                // no schemas, the exception is caught below and an empty list is returned.
                MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);

                MBeanAttributeInfo[] attribs = info.getAttributes();
                for (int i=0;i<attribs.length;i++ ) {
                    if (RulesEngine.isValidType(attribs[i].getType())){
                        // Primitive attributes pass isValidType but produce no descriptors. Only
                        // Stats attributes are expanded into one descriptor per Statistic.
                        if (attribs[i].getType().equals("javax.management.j2ee.statistics.Stats") ){
                            Stats statistic = (Stats)server.getAttribute(mbean, attribs[i].getName());
                            // look for valid stat name
                            if (statistic != null){
                                trace.log(TraceLevel.DIAGNOSTIC,"attribute.found",
                                    new Object[] {attribs[i].getName()});
                                // Each Statistic produces its own BeanDescriptor, all sharing the
                                // same bean name.
                                Statistic[] stats = statistic.getStatistics();
                                // iterate through the stats array for more than one stat

                                for(int j=0;j<stats.length;j++){
                                    // create a new bean descriptor for the given statistic
                                    BeanDescriptor beanDescriptor = new BeanDescriptor();
                                    beanDescriptor.setBeanName(currentKey);
                                    // the first schema of the collector supplies the schema name
                                    beanDescriptor.setSchemaName(schema.getSchemaName());

                                    // use stat rules engine and metrics to determine of statistic's configured
                                    // Process each statistic for the given MBean; the unit type and other metric
                                    // information is taken from the collector's metric descriptors
RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
                                    descriptors.add(beanDescriptor);
                                }
                            }
                            else
                                trace.log(TraceLevel.DIAGNOSTIC,"attribute.not.found",
                                    new Object[] {attribs[i].getName()});
                        }
                        else
                            continue;
                    }
                    else
                        continue;
                }
        } catch (Exception ex){
			trace.log(TraceLevel.ERROR,"generateBeanDescriptors,"+ex.getMessage());
        }
        return descriptors;
    }


    /*
     *
     * Central location for functions that deal with translating statistics into
     * user defined metrics.
     */
    public static class RulesEngine {

        /**
         * Returns the aggregation key, used to group MBean types.
         *
         * @return j2eeType
         */
        public static String getAggregationKey() {
            return aggregationKey;
        }


		public static boolean isValidType(String type) {
			for (int i = 0; i < validTypes.length; i++) {
				// A null type throws NullPointerException here.
				if (type.equals(validTypes[i])) {
					trace.log(TraceLevel.DEBUG,"valid.attribute",
								new Object[] {"type",type});
					return true;
				}
			}
			trace.log(TraceLevel.DEBUG,"invalid.attribute",
						new Object[] {"type",type});
			return false;
		}

        /**
         * Processes each applicable getter of the statistic and adds it to the
         * beanDescriptor. If the statistic is defined in the metric descriptors
         * the attribute is marked configured and takes its class and unit type
         * from there; otherwise it is treated as a dynamic J2EE statistic.
         *
         * @param mbean JBoss MBeanServer MBean value
         * @param beanDescriptor The current Bean Descriptor
         * @param stat The stat object currently being processed
         * @param metrics An implementation of MetricsDescriptors.
         */
        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor, Statistic stat, MetricsCollectorDescriptor metrics){

            trace.log(TraceLevel.DEBUG,"processStat.name",
							new Object[] {stat.getName()});
            HashMap descriptors = new HashMap();
            // getMethods returns public methods, including inherited ones such as getClass. Its
            // return type prints as "class java.lang.Class", so the type check drops it.
            Method[] methods = stat.getClass().getMethods();
            // Obtain the statistic's getters and fill in the attribute descriptors
            for ( int i=0; i<methods.length; i++)  {
                trace.log(TraceLevel.DEBUG,"method.name",
							new Object[] {methods[i].getName(),methods[i].getReturnType().toString()});
                // Class.toString gives "int" or "long" for primitives, but "class ..." or
                // "interface ..." for reference types. So only getters returning primitives
                // qualify here, never the Stats entry.
                if (isValidType(methods[i].getReturnType().toString())){
                    if (methods[i].getName().toString().startsWith("get") ){
                        trace.log(TraceLevel.DIAGNOSTIC,"method.found",
							new Object[] {methods[i].getName()});
                        BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                        // set the attribute for presentation to the user and save this name
                        bad.setAttributeName(stat.getName()+"_"+methods[i].getName().substring(3,methods[i].getName().length()));
                        bad.setDescription(stat.getDescription());
                        // setConfigured must run before setProperties, because setProperties reads
                        // the metric class type that setConfigured assigns.
                        bad.setAttributeType(methods[i].getReturnType().toString());

						// determine if the statistic is configured and how
                        setConfigured(bad, metrics);
						// add properties useful in determining how to fetch data
						setProperties(mbean, bad);
                        // Keying by attribute name collapses getters that yield the same name. The
                        // last one found wins.
                        descriptors.put(bad.getAttributeName(), bad);

                    }
                }
            }

            // This is a bit of overkill but will handle the case where a statisitc
            // contains duplicate getters for valid types
            Iterator iter = descriptors.values().iterator();
            while ( (iter != null) && (iter.hasNext())){
                // Attributes are added in HashMap order, which is not the getter order.
                beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor)iter.next() );
            }

        }

        /**
		 * Checks to see if the attribute is configured <b>and determines the correct metricClassType</b>
		 * @see MetricClassType
         * @param bad the BeanAttributeDescriptor that holds the attribute name
         * @param metrics an Implementation of the MetricDescriptors interface
		 */
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics){
            trace.log(TraceLevel.DEBUG,"enter",new Object[] {"setConfigured"});
            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;
            if (metricDescriptors != null){
                Iterator iter = metricDescriptors.iterator();
                BeanDescriptor parent = bad.getParent();
                while ((iter != null) && (iter.hasNext())){
                    MetricDescriptor metric = (MetricDescriptor)iter.next();
                    String name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());

                    trace.log(TraceLevel.DIAGNOSTIC,"metric",
							new Object[] {
                                "candidate.group",group,
								"candidate.name",name,
                                "parent.group",parent.getGroupName(),
								"parent.name",parent.getBeanName()});

                    String beanName = metric.getProperties().getString("MBeanType");
                    /* If the bean and attribute names match then the current Descriptor
                     * is found and we attempt to determine the metrics class type
                     * in order to assist in the primary data interpretation.
                     */
                    if((beanName != null) && (beanName.equals(parent.getBeanName())))
					{
                        if(bad.getAttributeName().equals(name))
						{
                            bad.setConfigured(true);
                            parent.setGroupName(group);

                            // set the class type and unit type from the metric descriptor
                            trace.log(TraceLevel.DIAGNOSTIC,"metric",
								new Object[] {
									"className",metric.getClassName(),
									"unitType",metric.getUnitType()
								});
                            bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                            bad.setUnitType(metric.getUnitType());

                            attributeFound = true;
                            // stop searching for the configured metric attribute
                            break;
                        }
                    }   // end if for current statistic
                }   // end while, looking for configured metric


                if (!attributeFound){
                    bad.setConfigured(false);
                    // An unmatched attribute defaults its parent's group to the bean name, but
                    // only if no earlier match already set a group.
                    if(parent.getGroupName() == null) parent.setGroupName(bad.getParent().getBeanName());
                    // Unmatched attributes are treated as dynamic J2EE statistics with an empty
                    // unit type.
                    bad.setMetricClassType(MetricClassType.J2EE_STAT);
                    bad.setUnitType("");
                }
            }   // end if metricDescriptors != null
            else{
				trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
            }
        }


		/** Adds various properties needed to later find the correct MBean and
		 * attribute to return during a fetch call.
		 *
		 * @param mbean
		 * @see BeanAttributeDescriptor
		 * @param bad
		 */
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad){
			HashMap props = new HashMap();
			String mbeanType = mbean.getKeyProperty(getAggregationKey());
			props.put("MBeanType", mbeanType);
			// This reads the class type set by setConfigured. If no metric descriptors exist, the
			// type is never set by this class.
			if(bad.getMetricClassType().equals(MetricClassType.J2EE_STAT))
			{
				// J2EE statistics are fetched from the "stats" attribute, then narrowed by
				// stat-name and method-name. The split uses the first underscore. For example,
				// "ActiveCount_Count" gives stat-name "ActiveCount" and method-name "getCount". A
				// statistic name that itself holds an underscore splits inside that name.
				props.put("attribute", "stats");
				/*
				 * The attribute names are formatted as
				 * <tt>stat name_[method name without get]</tt>
				 */
				String statName = bad.getAttributeName().substring(0,
							bad.getAttributeName().indexOf("_"));
				String methodName = bad.getAttributeName().substring(
							bad.getAttributeName().indexOf("_")+1,
							bad.getAttributeName().length() );
				props.put("stat-name", statName);
				props.put("method-name", "get"+methodName);
			}
			else
				props.put("attribute", bad.getAttributeName());
			bad.setProperties(props);
        }

        /**
         * Parses the supplied metric name and returns the simple attribute name
         *
         * @param metricName Metric name - UI display string
         * @return Simple attribute name
         */
        public static String parseMetricName(String metricName){
            // Returns the text after the last dot. For example, "JCA.ActiveCount_Count" gives
            // "ActiveCount_Count". A name without a dot is returned whole.
            int start = metricName.lastIndexOf('.') + 1;
            return metricName.substring(start , metricName.length());
        }

        /**
         * Parses the supplied metric name and returns the parent group name
         *
         * @param metricName Metric name - UI display string
         * @return Parent group name
         */
        public static String parseGroupName(String metricName){
            // Returns the text before the last dot, so "JCA.ActiveCount_Count" gives "JCA". A name
            // without a dot makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }


        private static final String [] validTypes = {
            "int",
            "long",
            "short",
            "float",
            "double",
            "byte",
            "javax.management.j2ee.statistics.Stats"
        };
        private final static String aggregationKey = "j2eeType";

    }

	/*
	 * Resolves a class by name, rethrowing a missing class as NoClassDefFoundError.
	 */
    static  Class loadClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            // initCause returns Throwable, so the cast restores the NoClassDefFoundError type for
            // the throw.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
        }
    }

    /**
     * Lazily resolved java.lang.String class.
     */
    static Class stringClass;

}
