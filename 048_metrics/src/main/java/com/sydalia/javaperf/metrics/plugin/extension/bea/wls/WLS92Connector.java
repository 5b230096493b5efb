/*
 * Reads JMX MBean attribute values for configured metrics and stores them in per-metric tables,
 * and describes the server's MBeans to an explorer listener. The long fetch calls initialize
 * lazily; initialize opens an MBeanServerConnection from the passwordRequired, username and
 * password parameters and then sets initialized. Measurements are grouped by their MBeanType
 * property, matching MBeans are looked up through WLS90MBeanHelper, and one row is added per named
 * MBean instance. evaluate triggers queryMBeanServer, which builds a BeanDescriptor per MBean type
 * value, and the stateless nested RulesEngine filters its attributes by numeric type and matches
 * them to the collector's metric descriptors.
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

public class WLS92Connector extends AbstractConnector
{
    private static final Trace trace = Trace.getInstance(WLS92Connector.class);
    /**
     * Set to true only as the last step of a successful initialize, so an exception anywhere in
     * initialize leaves it false and the next fetch tries to connect again.
     */
    boolean initialized = false;
    /**
     * Assigned by initialize and used by generateBeanAttributeDescriptors for getMBeanInfo; the
     * attribute reads in fetch go through static WLS90MBeanHelper calls instead. evaluate does not
     * call initialize.
     */
    private MBeanServerConnection mbeanServerConnection;

    public WLS92Connector()
    {
    }

    /**
     * Credentials are required only when passwordRequired is true; the connection is then
     * requested from the helper, and initialized is set only once a non-null connection comes
     * back.
     */
    public void initialize(Connector connector, ConnectorContext context) throws Exception
    {
    	Parameters params = context.getParameters();
    	
		String authenticateString = params.getString("passwordRequired");
		
		boolean authenticateFlag = false;
		
		if (authenticateString != null)
		{
			try
			{
				// Only the text "true", in any letter case, turns authentication on; any other
				// value, such as "yes" or "1", leaves it off.
				authenticateFlag = Boolean.valueOf(authenticateString.trim()).booleanValue();
			}
			catch (Throwable ignored)
			{
				authenticateFlag = false;
				trace.log(TraceLevel.INFO, "Authenticate flag is invalid, App Server Metrics will not use authentication.");
			}
		}
		/*
		 * Get username and password.
		 */
		String user = params.getString("username");
		if (user != null)
		{
			// Trimming keeps stray spaces in the configuration out of the credentials; a value of
			// only spaces becomes an empty string, not null, so it passes the null checks below.
			user = user.trim();
		}
		String password = params.getString("password");
		if (password != null)
		{
			password = password.trim();
		}
		// Missing credentials are an error only when authentication is on; otherwise null user and
		// password are passed to the helper as they are.
		if (authenticateFlag)
		{
			if (user == null)
			{
				throw new Exception("ASM Authentication Error: username parameter is null");
			}
			if (password == null)
			{
				throw new Exception("ASM Authentication Error: password parameter is null");
			}
		}
		mbeanServerConnection = WLS90MBeanHelper.getMBeanServerConnection(user, password, authenticateFlag);
		// Throwing here leaves initialized false, so the next fetch retries the lookup.
		if (mbeanServerConnection == null)
		{
			throw new NullPointerException("MBeanServerConnection lookup failed");
		}
		initialized = true;
    }

    /**
     * Delegates to the longer fetch with this connector's own context and parameters, and wraps
     * any Throwable, errors included, in a CollectorException tagged "fetch".
     */
    public void fetch(List measurements, Database database)
            throws CollectorException
    {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
        try
        {
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
        }
        catch (Throwable unexpected)
        {
            throw new CollectorException("fetch", unexpected);
        }
    }

    /**
     * Reads one attribute value per measurement and per matching MBean, and writes each value into
     * the table named after the measurement's metric.
     */
    public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, Database results)
            throws Exception
    {
    	// The first fetch, and any fetch after a failed initialize, connects here; an exception
    	// thrown by initialize propagates to the caller.
    	if (!initialized)
    	{
    		initialize(connector, context);
    		if (!initialized)
    		{
    			throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
    		}
    	}
        if (mbeanServerConnection != null)
        {
            trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");

            Iterator metricsIter = measurements.iterator();

            if (metricsIter == null)
            {
                throw new NullPointerException("No Metrics defined");
            }
            // Lives for one fetch call and is keyed by MBeanType, so metrics that share a type
            // reuse one lookup. A type whose lookup returned null is stored as null, which get
            // cannot tell from a missing entry, so it is looked up again for each of its metrics.
            HashMap mbeansByType = new HashMap();
            while (metricsIter.hasNext())
            {
                Measurement curMeasurment = (Measurement) metricsIter.next();
                Metric metric = curMeasurment.getMetric();
                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                Set mbeans = null;

                Properties props = metric.getMetricDescriptor().getProperties();
                String beanType  = props.getString("MBeanType");
                trace.log(TraceLevel.VERBOSE, "measurement", new Object[]{ "metricName", metricName, "MBeanType", beanType});
                mbeans = (HashSet)mbeansByType.get(beanType);
                if (mbeans == null)
                {
                    // Tries "Type" first and then "type", stopping at the first non-null set. For
                    // example, if the MBeans carry only type=X, the "Type" lookup gives null and
                    // the "type" lookup gives the set. A non-null but empty set also stops the
                    // search and yields no rows.
                    String [] keys = RulesEngine.getAggregationKeys();
                    for (int k = 0; k < keys.length; k++)
                    {
                        mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);
                        mbeansByType.put(beanType, mbeans);
                        if (mbeans != null)
                        {
                            break;
                        }
                    }
                }
                // Only this metric is skipped; the loop continues with the next measurement.
                if (mbeans == null)
                {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] { "MBean", beanType, "Metric", metricName});
                    continue;
                }
                Iterator mbeanIter = mbeans.iterator();
                while (mbeanIter != null && mbeanIter.hasNext())
                {
                    ObjectName mbean = (ObjectName)mbeanIter.next();
                    // The instance is the "Name" key property, or "name" when "Name" is absent;
                    // MBeans with neither are skipped for this metric only.
                    String instance = mbean.getKeyProperty("Name");
                    if (instance == null)
                    {
                        instance = mbean.getKeyProperty("name");
                        if (instance == null)
                        {
                            trace.log(TraceLevel.DEBUG, "name is null, skipping this metric -> " + mbean);
                            continue;
                        }
                    }

                    /*
                     * Coherence includes the attribute Name, name, or tier in its ObjectName key properties.
                     * The name is used as the instance, but the application chooses the cache names, so
                     * they might not be unique; for example, a VM can have multiple caches with the same
                     * name, but different tiers.
                     *
                     * To avoid naming collisions, the instance name is altered to include the tier
                     * when the tier attribute exists.
                     */
                    String domain = mbean.getDomain();
                    // Only the domain prefix is checked. For example, name=orders with tier=back
                    // gives the instance orders_back, while without a tier key the instance stays
                    // orders.
                    if (domain.startsWith("Coherence") || domain.startsWith("coherence")) {
                      String tier = null;
                      tier = mbean.getKeyProperty("tier");
                      if (tier != null) {
                        instance = instance.concat("_").concat(tier);
                      }
                      trace.log(TraceLevel.DEBUG, "Coherence metric. Its instance name is: " + instance);
                    }

                    // Only the text after the last dot of the metric name is used as the
                    // attribute, so "Pool.Count" reads "Count". A name without a dot is used
                    // whole, because lastIndexOf returns -1 and the start index becomes 0.
                    Object attributeValue = WLS90MBeanHelper.getAttribute(mbean, RulesEngine.parseMetricName(metricName));
                    if (attributeValue == null)
                    {//This is possible.
                        trace.log(TraceLevel.DEBUG, "attribute is null, skipping this metric", new Object[] { "instance", instance, "metricName", metricName, "attributeValue", attributeValue});
                        continue;
                    }

                    // Each metric has its own current table; its rows are keyed by instance and
                    // bean type, and the attribute value goes into column 1.
                    Table table = results.getCurrentTable(metricName);
                    Object[] key = new Object[]{ instance, beanType };
                    Row row = table.add(key);
                    row.setObject(1, attributeValue);
                    trace.log(TraceLevel.DEBUG, " Added the following mbean -> "+mbean+" instance="+instance);
                    trace.log(TraceLevel.VERBOSE, "name_value", new Object[] {"instance" , instance , "metricName" , metricName , "attributeValue" , attributeValue});
                }
            }
        }
        else
        {
            // Reached only when the connection field is still null after the initialization check
            // above.
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        }
    }

    public void destroy()
    {
    }

    /**
     * Acts only on the exact command "queryMBeanServer(1)"; any other string, null included, does
     * nothing. Throwables are logged rather than rethrown, so the listener may already have
     * received part of the results.
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "evaluate" });
        try
        {
            if (evalString != null && "queryMBeanServer(1)".equals(evalString))
            {
                queryMBeanServer(listener);
            }
        }
        catch (Throwable unexpected)
        {
            trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
        }
    }

    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "queryMBeanServer" });
        // The collector descriptor is loaded anew from the file-based configuration on each call
        // and is used to mark which attributes are configured metrics.
        Set allMBeans = WLS90MBeanHelper.getAllMBeans();
        HashMap types = new HashMap();

        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        MetricsCollectorDescriptor metrics = engineConfig
                .getCollectorDescriptor(new CollectorID("WEBLOGIC", "9.2"));

        if (allMBeans != null)
        {
            Iterator iter = allMBeans.iterator();
            while (iter.hasNext())
            {
                ObjectName mbean = (ObjectName) iter.next();

                 // Some MBeans have the key property 'type' instead of 'Type'. The following loop
                 // tries all the aggregation keys one by one, but only reports one attribute set
                 // (the first set found) per MBean type.
                           
                String[] keys = RulesEngine.getAggregationKeys();
                // The type value is recorded in the map before its descriptor is built. If the
                // first MBean of a type has no numeric attributes, nothing is sent for it, and
                // later MBeans of the same type are not tried. Values read through "Type" and
                // "type" share one map, so equal values from either key count as one type.
                for (int k = 0; k < keys.length; k++)
                {
                    String currentKey = null;
                	currentKey = mbean.getKeyProperty(keys[k]);
                	
                	if (currentKey != null) {
                	  trace.log(TraceLevel.VERBOSE, "queryMBeanServer.current.mbean: AggregationKey:" +keys[k]);
                	  if (types.get(currentKey) == null)
                	  {
                		  types.put(currentKey, mbean);

                		  BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);                   

                		  if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0)
                		  {
                			  listener.receiveMBeanData(bd);
                			  trace.log(TraceLevel.DEBUG, "[queryMBeanServer] @@@@ Sent to listener: 'currentKey' = " + currentKey
                					  + ", for key: "+ keys[k] + ", mbean: " + mbean + ", bd: " + bd);
                		  }
                	  }
                	} else {
                	  // A missing key only produces a log entry, and only for domains starting
                	  // with "Coherence"; no descriptor is built for that key.
                	  if ((mbean.getDomain()).startsWith("Coherence"))
                	  {
                		  trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer] @@@@ GOT null in 'currentKey' = "
                				  + currentKey + " for key: "+ keys[k] + " mbean: " + mbean);
                	  }
                	}
              
                }
                
            }
            
        }
        
    }

    /**
     * The bean name is the MBean's type value, and the schema name is taken from the collector's
     * first schema descriptor, so the collector must define at least one schema.
     */
    private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey,
            MetricsCollectorDescriptor metrics)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanDescriptor" });
        MutableSchemaDescriptor schema = ((MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0));

        BeanDescriptor bd = new BeanDescriptor();
        bd.setBeanName(currentKey);
        bd.setSchemaName(schema.getSchemaName());

        generateBeanAttributeDescriptors(mbean, bd, metrics);
        return bd;
    }

    /**
     * Keeps only attributes whose type name passes isValidType, in the order MBeanInfo lists them,
     * and replaces the descriptor's attribute list with the result. It needs the connection set by
     * initialize.
     */
    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor,
            MetricsCollectorDescriptor metrics)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] { "generateBeanAttributeDescriptors" });
        MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
        MBeanAttributeInfo[] attribs = info.getAttributes();

        BeanAttributeDescriptor bad;
        List list = new ArrayList();

        for (int i = 0; i < attribs.length; i++)
        {
            if (RulesEngine.isValidType(attribs[i].getType()))
            {
                bad = new BeanAttributeDescriptor(beanDescriptor);
                RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
                list.add(bad);
            }
        }

        beanDescriptor.setAttributeDescriptors(list);
    }

    /**
     * Static helpers shared by fetch and queryMBeanServer, with no state beyond the two constant
     * arrays.
     */
    public static class RulesEngine
    {
        public static String [] getAggregationKeys()
        {
            return RulesEngine.aggregationKeys;
        }

        /**
         * An exact string match against JMX type names, so "boolean", "char" and
         * "java.lang.String" are rejected; the candidate must not be null.
         */
        public static boolean isValidType(String candidate)
        {
            for (int i = 0; i < RulesEngine.validTypes.length; i++)
            {
                if (candidate.equals(RulesEngine.validTypes[i]))
                {
                    return true;
                }
            }
            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] {"type", candidate});
            return false;
        }

        /**
         * Copies the name, description and type from the JMX attribute info, then sets the
         * MBeanType property and the configured flag.
         */
        public static void configureAttributeDescriptor(ObjectName mbean,
                BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute,
                MetricsCollectorDescriptor metrics)
        {
            beanAttributeDescriptor.setAttributeName(attribute.getName());
            beanAttributeDescriptor.setDescription(attribute.getDescription());
            beanAttributeDescriptor.setAttributeType(attribute.getType());

            setProperties(mbean, beanAttributeDescriptor);
            setConfigured(beanAttributeDescriptor, metrics);
        }

        /**
         * The first metric descriptor whose MBeanType equals the parent's bean name and whose last
         * name segment equals the attribute name wins. For example, "Server.Heap.Free" gives the
         * group "Server.Heap" and the name "Free". A match overwrites the parent's group, so the
         * last matched attribute sets it.
         */
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
        {

            trace.log(TraceLevel.DEBUG, "enter", new Object[] { "setConfigured" });
            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;

            if (metricDescriptors != null)
            {
                Iterator iter = metricDescriptors.iterator();
                BeanDescriptor parent = bad.getParent();

                while (iter != null && iter.hasNext())
                {
                    MetricDescriptor metric = (MetricDescriptor) iter.next();

                    String name = RulesEngine.parseMetricName(metric.getMetricName());
                    // Metric names must contain a dot; without one, substring(0, -1) throws
                    // StringIndexOutOfBoundsException.
                    String group = RulesEngine.parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] { "group",
                            group, "name", name });

                    String beanName = metric.getProperties().getString("MBeanType");
                    /*
                     * In case there is a attribute from different bean, but with the same name defined in metricDescriptor,
                     * we should check bean name too.
                     */
                    if (beanName != null && beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name))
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

                // An unmatched attribute is passed through with an empty unit, and the parent's
                // group falls back to its bean name only if no match has set it yet.
                if (!attributeFound)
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
                // With no metric descriptors, the configured flag, class type and unit are left at
                // whatever the descriptor already holds.
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        /**
         * Keys are checked in order, so an MBean carrying both "Type" and "type" ends up with the
         * "type" value. With neither key, an empty map is set.
         */
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad)
        {
            HashMap props = new HashMap();

            /*
             * Aggregate using both 'Type' and 'type'.
             */
            String [] keys = RulesEngine.getAggregationKeys();
            for (int k = 0; k < keys.length; k++)
            {
                String mbeanName = mbean.getKeyProperty(keys[k]);
                if (mbeanName != null)
                {
                    props.put("MBeanType", mbeanName);
                }
            }
            bad.setProperties(props);
        }

        /**
         * For example, "A.B.C" gives "C".
         */
        public static String parseMetricName(String metricName)
        {
            int start = metricName.lastIndexOf('.') + 1;
            String name = metricName.substring(start, metricName.length());
            return name;
        }

        /**
         * For example, "A.B.C" gives "A.B".
         */
        public static String parseGroupName(String metricName)
        {
            int end = metricName.lastIndexOf('.');
            String group = metricName.substring(0, end);
            return group;
        }

        /**
         * Six numeric primitives and their wrapper classes; other types, such as booleans, strings
         * and composites, are not collected.
         */
        private static final String[] validTypes = new String[] {
            "int", "long", "short", "float", "double", "byte",
            "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Float", "java.lang.Double", "java.lang.Byte"
        };

        /**
         * The order matters: the loops in fetch and queryMBeanServer try "Type" before "type",
         * while setProperties lets the later key win.
         */
        private static final String[] aggregationKeys = new String[] {
                 "Type", "type" };
    }

}
