/*
 * Reads numeric MBean attribute values from a WebLogic MBean server into the engine's result
 * tables, and describes the available MBean types to a metrics explorer. initialize turns the
 * passwordRequired, username and password parameters into a connection from WLS90MBeanHelper and
 * then sets the initialized flag. fetch calls initialize on first use, then for each measurement
 * finds the MBeans named by its MBeanType property, reads the attribute named after the last dot
 * of the metric name, and adds one row per MBean instance. evaluate's query walks every MBean,
 * keeps the first MBean seen for each type value, and builds a BeanDescriptor through RulesEngine.
 * That path reads MBeanInfo through the connection, so it depends on initialize having run first.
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

/**
 * WLS12cConnector connects to a JMX MBeanServer via javax.management.MBeanServerConnection;
 * the ConnectorContext contains parameters which include the credentials.
 * Once connected to the MBean server, it uses javax.management.ObjectName
 * to query the MBean server for specific metrics.
 */
public class WLS12cConnector extends AbstractConnector {

    /**
     * Static logger, shared by the instance methods and by the static RulesEngine helpers.
     */
    private static final Trace trace = Trace.getInstance(WLS12cConnector.class);
    /**
     * Becomes true only at the end of initialize, after a non-null connection was obtained, so
     * fetch keeps retrying initialize until a connection succeeds.
     */
    boolean initialized = false;

    /**
     * the mbeanServerConnection object is initialized by calling the initialize
     * method.
     */
    private MBeanServerConnection mbeanServerConnection;

    /**
     * constructor
     */
    public WLS12cConnector() {
    }

    /**
     * method establishes an MBeanServerConnection ready to query an MBeanServer
     *
     * @param connector - the metrics engine component containing this connector
     * @param context - the context pertaining to the current MBeanServer
     * @exception - an exception if initialization fails
     */
    public void initialize(Connector connector, ConnectorContext context) throws Exception {
        // Connection settings come from the context's parameters; each value is fetched once per
        // initialize call.
        Parameters params = context.getParameters();

        // Get passwordRequired flag
        String authenticateString = params.getString("passwordRequired");
        // A missing passwordRequired parameter leaves this false, so the connection is requested
        // without credentials being checked.
        boolean authenticateFlag  = false;
        if (authenticateString != null) {
            try {
                // parseBoolean returns true only for "true" in any letter case; any other text,
                // such as "yes" or "1", yields false.
                authenticateFlag = Boolean.parseBoolean(authenticateString);
            } catch (Throwable ignored) {
                authenticateFlag = false;
                trace.log(TraceLevel.INFO, "Authenticate flag is invalid, App Server Metrics will not use authentication.");
            }

        }

        // The username is trimmed, so " admin " becomes "admin"; a missing value stays null.
        String user = params.getString("username");
        if (user != null) {
            user = user.trim();
        }

        // The password is trimmed the same way, so leading or trailing spaces in the configured
        // value are not sent.
        String password = params.getString("password");
        if (password != null) {
            password = password.trim();
        }

        // Credentials are required only when authentication is on; otherwise null user or password
        // values are passed to the helper as they are.
        if (authenticateFlag) {
            if (user == null) {
                throw new Exception("ASM Authentication Error: username parameter is null");
            }

            if (password == null) {
                throw new Exception("ASM Authentication Error: password parameter is null");
            }
        }

        // The helper receives the flag together with both values and decides how they are used to
        // build the connection.
        mbeanServerConnection = WLS90MBeanHelper.getMBeanServerConnection(user, password, authenticateFlag);

        // A null connection counts as a failed initialization: the flag stays false and the
        // exception reaches the caller of fetch.
        if (mbeanServerConnection == null) {
            throw new NullPointerException("MBeanServerConnection lookup failed");
        }

        initialized = true;
    }

