/*
 * Reads numeric attribute values from MBeans over a JMX connection and writes them as rows into
 * per-metric tables, and describes the MBean server's contents to a listener on request. The
 * connection is opened on the first fetch, using the username, password and passwordRequired
 * parameters. For each measurement, the "MBeanType" property of its metric descriptor selects a
 * set of MBeans, found by the "Type" or else the "type" key. The attribute named by the last
 * dot-segment of the metric name is then read from each of those beans. The evaluate path walks
 * every MBean and sends the listener one BeanDescriptor per distinct type value, marking
 * attributes that match a configured metric. The nested RulesEngine supplies the key names, the
 * supported attribute types and the metric-name parsing that both paths share.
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
 * Keeps the JMX connection between calls; the initialized flag tells fetch whether it still has to
 * connect first.
 */
public class WLS91Connector extends AbstractConnector {
    private static final Trace trace = Trace.getInstance(WLS91Connector.class);
    /**
     * Becomes true only at the end of initialize, after a non-null connection was obtained. While
     * it is false, every fetch calls initialize again.
     */
    boolean initialized = false;

    @SuppressWarnings("unused")
    private Object txManager;

    /**
     * Set by initialize and used by generateBeanAttributeDescriptors for getMBeanInfo, so the
     * evaluate path needs a successful fetch beforehand. Attribute reads during fetch go through
     * WLS90MBeanHelper instead.
     */
    private MBeanServerConnection mbeanServerConnection;

    private String serverName;
    
    private String serverPort;

    private String runtimeMBeanName;

    private String localRuntimeMBeanName;

