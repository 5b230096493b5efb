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

/**
 * WebLogic 10.3 Connector
 */
public class WLS103Connector
    extends AbstractConnector
{
    private static final Trace trace = Trace.getInstance(WLS103Connector.class);

    /**
     * Set to true only after a non-null MBeanServerConnection is obtained. fetch uses it to retry
     * initialize lazily on later calls.
     */
    boolean initialized = false; // Initialization state

    private MBeanServerConnection mbeanServerConnection;

    /**
     *  Initialize the connector
     *
     * @param connector the <code>Connector</code> to be initialize
     * @param context the <code>ConnectorContext</code> providing the context to the <code>Connector</code>
     * @exception Exception if for any reason the Connector cannot be initialized
     */
    public void initialize(Connector connector, ConnectorContext context)
        throws Exception
    {
        // get the parameters as defined in the Engine Configuration
        Parameters params = context.getParameters();

        // Same flag rules as in MBeanHelper: only "true", in any case, turns authentication on.
        String authenticateString = params.getString("passwordRequired");

        boolean authenticateFlag = false;
        if (authenticateString != null)
        {
            try
            {
                authenticateFlag = Boolean.valueOf(authenticateString).booleanValue();
            }
            catch (Throwable nfe)
            {
                // use no Auth
                authenticateFlag = false;
                trace.log(TraceLevel.INFO,
                                "Authenticate flag is invalid, App Server Metrics will not " + "use authentication.");
            }
        }

        // The username and password are read and trimmed even when authentication is off, and are
        // passed through possibly null in that case.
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

        if (authenticateFlag == true)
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

        // A null connection is treated as a failure, so initialized stays false and the next fetch
        // tries again.
        if (mbeanServerConnection == null)
        {
            throw new NullPointerException("MBeanServerConnection lookup failed");
        }

        initialized = true;
    }

    /**
     * Fetches metrics given the specifications put forth in the measurements that is being passed
     * in.
     *
     * @param connector the <code>Connector</code> to be use when fetching the metrics
     * @param context the <code>ConnectorContext</code> the context to be use when fetching the metrics
     * @param parameters the <code>Parameters</code> to be use when fetching the metrics
     * @param measurements the <code>List</code> that will be used during the fetch
     * @param results the <code>Database</code> in which to place all the metrics
     * @exception Exception if anything goes wrong during the fetch
     */
    public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements,
                      Database results)
        throws Exception
    {
        if (initialized == false)
        {
            initialize(connector, context);

            // This check can only be reached if initialize returned without throwing. Because
            // initialize either throws or sets the flag, this branch is effectively a guard in
            // case that changes.
            if (initialized == false)
            {
                throw new Exception("Unable to initialize App Server Metrics, "
                                    + "the system will try again in the next Aggregation Interval");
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

            // This cache lives for one fetch call only. It maps each MBeanType to its lookup
            // result, so many metrics on the same type cost one query.
            HashMap mbeansByType = new HashMap();

            while (metricsIter.hasNext())
            {
                Set mbeans = null;

                // get the fully qualified Metric
                Measurement curMeasurment = (Measurement) metricsIter.next();
                Metric metric = curMeasurment.getMetric();

                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

                // get the properties for this metric
                Properties props = metric.getMetricDescriptor().getProperties();
                String beanType = props.getString("MBeanType");

                trace.log(TraceLevel.VERBOSE, "measurement", new Object[]{"metricName", metricName,
                                                                              "MBeanType", beanType});

                // A type whose lookup came back null is stored as null, so it gets looked up again
                // for every later metric of that type within the same fetch.
                mbeans = (HashSet) mbeansByType.get(beanType);
                
                // get the collection of mbeans
                if (mbeans == null)
                {
                    // The keys are tried in order, "Type" and then "type". The first key that
                    // gives a non-null set wins; an empty set still counts as found.
                    String[] keys = RulesEngine.getAggregationKeys();
                    
                    // get the MBeans
                    for ( int k = 0; k < keys.length; k++)
                    {
                        mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);

                        mbeansByType.put(beanType, mbeans);
                        
                        if (mbeans != null)
                        {
                            break;
                        }
                    }

                }

                if (mbeans == null)
                {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report "
                                               + "metrics...", new Object[]{"MBean", beanType, "Metric",
                                                                                     metricName});

                    continue;
                }

                Iterator mbeanIter = mbeans.iterator();

                while ((mbeanIter != null) && (mbeanIter.hasNext() == true))
                {
                    ObjectName mbean = (ObjectName) mbeanIter.next();

                    // The instance name comes from the "Name" key, or from "name" if that is
                    // missing. MBeans with neither key are skipped.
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

                    String domain = mbean.getDomain();

                    // Coherence MBeans get their tier appended to the instance name

                    if (domain.startsWith("Coherence") || domain.startsWith("coherence"))
                    {
                        String tier = null;

                        tier = mbean.getKeyProperty("tier");

                        if (tier != null)
                        {
                            instance = instance.concat("_").concat(tier);
                        }

                        trace.log(TraceLevel.DEBUG, "Coherence metric. Its instance name is: " + instance);
                    }

                    // Only the last dotted part of the metric name is used as the attribute. For
                    // example, "A.B.c.Count" reads the attribute "Count".
                    Object attributeValue = WLS90MBeanHelper.getAttribute(mbean,
                                                                          RulesEngine.parseMetricName(metricName));
                        
                    if (attributeValue == null)
                    {
                        trace.log(TraceLevel.DEBUG, "attribute is null, skipping this metric", new Object[]{"instance",
                                                                                                                instance,
                                                                                                                "metricName",
                                                                                                                metricName,
                                                                                                                "attributeValue",
                                                                                                                attributeValue});

                        continue;
                    }

                    // get the table referenced
                    Table table = results.getCurrentTable(metricName);

                    // Rows are keyed by instance plus MBeanType, and the value goes in column 1.
                    // Column 0 is assumed to be the start of the key.
                    Object key[] = {instance, beanType};

                    Row row = table.add(key);

                    row.setObject(1, attributeValue);

                    trace.log(TraceLevel.DEBUG, " Added the following mbean -> " + mbean + " instance=" + instance);

                    trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{"instance", instance,
                                                                               "metricName", metricName, "attributeValue", attributeValue});
                }
            }
        }
        else
        {
            throw new NullPointerException("Unable to fetch Application " + "Server Metrics, the "
                                           + "system does not appear to be initialized.");
        }
    }

    /**
     *  Destroy the connector
     */
    public void destroy()
    {

    }

    /**
     * Evaluation of the WebLogic Module
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});

        try
        {
            if (evalString != null)
            {
                // Only this exact command string is handled. Anything else, and any error, is
                // ignored apart from a log entry, so evaluate never throws.
                if ("queryMBeanServer(1)".equals(evalString))
                {
                    queryMBeanServer(listener);
                }

            }
        }
        catch (Throwable unexpected)
        {
            trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
        }
    }

    /**
     * Query the <code>MBeanServer</code> to find all the <code>MBeans</code> registered. Each of those
     * <code>MBeans</code> will be represented as a <code>BeanDescriptor</code> and will be filled with
     * the availables <code>Attributes</code> contained in this <code>MBean</code> as <code>BeanAttributeDescriptor</code>.
     *
     * @param listener the <code>QueryMBeanServerListener</code> receiving the <code>BeanDescriptor</code> during the evaluation.
     *
     * @exception InstanceNotFoundException if the requested <code>MBean</code> was not found in the <code>MBeanServerConnection</code>
     * @exception IntrospectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception ReflectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception IOException if something goes wrong querying the <code>MBeanServer</code> for the <code>MBean</code> informations.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener)
        throws Exception
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
        // get all the MBeans available
        Set allMBeans = WLS90MBeanHelper.getAllMBeans();
        HashMap types = new HashMap();

        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        // The descriptor is always read for WEBLOGIC 10.3 from the file-based engine
        // configuration, whatever connection is actually live.
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC", "10.3"));

        if (allMBeans != null)
        {

            // loop through them all
            Iterator iter = allMBeans.iterator();

            while ((iter != null) && (iter.hasNext() == true))
            {
                ObjectName mbean = (ObjectName) iter.next();

                String[] keys = RulesEngine.getAggregationKeys();
                for ( int k = 0; k < keys.length; k++)
                {
                    String currentKey = null;
                    currentKey = mbean.getKeyProperty(keys[k]);

                    if (currentKey != null)
                    {
                        trace.log(TraceLevel.VERBOSE, "queryMBeanServer.current.mbean AggregationKey:" + keys[k]);

                        // Only the first MBean seen for each type value is described. Later MBeans
                        // of the same type are assumed to share its attributes.
                        if (types.get(currentKey) == null)
                        {
                            types.put(currentKey, mbean);

                            BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);

                            // Types with no numeric attributes are never sent to the listener.
                            if (bd != null && bd.getAttributeDescriptors() != null
                                && bd.getAttributeDescriptors().size() > 0)
                            {
                                listener.receiveMBeanData(bd);
                                trace.log(TraceLevel.DEBUG,   "[queryMBeanServer] @@@@ Sent to listener: 'currentKey' = " + currentKey + ", for key: " + keys[k] + ", mbean: " + mbean + ", bd: " + bd);
                            }
                        }
                    } // if currentKey != null
                    else
                    {
                        if (mbean.getDomain().startsWith("Coherence"))
                        {
                            trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer] @@@@ GOT null in 'currentKey' = " + currentKey +  " for key: " + keys[k] + " mbean: " + mbean );

                        }
                    }
                } // for
            }
        }
    }

    /**
     * Generate a <code>BeanDescriptor</code> given a specific <code>ObjectName</code>.
     *
     * @param mbean the MBean we are using to generate the <code>BeanDescriptor</code>
     *
     * @return the <code>BeanDescriptor</code> constructed given the <code>MBean</code> provided
     * @exception InstanceNotFoundException if the requested <code>MBean</code> was not found in the <code>MBeanServerConnection</code>
     * @exception IntrospectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception ReflectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception IOException if something went wrong during the fetching of thoses <code>MBean</code> informations.
     */
    private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanDescriptor"});
        // Only the first schema descriptor is used. An empty list throws
        // IndexOutOfBoundsException.
        MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);
        BeanDescriptor bd = new BeanDescriptor();
        bd.setBeanName(currentKey);
        bd.setSchemaName(schema.getSchemaName());

        generateBeanAttributeDescriptors(mbean, bd, metrics);

        return bd;
    }

    /**
     * Generate and Populate a <code>BeanDescriptor</code> with the specified <code>BeanAttributeDescriptor</code>.
     *
     * @param mbean the <code>ObjectName</code> to used for this <code>BeanAttributeDescriptor</code>
     * @param beanDescriptor the <code>BeanDescriptor</code> to populate
     * @param metrics
     *
     * @exception InstanceNotFoundException if the requested <code>MBean</code> was not found in the <code>MBeanServerConnection</code>
     * @exception IntrospectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception ReflectionException if the <code>BeanAttributeDescriptor</code> are not found
     * @exception IOException if something went wrong during the fetching of thoses <code>MBean</code> informations.
     */
    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
        //get the management information
        MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);

        MBeanAttributeInfo[] attribs = info.getAttributes();

        List list = new ArrayList();

        for (int i = 0; i < attribs.length; i++)
        {
            // Perform the Engine Rules
            // Is the Attribute the right Type
            if (RulesEngine.isValidType(attribs[i].getType()) == true)
            {
                BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);

                list.add(bad);
            }
        }

        beanDescriptor.setAttributeDescriptors(list);
    }

    /**
     * Rules Engine to be used to find the correct metric type to be inserted.
     */
    public static class RulesEngine
    {
        /**
         * Names are matched exactly against MBeanAttributeInfo.getType() values, so
         * "java.lang.Long" and "long" are listed separately. char and boolean are not included.
         */
        private static final String[] validTypes = new String[] {"int", "long", "short", "float", "double",
                                                                 "byte",

                                                                 "java.lang.Integer", "java.lang.Long",
                                                                 "java.lang.Short", "java.lang.Float", "java.lang.Double",
                                                                 "java.lang.Byte" };

        /**
         * The order matters: fetch tries "Type" first. setProperties lets the last non-null key
         * win, so "type" overrides "Type" there.
         */
        private static final String[] aggregationKeys = new String[] {"Type", "type"};

        /**
         * Get the ObjectName key properties used to group MBeans by type.
         * @return the aggregation keys
         */
        public static String[] getAggregationKeys()
        {
            return aggregationKeys;
        }

        /**
         * Check to see if we are going to support the type specified in <code>String</code>
         *
         * @param candidate the class type name to be compared
         *
         * @return true if the <code>candidate</code> is considered valid, false otherwise.
         */
        public static boolean isValidType(String candidate)
        {
            for (int i = 0; i < validTypes.length; i++)
            {
                // A null candidate throws a NullPointerException.
                if (candidate.equals(validTypes[i]) == true)
                {
                    return true;
                }
            }

            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});

            return false;
        }

        /**
         * Configure the <code>BeanAttributeDescriptor</code> with all the information found inside the <code>MBeanAttributeInfo</code>.
         *
         * @param mbean the <code>ObjectName</code> to used for this <code>BeanAttributeDescriptor</code>
         * @param beanAttributeDescriptor the <code>BeanAttributeDescriptor</code> to configure
         * @param attribute the <code>MBeanAttributeInfo</code> from which the <code>BeanAttributeDescriptor</code> will be filled.
         * @param metrics
         */
        public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor,
                                                        MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics)
        {
            beanAttributeDescriptor.setAttributeName(attribute.getName());
            beanAttributeDescriptor.setDescription(attribute.getDescription());
            beanAttributeDescriptor.setAttributeType(attribute.getType());

            // setProperties has to run before setConfigured only for its stored map; setConfigured
            // matches on the parent bean name, which is already set.
            setProperties(mbean, beanAttributeDescriptor);

            setConfigured(beanAttributeDescriptor, metrics);
        }

        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
        {
            trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
            // if the attribute has been configured then we will not use PASS_THRU
            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;
            
            if (metricDescriptors != null)
            {
                // loop through the metric descriptors
                Iterator iter = metricDescriptors.iterator();

                BeanDescriptor parent = bad.getParent();

                while ((iter != null) && (iter.hasNext() == true))
                {
                    MetricDescriptor metric = (MetricDescriptor) iter.next();

                    String name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());

                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"group", group, "name", name});

                    // check to see if there is a match on the attribute name
                    String beanName = metric.getProperties().getString("MBeanType");
                    // An attribute counts as configured when a metric descriptor has the same
                    // MBeanType as the bean and ends in the same attribute name. The first match
                    // wins and sets the group of the whole parent bean.
                    if (beanName != null && beanName.equals(parent.getBeanName()) == true && bad.getAttributeName().equals(name) == true)
                    {
                        // reset the bad entries
                        bad.setConfigured(true);
                        parent.setGroupName(group);
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});

                        bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                        bad.setUnitType(metric.getUnitType());
                        
                        attributeFound = true;
                        break;
                    }
                }

                if (attributeFound == false)
                {
                    bad.setConfigured(false);
                    
                    // Unmatched attributes fall back to the bean name as the group only when no
                    // earlier match has set it. A later match can still overwrite it.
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
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }
        
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad)
        {
            HashMap props = new HashMap();

            String[] keys = getAggregationKeys();
            
            for ( int k = 0; k < keys.length; k++)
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
         * Parse the metric name to get the attribute name:
         * ex: A.B.c.value would give value.
         *
         * @param metricName the <code>String</code> to parse
         *
         * @return the attribute name
         */
        public static String parseMetricName(String metricName)
        {
            // If there is no dot, lastIndexOf gives -1, so start is 0 and the whole name is
            // returned.
            int start = 1 + metricName.lastIndexOf('.');
            return metricName.substring(start, metricName.length());
        }

        /**
         * Parse the metric name to get all but the attribute name:
         * ex: A.B.c.value would give A.B.c.
         *
         * @param metricName the <code>String</code> to parse
         *
         * @return the chain without the attribute name
         */
        public static String parseGroupName(String metricName)
        {
            // A name with no dot gives end -1, and substring then throws
            // StringIndexOutOfBoundsException. Callers must pass dotted names.
            int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }
    }

    public void fetch(List measurements, Database database)
        throws CollectorException
    {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
        try
        {
            // Every failure, including errors rather than just exceptions, is wrapped so callers
            // only see CollectorException.
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);

        }
        catch (Throwable unexpected)
        {
            throw new CollectorException("fetch", unexpected);
        }
    }
    
}