    /**
     * method called by the engine to request metrics data
     *
     * @param connector - the metrics engine component containing this connector
     * @param context - the context pertaining to the current MBeanServer
     * @param parameters - map of parameters used to retrieve this metric
     * @param measurements - List of Measurement objects
     * @param results - resulting table of metric values
     */
    public void fetch(Connector connector, ConnectorContext context,
            Parameters parameters, List measurements, Database results) throws Exception {
        // Lazy connection: the first fetch, and each fetch after a failed attempt, calls
        // initialize, and any exception from it propagates to the caller.
        if (!initialized) {
            initialize(connector, context);

            if (!initialized) {
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
            }
        }
        // Reaching the else branch means the flag is set but no connection is held.
        if (mbeanServerConnection != null) {
            trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");

            /**
             * The measurements param is a list of metrics to collect. We
             * iterate through the list of all of the metrics to get data
             * for all of the mbeans
             */
            Iterator metricsIter = measurements.iterator();
            if (metricsIter == null) {
                throw new NullPointerException("No Metrics defined");
            }
            //holds the ObjectNames of the mbeans, keyed by MBean type
            HashMap mbeansByType = new HashMap();

            // Each measurement is handled on its own; the per-type MBean cache above lives only
            // for this fetch call, so lookups are repeated on the next call.
            while (metricsIter.hasNext()) {
                Measurement curMeasurment = (Measurement) metricsIter.next();
                //this is the current attribute name, e.g. ProcessCpuTime
                Metric metric = curMeasurment.getMetric();
                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

                /**
                 * this segment gets the set of mbeans based on the MBean type
                 * of the current metric
                 */
                Set mbeans = null;
                // The metric's configured MBeanType property selects which MBeans supply its
                // values.
                Properties props = metric.getMetricDescriptor().getProperties();
                String beanType = props.getString("MBeanType");
                trace.log(TraceLevel.VERBOSE, "measurement", new Object[]{"metricName", metricName, "MBeanType", beanType});


                // Values stored in this cache must be HashSets, because every lookup casts to
                // HashSet.
                mbeans = (HashSet)mbeansByType.get(beanType);
                if (mbeans == null) {
                    // Looks up the MBeans by "Type" first, then by "type", and stops at the first
                    // non-null result. A null result is stored as well, but get returns null for
                    // it, so a type with no MBeans is looked up again for each of its
                    // measurements.
                    String[] keys = RulesEngine.getAggregationKeys();
                    for (int k=0; k<keys.length; k++) {
                        mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);
                        mbeansByType.put(beanType, mbeans);
                        if (mbeans != null) break;
                    }
                }


                // Measurements whose type resolves to no MBeans add no rows, and the loop
                // continues with the next measurement.
                if (mbeans == null) {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[]{"MBean", beanType, "Metric", metricName});

                    //continue loop, to prevent NPE below.
                    continue;
                }

                //there may be multiple instances of the same mbean, e.g. javax.jms:Destination=SampleQueue, type=JMSDestinationRuntime
                Iterator mbeanIter = mbeans.iterator();
                // Each ObjectName in the set yields at most one row for this metric.
                while (mbeanIter != null && mbeanIter.hasNext()) {
                    ObjectName mbean = (ObjectName) mbeanIter.next();
                    //this is the value of the attribute i.e. the lValue of ProcessCpuTime
                    Object attributeValue = null;

                    // The instance name comes from the "Name" key property, falling back to
                    // "name"; an MBean with neither is skipped and adds no row.
                    String instance = mbean.getKeyProperty("Name");
                    if (instance == null) {
                        instance = mbean.getKeyProperty("name");
                        if (instance == null) {
                            trace.log(TraceLevel.DEBUG, "name is null, skipping this metric -> " + mbean);
                            continue;
                        }
                    }

                    // For domains starting with "Coherence" or "coherence", the tier key is
                    // appended. For example, instance "Cache1" with tier=back becomes
                    // "Cache1_back", so the same name in different tiers gets separate rows.
                    String domain = mbean.getDomain();
                    if (domain.startsWith("Coherence") || domain.startsWith("coherence") ) {
                        String tier = null;

                        tier = mbean.getKeyProperty("tier");
                        if (tier != null) {
                            instance = instance.concat("_").concat(tier);
                        }
                        trace.log(TraceLevel.DEBUG, "Coherence metric. Its instance name is: " + instance);
                    }


                    // Only the part after the last dot of the metric name is used as the attribute
                    // name; for example, "Group.Attr" reads attribute "Attr".
                    attributeValue = WLS90MBeanHelper.getAttribute(
                            mbean, RulesEngine.parseMetricName(metricName));


                    // A null attribute value adds no row for this instance.
                    if (attributeValue == null) {
                        trace.log(TraceLevel.DEBUG, "attribute is null, skipping this metric", new Object[]{"instance", instance, "metricName", metricName, "attributeValue", attributeValue});
                        continue;
                    }

                    /**
                     * adds a columnar data into the database for the current
                     * instance of an mbean
                     */
                    Table table = results.getCurrentTable(metricName);
                    // Rows are keyed by instance name plus MBean type in the table for this metric
                    // name, and the value is written to column 1.
                    Object[] key = {instance, beanType};
                    Row row = table.add(key);
                    row.setObject(1, attributeValue);
                    trace.log(TraceLevel.DEBUG, " Added the following mbean -> " + mbean + " instance=" + instance);

                    trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{"instance", instance, "metricName", metricName, "attributeValue", attributeValue});
                }
            }
        } else {
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        }
    }

    /**
     * method to clean up connector state Initiated by engine.
     */
    public void destroy() {
        /* nothing to do */
    }


    /******************************************
     * ObjectName handling methods
     ******************************************/

    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
        // Only the exact string "queryMBeanServer(1)" triggers work; null or any other string does
        // nothing. Any Throwable from the query is logged at ERROR and not rethrown, so the
        // listener may already have received some descriptors before a failure.
        trace.log(TraceLevel.DEBUG,"method.enter", new Object[] {"evaluate"});
        try {
            if (evalString == null) {
                ; // do nothing
            }
            else if ("queryMBeanServer(1)".equals(evalString)) {
                queryMBeanServer(listener);
            }
        }
        catch (Throwable unexpected) {
            trace.log(TraceLevel.ERROR,"evaluate.unexpected", unexpected);
        }
    }

    /**
     * Sends a bean descriptor to the listener for each MBean type found on the MBean server.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
        trace.log(TraceLevel.DEBUG,"method.enter", new Object[] {"queryMBeanServer"});

        // A null result from the helper means nothing is sent to the listener.
        Set allMBeans = WLS90MBeanHelper.getAllMBeans();

        // Maps each type value to the first MBean seen with it, so each type is described from one
        // instance only.
        HashMap types = new HashMap();

        // The collector descriptor for WEBLOGIC/12C supplies the schema and the metric definitions
        // used to mark attributes as configured.
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC", "12C"));

        if (allMBeans != null){

            Iterator iter = allMBeans.iterator();

            while(iter.hasNext()) {
                //this is the current mbean name, e.g. javax.jms:Destination=SampleQueue, type=JMSDestinationRuntime
                ObjectName mbean = (ObjectName)iter.next();
                // Both keys are checked for every MBean. Because the map is keyed by value alone,
                // an MBean with different "Type" and "type" values yields two descriptors, while a
                // value already seen under either key is skipped.
                String[] keys = RulesEngine.getAggregationKeys();
                for (int k=0; k<keys.length; k++) {
                    String currentKey = null;
                    currentKey = mbean.getKeyProperty(keys[k]);
                    if (currentKey != null) {
                        trace.log(TraceLevel.VERBOSE,"queryMBeanServer.current.mbean AggregationKey:" + keys[k]);
                        // The type is recorded before its descriptor is built, so if that MBean
                        // has no numeric attributes, another MBean of the same type is not tried.
                        if (types.get(currentKey) == null) {
                            types.put(currentKey, mbean);
                            BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);
                            // Only descriptors holding at least one numeric attribute reach the
                            // listener.
                            if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
                                listener.receiveMBeanData(bd);
                                trace.log(TraceLevel.DEBUG,"[queryMBeanServer] @@@@ Sent to listener: 'currentKey' = " + currentKey + ", for key: " + keys[k] + ", mbean: " + mbean + ", bd: " + bd);
                            }

                        }
                    }
                    else {
                        // The diagnostic is limited to domains starting with an upper-case
                        // "Coherence"; the check in fetch also accepts lower case.
                        if (mbean.getDomain().startsWith("Coherence")) {
                            trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer] @@@@ GOT null in 'currentKey' = " + currentKey + " for key: " + keys[k] + " mbean: " + mbean);
                        }
                    }
                }
            }
        }
    }

    private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws
            InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        trace.log(TraceLevel.DEBUG,"method.enter", new Object[] {"generateBeanDescriptor"});

        // The first schema descriptor names the schema for every bean. An empty schema list throws
        // IndexOutOfBoundsException, and any other descriptor type fails the cast.
        MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);
        BeanDescriptor bd = new BeanDescriptor();
        // The bean name is the type key value, which setConfigured later compares with each
        // metric's MBeanType property.
        bd.setBeanName(currentKey);
        bd.setSchemaName(schema.getSchemaName());

        generateBeanAttributeDescriptors(mbean, bd, metrics);

        return bd;
    }

    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics) throws
            InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        trace.log(TraceLevel.DEBUG,"method.enter", new Object[] {"generateBeanAttributeDescriptors"});
        // Uses the connection set by initialize; introspection and I/O exceptions propagate up to
        // evaluate, which logs them.
        MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
        MBeanAttributeInfo[] attribs = info.getAttributes();
        List list = new ArrayList();
        for (int i = 0; i < attribs.length; i++) {
            // Attributes whose declared type is not one of the numeric names are left out of the
            // descriptor.
            if (RulesEngine.isValidType(attribs[i].getType())) {
                BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
                list.add(bad);
            }
        }
        beanDescriptor.setAttributeDescriptors(list);
    }

    /**
     * Contains several methods used for parsing MBeans.
     *
     */
    public static class RulesEngine {

        /**
         * Returns the ObjectName key properties ('Type' and 'type') used to
         * group MBeans by their type.
         */
        static public String[] getAggregationKeys() {
            // Returns the shared array itself rather than a copy, so a caller that changed it
            // would change the keys for every later lookup.
            return aggregationKeys;
        }

        /**
         * An exact string match against the twelve primitive and wrapper numeric type names; for
         * example, "boolean" or "java.lang.String" is rejected and logged at DEBUG. A null
         * candidate throws NullPointerException.
         */
        static public boolean isValidType(String candidate) {
            for (int i = 0; i < validTypes.length; i++) {
                if (candidate.equals(validTypes[i])) {
                    return true;
                }
            }

            trace.log(TraceLevel.DEBUG,"invalid.attribute",
                    new Object[] {"type", candidate});
            return false;
        }

        /**
         * The attribute name must be set before setConfigured, because matching compares it with
         * each metric's attribute part; setProperties does not depend on the other steps.
         */
        static public void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {
            beanAttributeDescriptor.setAttributeName(attribute.getName());
            beanAttributeDescriptor.setDescription(attribute.getDescription());
            beanAttributeDescriptor.setAttributeType(attribute.getType());
            setProperties(mbean, beanAttributeDescriptor);
            setConfigured(beanAttributeDescriptor, metrics);
        }

        /**
         * Check to see if this data attribute matches a metric defined in the
         * configuration. If so, set configured flag.
         */
        static private void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG,"enter", new Object[]{"setConfigured"});
            List metricDescriptors = metrics.getMetricDescriptors();

            // A configured metric matches when its MBeanType equals the parent bean's name and the
            // part of its name after the last dot equals the attribute name; the first match wins.
            // For example, metric "Runtime.HeapSize" with MBeanType "JVMRuntime" matches attribute
            // HeapSize of bean JVMRuntime and sets the group to "Runtime".
            boolean attributeFound = false;
            if (metricDescriptors != null) {
                Iterator iter = metricDescriptors.iterator();

                BeanDescriptor parent = bad.getParent();

                String beanName = null;
                MetricDescriptor metric = null;
                String name = null;

                while (iter != null && (iter != null && iter.hasNext())) {
                    metric = (MetricDescriptor) iter.next();
                    // A metric name without a dot makes parseGroupName call substring(0, -1),
                    // which throws StringIndexOutOfBoundsException.
                    name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC,"metric", new Object[]{"group", group, "name", name});

                    beanName = metric.getProperties().getString("MBeanType");
                    if (beanName != null && beanName.equals(parent.getBeanName()) &&
                        bad.getAttributeName().equals(name)) {

                        bad.setConfigured(true);
                        // Each match overwrites the parent's group, so the last matched attribute
                        // of a bean decides the group name.
                        parent.setGroupName(group);
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});
                        bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                        bad.setUnitType(metric.getUnitType());
                        attributeFound = true;
                        break;
                    }
                }

                // Unmatched attributes become unconfigured PASS_THRU values with an empty unit,
                // and the bean's own name becomes the group only when no group was set earlier.
                if (!attributeFound) {
                    bad.setConfigured(false);
                    if (parent.getGroupName() == null) {
                        parent.setGroupName(bad.getParent().getBeanName());
                    }
                    bad.setMetricClassType(MetricClassType.PASS_THRU);
                    bad.setUnitType("");
                }
            }
            else {
                // With no metric list, the descriptor's configured flag, class type and unit are
                // left as they were constructed.
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        /**
         * Stores at most one entry, MBeanType. Because the keys are checked in order, a "type"
         * value overwrites a "Type" value when an ObjectName has both.
         */
        static private void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();

            String[] keys = getAggregationKeys();
            for (int k=0; k<keys.length; k++) {
                String mbeanName = mbean.getKeyProperty(keys[k]);
                if (mbeanName != null) {
                    props.put("MBeanType", mbeanName);
                }
            }

            bad.setProperties(props);
        }

        /**
         * Returns the text after the last dot: "a.b.c" gives start 4 and "c"; a name without a dot
         * gives start 0 and the whole string.
         */
        static public String parseMetricName(String metricName) {
            int start = metricName.lastIndexOf('.') + 1;
            return metricName.substring(start, metricName.length());
        }

        /**
         * Returns the text before the last dot: "a.b.c" gives "a.b".
         */
        static public String parseGroupName(String metricName) {
            int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }

        /**
         * Primitive names come from MBeanAttributeInfo for primitive attributes, and wrapper class
         * names come from boxed ones; both forms are accepted.
         */
        static private final String[] validTypes = {
            "int", "long", "short", "float", "double", "byte",
            "java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Float", "java.lang.Double", "java.lang.Byte"
        };

        /**
         * The order matters: fetch's lookup and the attribute properties both depend on "Type"
         * being tried before "type".
         */
        static private final String[] aggregationKeys = {"Type", "type"};
    }

   /**
     * Entry point for the metrics server.  Calls the
     * {@link #fetch(Connector, ConnectorContext, Parameters, List, Database)}
     * method with this connector's context.
     * @param measurements the measurements to fetch
     * @param database place to store the MeasurmentInstance values fetched.
     * @throws CollectorException
     */
    public void fetch(List measurements, Database database) throws CollectorException {
        // Uses the context held by AbstractConnector as both the context and the source of
        // parameters. Every Throwable, including errors from lazy initialization, is wrapped in a
        // CollectorException.
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
        try {
            this.fetch(this,getConnectorContext(), getConnectorContext().getParameters(),measurements, database);
        } catch (Throwable unexpected) {
            throw new CollectorException("fetch", unexpected);
        }
    }
}