    public void initialize(final Connector connector, final ConnectorContext context) throws Exception {
        Parameters params = context.getParameters();
        String authenticateString = params.getString("passwordRequired");
        boolean authenticateFlag = false;

        if (authenticateString != null) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so values
                // such as "yes" or "1" leave authentication off.
                authenticateFlag = Boolean.parseBoolean(authenticateString);
            } catch (Throwable ignored) {
                authenticateFlag = false;
                trace.log(TraceLevel.INFO, "Authenticate flag is invalid, App Server Metrics will not use authentication.");
            }
        }

        String user = params.getString("username");
        // Username and password are trimmed but stay null when absent.
        if (user != null) {
            user = user.trim();
        }

        String password = params.getString("password");
        if (password != null) {
            password = password.trim();
        }
        // Credentials are required only when authentication is on; an empty string after trimming
        // still passes these null checks.
        if (authenticateFlag) {
            if (user == null) {
                throw new Exception("ASM Authentication Error: username parameter is null");
            }
            if (password == null) {
                throw new Exception("ASM Authentication Error: password parameter is null");
            }
        }
        this.mbeanServerConnection = WLS90MBeanHelper.getMBeanServerConnection(user, password, authenticateFlag);

        // Throwing here leaves initialized false, so the next fetch retries the connection.
        if (this.mbeanServerConnection == null) {
            throw new NullPointerException("MBeanServerConnection lookup failed");
        }

        this.initialized = true;
    }

    
    /**
     * Any Throwable from the inner fetch, including a failed lazy initialize, is wrapped in a
     * CollectorException. Rows added before the failure stay in the database.
     */
    public void fetch(List measurements, Database database) throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
        try {
            fetch(this, this.getConnectorContext(), this.getConnectorContext().getParameters(), measurements, database);
        } catch (Throwable unexpected) {
            throw new CollectorException("fetch", unexpected);
        }
    }

    /**
     * Fills the database with one row per matching MBean instance for each measurement.
     * Measurements whose beans or attribute values cannot be found are skipped with a log entry
     * rather than failing the whole fetch.
     */
    public void fetch(Connector connector, ConnectorContext context, Parameters parameters, List measurements, Database results) throws Exception {
        // Lazy connect: an exception thrown by initialize propagates to the caller, and
        // initialized stays false.
        if (!this.initialized) {
            initialize(connector, context);
            if (!this.initialized) {
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
            } 
        }
        if (this.mbeanServerConnection != null) {
            trace.log(TraceLevel.VERBOSE, "MBeanServerConnection is valid");
            Iterator metricsIter = measurements.iterator();
            if (metricsIter == null) {
                throw new NullPointerException("No Metrics defined");
            }
            // try to reduce the number of MBean searches
            HashMap mbeansByType = new HashMap();
            while (metricsIter.hasNext()) {
                Measurement curMeasurment = (Measurement)metricsIter.next();
                Metric metric = curMeasurment.getMetric();
                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                
                Set mbeans = null;
                // retrieve properties from metrics descriptor
                Properties props = metric.getMetricDescriptor().getProperties();
                // The bean type selects the MBeans and also becomes the second key column of every
                // row written for this measurement.
                String beanType = props.getString("MBeanType");
                trace.log(TraceLevel.VERBOSE, "measurement", new Object[] {"metricName", metricName, "MBeanType", beanType});
                mbeans = (HashSet)mbeansByType.get(beanType);
                if (mbeans == null) {
                    // Keys are tried in array order, and the loop stops at the first non-null set.
                    // For example, if "Type" yields null and "type" yields a set, the cache ends
                    // up holding the "type" set.
                    String keys[] = RulesEngine.getAggregationKeys();
                    for (int k = 0; k < keys.length; k++) {
                        mbeans = WLS90MBeanHelper.getMBeans(beanType, keys[k]);
                        // cache result
                        mbeansByType.put(beanType, mbeans);
                        if (mbeans != null) {
                            break;
                        }
                    }
                }

                // Null here means neither key found any bean, so this measurement adds no rows.
                if (mbeans == null) {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] {"MBean", beanType, "Metric", metricName});
                    continue;
                }
                Iterator mbeanIter = mbeans.iterator();
                while (mbeanIter != null && mbeanIter.hasNext()) {

                    ObjectName mbean = (ObjectName)mbeanIter.next();
                    // find instance name
                    String instance = mbean.getKeyProperty("Name");
                    if (instance == null) {
                        instance = mbean.getKeyProperty("name");
                        if (instance == null) {
                            trace.log(TraceLevel.DEBUG, "name is null, skipping this metric -> " + mbean);
                            continue;
                        }
                    }
                    
                    // let's regroup Coherence metrics using tier
                    String domain = mbean.getDomain();
                    // Coherence beans are told apart by tier. For example, Name "Cache1" with tier
                    // "back" becomes instance "Cache1_back", so the same cache in different tiers
                    // gives separate rows.
                    if (domain.startsWith("Coherence") || domain.startsWith("coherence")) {
                        String tier = null;
                        tier = mbean.getKeyProperty("tier");
                        if (tier != null) {
                            instance = instance.concat("_").concat(tier);
                        }
                        trace.log(TraceLevel.DEBUG, "Coherence metric. Its instance name is: "+instance);
                    }
                    
                    // retrieve attribute value
                    Object attributeValue = WLS90MBeanHelper.getAttribute(mbean, RulesEngine.parseMetricName(metricName));
                    
                    // A null attribute value produces no row for this bean.
                    if (attributeValue == null) {
                        trace.log(TraceLevel.DEBUG, "attribute is null, skipping this metric", new Object[] {"instance", instance, "metricName", metricName, "attributeValue", attributeValue});
                        continue;
                    }
                    
                    // Each metric name has its own current table. A row is keyed by {instance,
                    // beanType}, and the value goes into column 1.
                    Table table = results.getCurrentTable(metricName);
                    Object key[] = new Object[] { instance, beanType};
                    Row row = table.add(key);
                    row.setObject(1, attributeValue);
                    trace.log(TraceLevel.DEBUG, " Added the following mbean -> " + mbean + " instance=" + instance);
                    trace.log(TraceLevel.VERBOSE, "name_value", new Object[] { "instance", instance, "metricName", metricName, "attributeValue", attributeValue });
                }
            }
        } else{
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        }
    }

    /**
     * Does nothing; the connection reference is kept.
     */
    public void destroy() {
    }

    /**
     * Acts only on the exact string "queryMBeanServer(1)"; null or any other string does nothing.
     * Errors are logged and not rethrown, so the listener may already have received some
     * descriptors.
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {
            "evaluate"
        });

        try {
            if (evalString != null) {
                if (RulesEngine.QUERY_MBEAN_SERVER_1.equals(evalString)) {
                    queryMBeanServer(listener);
                }
            }
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
        }
    }

    /*
     * Sends a BeanDescriptor to the listener for each new aggregation key
     * value found on the MBean server.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {
            "queryMBeanServer"
        });

        // The types map records each type value already handled, whichever key it came from. So
        // "Type=X" on one bean and "type=X" on a later one share a single entry.
        Set allMBeans = WLS90MBeanHelper.getAllMBeans();
        HashMap types = new HashMap();

        // ** get CollectorDescriptor for this connector ** 
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        // Loaded from the file-based configuration on every query; it supplies the schema name and
        // the metric descriptors used to mark attributes as configured.
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC", "9.1")); 
        
        if (allMBeans != null) {

            // ** for each MBean found on MBeanServer ** 
            Iterator iter = allMBeans.iterator();
            while (iter.hasNext()) { // MBean

                ObjectName mbean = (ObjectName)iter.next();
                String keys[] = RulesEngine.getAggregationKeys();
                // check every type key, without stopping at the first match
                for (int k = 0; k < keys.length; k++) {
                    String currentKey = null;
                    currentKey = mbean.getKeyProperty(keys[k]);
                    if (currentKey != null) {
                        trace.log(TraceLevel.VERBOSE, "queryMBeanServer.current.mbean AggregationKey:"+ keys[k] );
                        // if we already sent this key, skip it
                        if (types.get(currentKey) == null) {

                            // The value is recorded before its descriptor is built. A first bean
                            // with no supported attributes therefore still blocks every later bean
                            // of the same type value, even if those beans have usable attributes.
                            types.put(currentKey, mbean);
                            // use a utility class to generate well-formed BeanDescriptors
                            BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);

                            // dispatch BeanDescriptor to listener
                            if (bd != null && 
                                    bd.getAttributeDescriptors() != null &&
                                    bd.getAttributeDescriptors().size() > 0) {

                                // Only descriptors with at least one supported-type attribute
                                // reach the listener.
                                listener.receiveMBeanData(bd);
                                trace.log(TraceLevel.DEBUG, "[queryMBeanServer] @@@@ Sent to listener: 'currentKey' = " + currentKey + ", for key: " +keys[k]+ ", mbean: " + mbean + ", bd: " + bd);
                            }
                        }
                    }
                    else if (mbean.getDomain().startsWith("Coherence")){
                        trace.log(TraceLevel.DIAGNOSTIC, "[queryMBeanServer] @@@@ GOT null in 'currentKey' = " + currentKey +" for key: "+ keys[k] + " mbean: " + mbean);
                    }
                }
            }
        }
    }

    /**
     * The bean name is the type value rather than the full ObjectName. The schema name comes from
     * the first schema descriptor, so an empty schema list makes get(0) throw, and evaluate
     * catches that.
     */
    private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {
            "generateBeanDescriptor"
        });

        MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics
                .getSchemaDescriptors().get(0);

        BeanDescriptor bd = new BeanDescriptor();
        bd.setBeanName(currentKey);
        bd.setSchemaName(schema.getSchemaName());
        generateBeanAttributeDescriptors(mbean, bd, metrics);
        return bd;
    }

    /**
     * Requires the connection set by initialize; if it is still null, getMBeanInfo throws a
     * NullPointerException, which evaluate logs.
     */
    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[] {
            "generateBeanAttributeDescriptors"
        });

        MBeanInfo info = mbeanServerConnection.getMBeanInfo(mbean);
        MBeanAttributeInfo [] attribs = info.getAttributes();
        List list = new ArrayList();

        // Attribute order from MBeanInfo is kept, and types not in validTypes are dropped, so the
        // list may end up empty.
        for (int i = 0; i < attribs.length; i++) {
            /*
             * ** for each method on the mbean ** only care about attributes
             * with supported types listed in RulesEngine.validTypes
             */
            if (RulesEngine.isValidType(attribs[i].getType())) {
                BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);
                list.add(bad);
            }
        }
        beanDescriptor.setAttributeDescriptors(list);
    }
    
    /*
     * RulesEngine - rules for mapping MBeans and their attributes to
     * configured metrics
     */
    public static class RulesEngine {

        /**
         * getAggregationKeys: return types of bean names to gather additively
         * 
         * @return the aggregation key names
         */
        public static String[] getAggregationKeys() {
            // Returns the shared array itself, so a caller writing into it changes the keys used
            // by every later search.
            return RulesEngine.aggregationKeys;
        }

        /*
         * isValidType: only process attribute types found in validTypes
         */
        public static boolean isValidType(String candidate) {
            // Matches the exact type-name string, so "boolean", "char" or "java.lang.String" are
            // rejected; a null candidate throws a NullPointerException.
            for (int i = 0; i < RulesEngine.validTypes.length; i++) {
                if (candidate.equals(RulesEngine.validTypes[i])) {
                    return true;
                }
            }
            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] {
                "type", candidate
            });
            return false;
        }

        /*
         * configureAttributeDescriptor: copies the attribute info and marks the
         * descriptor as configured if it matches a metric descriptor
         */
        public static void configureAttributeDescriptor(ObjectName mbean,
                BeanAttributeDescriptor beanAttributeDescriptor,
                MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {

            beanAttributeDescriptor.setAttributeName(attribute.getName());
            beanAttributeDescriptor.setDescription(attribute.getDescription());
            beanAttributeDescriptor.setAttributeType(attribute.getType());
            // Properties must be set before setConfigured, since matching reads the parent's bean
            // name while the properties carry the MBeanType.
            setProperties(mbean, beanAttributeDescriptor);
            setConfigured(beanAttributeDescriptor, metrics);
        }

        /*
         * setConfigured: true if match for bean found
         */
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
            // The first metric descriptor whose MBeanType equals the parent's bean name and whose
            // last name segment equals the attribute name wins. For example, metric
            // "Server.OpenSockets" with MBeanType "ServerRuntime" matches attribute OpenSockets on
            // bean "ServerRuntime" and sets the group to "Server".
            trace.log(TraceLevel.DEBUG, "enter", new Object[] {
                "setConfigured"
            });

            List metricDescriptors = metrics.getMetricDescriptors();
            boolean attributeFound = false;
            if (metricDescriptors != null) {
                Iterator iter = metricDescriptors.iterator();
                BeanDescriptor parent = bad.getParent();
                while ((iter != null) && iter.hasNext()) {
                    MetricDescriptor metric = (MetricDescriptor)iter.next();
                    String name = RulesEngine.parseMetricName(metric.getMetricName());
                    String group = RulesEngine.parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {
                        "group", group, "name", name
                    });
                    String beanName = metric.getProperties().getString("MBeanType");
                    if (beanName != null && 
                        beanName.equals(parent.getBeanName()) &&
                        bad.getAttributeName().equals(name)) {
                        bad.setConfigured(true);
                        parent.setGroupName(group);
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] { metric.getClassName() });
                        bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                        bad.setUnitType(metric.getUnitType());
                        attributeFound = true;
                        break;
                    }
                }
                // Without a match, the group falls back to the bean name only if no group is set
                // yet. A later matching attribute still overwrites the group with its own.
                if (!attributeFound) {
                    bad.setConfigured(false);
                    if (parent.getGroupName() == null) { // these should be
                                                         // grouped together
                        parent.setGroupName(bad.getParent().getBeanName());
                    }
                    bad.setMetricClassType(MetricClassType.PASS_THRU);
                    bad.setUnitType("");
                }
            }
            else{
                // With no descriptors, the attribute keeps its defaults and is neither marked
                // configured nor given a class or unit type.
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        /*
         * setProperties: stores the MBean type under "MBeanType"
         */
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();
            String keys[] = RulesEngine.getAggregationKeys();
            // check every type key; a later match overrides an earlier one
            for (int k = 0; k < keys.length; k++) {
                String mbeanName = mbean.getKeyProperty(keys[k]);
                if (mbeanName != null) {
                    // With keys {"Type","type"}, a bean carrying both gets the "type" value. A
                    // bean with neither gets an empty map with no MBeanType entry.
                    props.put("MBeanType", mbeanName);
                }
            }
            bad.setProperties(props);
        }

        public static String parseMetricName(String metricName) {
            // "a.b.c" gives start 4 and result "c". With no dot, lastIndexOf returns -1, start
            // becomes 0, and the whole name is returned.
            int start = metricName.lastIndexOf('.') + 1;
            return metricName.substring(start, metricName.length());
        }

        public static String parseGroupName(String metricName) {
            // "a.b.c" gives end 3 and result "a.b". With no dot, end is -1 and substring throws
            // StringIndexOutOfBoundsException.
            int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }

        /**
         * The exact command text that evaluate compares against.
         */
        private static final String QUERY_MBEAN_SERVER_1 = "queryMBeanServer(1)";

        /**
         * Names as returned by MBeanAttributeInfo.getType: the numeric primitives and their boxed
         * classes.
         */
        private static final String[] validTypes = {
                "int",
                "long",
                "short",
                "float",
                "double",
                "byte",
                "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Float", "java.lang.Double", "java.lang.Byte"
        };

        /**
         * Order matters: fetch stops at the first key that finds beans, queryMBeanServer checks
         * both keys for each bean, and setProperties lets "type" override "Type".
         */
        private static final String[] aggregationKeys = {
                "Type", "type"
            };
    }
}
