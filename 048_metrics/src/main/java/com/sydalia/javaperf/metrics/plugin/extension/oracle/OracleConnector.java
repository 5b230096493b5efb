/*
 * Reads JMX attribute values into per-metric result tables and, on request, describes the J2EE
 * statistics that the MBean server exposes. The first fetch finds the first registered MBeanServer
 * through MBeanServerFactory and keeps it in the shared server field. Each measurement then
 * selects the MBeans whose j2eeType key equals its configured MBeanType property and writes the
 * named attribute into a row keyed by instance name and bean type. evaluate with the exact string
 * "queryMBeanServer(1)" walks one MBean per j2eeType value. It turns each Stats attribute into
 * BeanDescriptors through the nested RulesEngine, which checks generated attribute names against
 * the collector's configured metric descriptors, and passes non-empty descriptors to a listener.
 */
package com.sydalia.javaperf.metrics.plugin.extension.oracle;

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
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class OracleConnector extends AbstractConnector
{

    /**
     * Filled the first time the trace initializer below evaluates, so the class lookup runs once.
     */
    static Class oracleConnectorClass;
    /**
     * classForName rethrows a lookup failure unchecked, so a failure here surfaces as an error
     * while the class is being initialized.
     */
    private static final Trace trace = Trace.getInstance(oracleConnectorClass == null ? (oracleConnectorClass = classForName("com.sydalia.javaperf.metrics.plugin.extension.oracle.OracleConnector")) : oracleConnectorClass);
    /**
     * Set only after a non-null server is found; fetch calls initialize again on each call while
     * this is false.
     */
    boolean initialized = false;
    /**
     * Assigned inside getMBeanServer and read by every query below; null until a lookup succeeds.
     */
    private MBeanServer server;

    /*
     * initialize by looking up the mbean server
     */
    public void initialize(Connector connector, ConnectorContext context) throws Exception
    {
        // getMBeanServer also writes the field itself, so a null here means no MBeanServer is
        // registered in this JVM.
        server = getMBeanServer(context);
        if (server == null)
            throw new NullPointerException("MBeanServer lookup failed");
        // Reached only with a non-null server, so a true flag means the server is available.
        initialized = true;
    }

    /*
     * fetch the metrics from deployed mbeans
     */
    public void fetch(List measurements, Database results) throws CollectorException
    {

        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {"fetch(measurments, database)"});
        try {
            // Any Throwable from the five-argument fetch, including the NullPointerExceptions
            // thrown on a failed lookup and cast errors, is wrapped in CollectorException, so
            // callers handle one exception type.
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, results);
        } catch (Throwable unexpected) {
            throw new CollectorException("fetch", unexpected);
        }
    }

    /*
     * collect metrics when initialized
     */
    public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, Database results) throws Exception
    {
        // Lazy initialization: the first call, and each later call until a lookup succeeds,
        // performs the MBeanServer lookup.
        if (!initialized) {
            initialize(connector, context);
            if (!initialized)
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
        }
        if (server == null)
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        {
            Iterator metricsIter = measurements.iterator();

            if (metricsIter == null)
                throw new NullPointerException("No Metrics defined");

            //get metric information

            while (metricsIter.hasNext()) {
                // Every list element must be a Measurement; any other type fails the cast, and the
                // outer fetch reports that as a CollectorException.
                Measurement curMeasurment = (Measurement) metricsIter.next();
                Metric metric = curMeasurment.getMetric();

                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                Set mbeans = null;
                // MBeanType is compared with each MBean's j2eeType key, and attribute names the
                // JMX attribute read from every matching MBean.
                Properties props = metric.getMetricDescriptor().getProperties();
                String beanType = props.getString("MBeanType");
                String attribute = props.getString("attribute");

                trace.log(TraceLevel.VERBOSE, "measurement", new Object[] {"metricName", metricName, "MBeanType", beanType, "attribute", attribute});

                try {
                    // A failed query is only logged, which leaves mbeans null, so this measurement
                    // is skipped by the continue below and the remaining ones still run. When
                    // nothing matches, getMBeans returns an empty set rather than null, so no rows
                    // are written.
                    mbeans = getMBeans(beanType);
                } catch (Exception e) {
                    trace.log(TraceLevel.ERROR, "unexpected" + e.getMessage());
                }
                //not found

                if (mbeans == null) {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] {"MBean", beanType, "Metric", metricName});
                    continue;
                }

                //mbean  found

                trace.log(TraceLevel.INFO, "MBean(s) found", new Object[] {"count", new Integer(mbeans.size())});
                
                for (Iterator mbeanIter = mbeans.iterator(); mbeanIter != null && mbeanIter.hasNext();) {
                    ObjectName objectName  = (ObjectName)mbeanIter.next();
                    // Instance names come from the "name" key property; a quoted value such as
                    // "\"pool1\"" is reduced to pool1 before it is used as a key.
                    String instance = objectName.getKeyProperty("name");
                    if (instance.indexOf("\"") != -1) {
                        instance = stripQuotes(instance);
                    }
                    // Exceptions from getAttribute are not caught in this loop, so one unreadable
                    // MBean ends the whole fetch for all remaining measurements.
                    Object attributeValue = server.getAttribute(objectName, attribute);
                    trace.log(TraceLevel.VERBOSE, "name_value", new Object[] {"instance", instance,
                                                                              "attributeValue", attributeValue});
                    // Rows are keyed by {instance, beanType}, and the value goes into column 1.
                    // Two MBeans with the same name key therefore add rows with the same key.
                    Table table = results.getCurrentTable(metricName);

                    Object[] key = new Object[] {instance, beanType};
                    Row row = table.add(key);
                    row.setObject(1, attributeValue);
                }

            }

        }
    }

    /*
     * logs the destroy call
     */
    public void destroy()
    {
        // Only logs; server and initialized are left as they are.
        trace.log(TraceLevel.INFO, this, "enter", new Object[] {"destroy()"});
    }

    
    /*
     * mbean search in matching beans
     */
    private Set getMBeans(String type)
    {
        Set beans = new HashSet();
        // queryNames(null, null) returns every registered name, and the filter is applied here as
        // an exact, case-sensitive match on j2eeType. The result is empty, never null, when
        // nothing matches.
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName)iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            if (keyProp != null)
                if (type.equals(keyProp))
                    beans.add(name);
        }
        return beans;
    }
    
    /*
     * all mbean set
     */
    private Set getAllMBeans()
    {
        // Same scan as getMBeans without the type test; only names that have no j2eeType key are
        // dropped.
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName)iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            if (keyProp != null)
                beans.add(name);
        }
        return beans;
    }


    /*
     * mbean server
     */
    private MBeanServer getMBeanServer(ConnectorContext context)
    {
        // findMBeanServer(null) lists every server registered in this JVM, and only the first is
        // used. When the list is empty the field is left unchanged and its current value is
        // returned.
        List servers = MBeanServerFactory.findMBeanServer(null);
        if (servers != null && !servers.isEmpty()) {
            server = (MBeanServer)servers.get(0);
            if (server != null)
                trace.log(TraceLevel.INFO, this, "MBeanServer Found");
            else
                trace.log(TraceLevel.INFO, this, "MBeanServer NOT Found");
        }

        return server;
    }

    /*
     * remove quote from string
     */
    private String stripQuotes(String s)
    {
        // Keeps the text between the first and last double quote: for "\"x\"", indexOf gives 0 and
        // lastIndexOf gives 2, so substring(1, 2) yields x.
        if (s != null)
            s = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
        return s;
    }

    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {"evaluate"});
        try {
            // Any other string does nothing. Throwables are logged rather than propagated, so the
            // listener may already have received part of the data when an error occurs.
            if (evalString != null && "queryMBeanServer(1)".equals(evalString)) {
                queryMBeanServer(listener);
            }
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
        }
    }

    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws InstanceNotFoundException, IntrospectionException, 
    AttributeNotFoundException, ReflectionException, MBeanException
    {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {"queryMBeanServer"});
        Set allMBeans = getAllMBeans();
        // Maps each aggregation-key value to the first MBean seen with it, so every j2eeType is
        // described once. Because the names come from a HashSet, which instance comes first is not
        // fixed.
        HashMap types = new HashMap();
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        // The collector descriptor is loaded from file configuration on each call, and its metric
        // descriptors decide which generated attributes are marked configured.
        final MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("ORACLE", "9.0.4"));
        if (allMBeans != null) {
            for (Iterator iter = allMBeans.iterator(); iter.hasNext();) {
                ObjectName mbean = (ObjectName)iter.next();
                String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
                trace.log(TraceLevel.DEBUG, "metric.currentKey", new Object[] {currentKey});
                if (types.get(currentKey) == null) {
                    types.put(currentKey, mbean);
                    List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);
                    if (descriptors != null)
                        for (Iterator iter2 = descriptors.iterator(); iter2 != null && iter2.hasNext();) {
                            final BeanDescriptor bd = (BeanDescriptor)iter2.next();
                            // A BeanDescriptor stays empty when none of its statistic's getters
                            // pass the type test, and such empty descriptors are not sent.
                            if (bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0)
                                listener.receiveMBeanData(bd);
                        }
                }
            }

        }
    }

    private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, 
    IntrospectionException, ReflectionException, AttributeNotFoundException, MBeanException
    {
        List descriptors = new ArrayList();
        BeanDescriptor beanDescriptor = null;
        MBeanInfo info = server.getMBeanInfo(mbean);
        // Only the first schema descriptor's name is used, and it is stamped onto every
        // BeanDescriptor built below.
        MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);
        MBeanAttributeInfo attribs[] = info.getAttributes();
        for (int i = 0; i < attribs.length; i++)
            if (RulesEngine.isValidType(attribs[i].getType()) && attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")) {
                Stats statistic = (Stats)server.getAttribute(mbean, attribs[i].getName());
                if (statistic != null) {
                    trace.log(TraceLevel.DIAGNOSTIC, "attribute.found", new Object[] {attribs[i].getName()});
                    Statistic stats[] = statistic.getStatistics();
                    // Each Statistic becomes its own BeanDescriptor named by the aggregation-key
                    // value, so a Stats holding three statistics yields three descriptors with the
                    // same bean name.
                    for (int j = 0; j < stats.length; j++) {
                        beanDescriptor = new BeanDescriptor();
                        beanDescriptor.setBeanName(currentKey);
                        beanDescriptor.setSchemaName(schema.getSchemaName());
                        RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
                        descriptors.add(beanDescriptor);
                    }

                } else {
                    trace.log(TraceLevel.DIAGNOSTIC, "attribute.not.found", new Object[] {attribs[i].getName()});
                }
            }

        return descriptors;
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
     * initCause returns a Throwable, so the error is passed through rethrow to leave the method.
     */
    static Class classForName(String className)
    {
        try {
            try {
                return Class.forName(className);
            }
            // Transform the exception
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, including a checked one, is thrown
     * without being declared. The RuntimeException return type only lets callers write "throw
     * rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;    
    }


    /**
     * Static rules that turn Statistic getters into attribute descriptors named
     * "<statName>_<getter suffix>" and link them to configured metrics and JMX lookup properties.
     */
    public static class RulesEngine
    {

        public static String getAggregationKey()
        {
            return aggregationKey;
        }

        /**
         * Exact string comparison. Class.toString gives "int" or "long" for primitives but
         * prefixes reference types with "class " or "interface ", so in processStat only
         * primitive-returning getters pass, while MBeanAttributeInfo.getType values such as the
         * plain Stats name also pass.
         */
        public static boolean isValidType(String type)
        {
            for (int i = 0; i < validTypes.length; i++)
                if (type.equals(validTypes[i])) {
                    trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[] {"type", type});
                    return true;
                }

            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] {"type", type});
            return false;
        }

        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor, Statistic stat, MetricsCollectorDescriptor metrics)
        {
            trace.log(TraceLevel.DEBUG, "processStat.name", new Object[] {stat.getName()});
            HashMap descriptors = new HashMap();
            // getMethods includes inherited public methods. For example, a statistic named
            // ReadCount with a getStartTime method returning long yields the attribute
            // ReadCount_StartTime. Getters that return objects, such as getName or getClass, fail
            // the type test.
            Method methods[] = stat.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                trace.log(TraceLevel.DEBUG, "method.name", new Object[] {methods[i].getName(), methods[i].getReturnType().toString()});
                if (isValidType(methods[i].getReturnType().toString()) && methods[i].getName().toString().startsWith("get")) {
                    trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[] {methods[i].getName()});
                    BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                    bad.setAttributeName((new StringBuffer()).append(stat.getName()).append("_").append(methods[i].getName().substring(3, methods[i].getName().length())).toString());
                    bad.setDescription(stat.getDescription());
                    bad.setAttributeType(methods[i].getReturnType().toString());
                    setConfigured(bad, metrics);
                    setProperties(mbean, bad);
                    // Keyed by attribute name, so a duplicate name keeps only the last descriptor;
                    // HashMap iteration leaves the order of added attributes unspecified.
                    descriptors.put(bad.getAttributeName(), bad);
                }
            }

            Iterator iter = descriptors.values().iterator();
            // Ends only through the return when the iterator is exhausted.
            while (iter != null) 
                if (iter.hasNext())
                    beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor)iter.next());
                else
                    return;
        }

        /**
         * An attribute counts as configured when a metric descriptor's MBeanType property equals
         * the parent bean name and the text after the metric name's last separator equals the
         * attribute name. The text before that separator becomes the parent's group name.
         */
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
        {
            trace.log(TraceLevel.DEBUG, "enter", new Object[] {"setConfigured", bad.getAttributeName()});
            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;
            if (metricDescriptors != null) {
                for (Iterator iter = metricDescriptors.iterator(); iter != null && iter.hasNext();) {
                    MetricDescriptor metric = (MetricDescriptor)iter.next();
                    String name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());
                    BeanDescriptor parent = bad.getParent();
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"candidate.group", group, "candidate.name", name, "parent.group", parent.getGroupName(), "parent.name", parent.getBeanName()});
                    String beanName = metric.getProperties().getString("MBeanType");
                    if (beanName != null && beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name)) {
                        bad.setConfigured(true);
                        parent.setGroupName(group);
                        trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"className", metric.getClassName(), "unitType", metric.getUnitType()});
                        bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                        bad.setUnitType(metric.getUnitType());
                        attributeFound = true;
                        break;
                    }
                }
                
                // For an unmatched attribute, the group defaults to the bean name only if no
                // earlier attribute has already set it, and the attribute is typed J2EE_STAT with
                // an empty unit.
                if(!attributeFound)
                {
                    trace.log(TraceLevel.DEBUG, "metric.not.configured", new Object[] {"BeanName", bad.getParent ().getBeanName(), "AttributeName", bad.getAttributeName()});
                    bad.setConfigured(false);
                    final BeanDescriptor parent = bad.getParent();
                    if(parent.getGroupName() == null)
                        parent.setGroupName(parent.getBeanName());
                    bad.setMetricClassType(MetricClassType.J2EE_STAT);
                    bad.setUnitType("");                    
                }
            } else {
                // With no metric descriptors, the configured flag, metric class type and unit are
                // left at whatever BeanAttributeDescriptor holds by default.
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad)
        {
            HashMap props = new HashMap();
            String mbeanType = mbean.getKeyProperty(getAggregationKey());
            props.put("MBeanType", mbeanType);
            // J2EE_STAT names are split at the first underscore: ReadCount_Count gives stat-name
            // ReadCount and method-name getCount, with the attribute property set to "Stats".
            // Other class types use the whole name as the JMX attribute.
            if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT)) {
                props.put("attribute", "Stats");
                String statName = bad.getAttributeName().substring(0, bad.getAttributeName().indexOf("_"));
                String methodName = bad.getAttributeName().substring(bad.getAttributeName().indexOf("_") + 1, bad.getAttributeName().length());
                props.put("stat-name", statName);
                props.put("method-name", (new StringBuffer()).append("get").append(methodName).toString());
            } else {
                props.put("attribute", bad.getAttributeName());
            }
            bad.setProperties(props);
        }

        public static String parseMetricName(String metricName)
        {
            // The part after the last char 46; when there is none, lastIndexOf gives -1, start
            // becomes 0, and the whole name is returned.
            int start = metricName.lastIndexOf(46) + 1;
            return metricName.substring(start, metricName.length());
        }

        public static String parseGroupName(String metricName)
        {
            // The part before the last char 46; a name without one gives end -1, and substring
            // then throws StringIndexOutOfBoundsException.
            int end = metricName.lastIndexOf(46);
            return metricName.substring(0, end);
        }

        /**
         * Compared with Class.toString or MBeanAttributeInfo.getType strings, so primitives appear
         * as bare keywords and Stats as its fully qualified interface name.
         */
        private static final String validTypes[] = {
            "int", "long", "short", "float", "double", "byte", "javax.management.j2ee.statistics.Stats"
        };
        /**
         * The ObjectName key used to group MBeans in queryMBeanServer and to fill the MBeanType
         * property in setProperties.
         */
        private static final String aggregationKey = "j2eeType";


    }



}
