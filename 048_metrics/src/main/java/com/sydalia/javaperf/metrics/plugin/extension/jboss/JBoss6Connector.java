/*
 * Reads JMX attribute values for configured measurements and stores each one as a row in a
 * per-metric table. It can also explore the server and describe the J2EE statistics it offers to a
 * listener. On fetch, the connector lazily finds an MBeanServer by reflection and reads each
 * measurement's MBeanType and attribute properties. It then reads that attribute from every bean
 * whose j2eeType key matches. On the exploration path, evaluate walks one bean per j2eeType and
 * turns each Stats statistic into descriptors through RulesEngine, matched against the "JBOSS"
 * "6.0" collector configuration. The server reference lives in a static field, so it is shared by
 * every instance.
 */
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

public class JBoss6Connector extends AbstractConnector {

    /**
     * Per-instance flag. It is set only after initialize has found a server, so fetch keeps
     * retrying the lookup until one is found.
     */
    boolean initialized = false;

    /**
     * Stores the result of the lookup in the shared static field. When the lookup yields null it
     * throws before setting the flag, so the failure surfaces from fetch and the next call tries
     * again.
     */
    public void initialize(Connector connector, ConnectorContext connectorContext) throws Exception {
        server = getMBeanServer(connectorContext);
        if (server == null) {
            throw new NullPointerException("MBeanServer lookup failed");
        }
        initialized = true;
    }

    /**
     * Delegates to the five-argument fetch with this connector's own context and parameters. Any
     * Throwable, including the lookup NullPointerException, is wrapped in a CollectorException.
     */
    public void fetch(List measurements, Database results) throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"});
        try {
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, results);
        } catch (Throwable t) {
            throw new CollectorException("fetch", t);
        }
    }

    /**
     * For each measurement it reads one attribute from every matching bean and adds one row per
     * bean whose value is non-null. Measurements whose bean lookup throws are skipped, and an
     * empty bean set simply adds nothing.
     */
    public void fetch(Connector connector, ConnectorContext connectorContext, Parameters connectorParameters, List measurements, Database results) throws Exception {

        if (!initialized) {
            // call initialize as a form of lazy initialize..
            initialize(connector, connectorContext);
            if (!initialized) {
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
            }
        }
        if (server != null) {
            Iterator metricsIter = measurements.iterator();
            if (metricsIter == null) {
                throw new NullPointerException("No Metrics defined");
            }
            while (metricsIter.hasNext()) {
                Measurement curMeasurment = (Measurement) metricsIter.next();
                // Get the configured metric..
                Metric metric = curMeasurment.getMetric();
                // Get the name of the configured metric..
                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

                Set mbeans = null;
                Properties props = metric.getMetricDescriptor().getProperties();

                // These two properties drive the whole read. MBeanType is compared with each
                // bean's j2eeType key, and attribute is the name passed to getAttribute. The
                // setProperties method below produces descriptors with exactly these keys.
                String beanType = props.getString("MBeanType");
                String attribute = props.getString("attribute");
                trace.log(TraceLevel.VERBOSE, "measurement", new Object[]{"metricName", metricName, "MBeanType", beanType, "attribute", attribute});

                // Find all the mbeans of the configured type
                try {
                    // An exception here, such as from a null beanType reaching equals, leaves
                    // mbeans null so the check below skips this measurement.
                    mbeans = getMBeans(beanType);
                } catch (Exception e) {
                    trace.log(TraceLevel.ERROR, "unexpected", e);
                }

                if (mbeans == null) {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[]{"MBean", beanType, "Metric", metricName});
                    continue;
                }
                trace.log(TraceLevel.INFO, "MBean(s) found", new Object[]{"count", new Integer(mbeans.size())});

                Iterator mbeanIter = mbeans.iterator();
                while (mbeanIter != null && mbeanIter.hasNext()) {
                    ObjectName objectName = (ObjectName) mbeanIter.next();
                    // The bean's name key becomes the row's instance part. It is null when the
                    // ObjectName has no name key.
                    String instance = objectName.getKeyProperty("name");
                    Object attributeValue = null;
                    try {
                        // Any failure reading the attribute is swallowed and treated like a null
                        // value, so that bean contributes no row while the other beans are still
                        // read.
                        attributeValue = server.getAttribute(objectName, attribute);
                    } catch (Throwable t) {
                        // can't do anything here
                    }
                    if (attributeValue != null) {
                        trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{"instance", instance, "attributeValue", attributeValue});
                        // Rows are keyed by (instance, beanType) in the table named after the
                        // metric, and the raw attribute value is written to column 1.
                        Table table = results.getCurrentTable(metricName);
                        Object[] key = new Object[]{
                                instance,
                                beanType
                        };
                        Row row = table.add(key);
                        row.setObject(1, attributeValue);
                    }
                }
            }
        } else {
            // Reached only when the shared server field is null even after the initialization path
            // has run.
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        }
    }

    /**
     * Only logs. The static server reference is left in place for other instances.
     */
    public void destroy() {
        trace.log(TraceLevel.INFO, this, "enter", new Object[]{"destroy()"});
    }

    /**
     * Asks for every registered name with a null pattern and null query, then keeps names whose
     * j2eeType key equals type exactly. Each call rescans the whole registry, and a null type
     * throws on the first bean that carries the key.
     */
    private Set getMBeans(String type) {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty(RulesEngine.getAggregationKey());
            if (keyProp != null && type.equals(keyProp)) {
                beans.add(name);
            }
        }
        return beans;
    }

    /**
     * Same full scan as getMBeans, but keeps every bean that has any j2eeType key at all. Beans
     * without that key are dropped.
     */
    private Set getAllMBeans() {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty(RulesEngine.getAggregationKey());
            if (keyProp != null) {
                beans.add(name);
            }
        }
        return beans;
    }

    /**
     * Loads MBeanServerFactory through the context's class loader and calls findMBeanServer(null),
     * which lists all registered servers, then takes the first one. An empty list makes get(0)
     * throw. That is caught and logged, and the method then returns whatever the static field
     * already holds, which may be a server found earlier.
     */
    private MBeanServer getMBeanServer(ConnectorContext connectorContext) {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, "loading javax.management.MBeanServerFactory");
            Class mbeanServerFactory = connectorContext.getClassLoader().loadClass("javax.management.MBeanServerFactory");

            trace.log(TraceLevel.DIAGNOSTIC, "getMethod(findMBeanServer)");
            // The String class object is resolved once and cached in a static field for later
            // calls.
            Method findMethod = mbeanServerFactory.getMethod("findMBeanServer", new Class[]{
                    stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass
            });

            trace.log(TraceLevel.DIAGNOSTIC, "invoke()");
            // findMBeanServer is static, so the target is null; the single null argument asks for
            // servers with any agent id.
            ArrayList servers = ((ArrayList) findMethod.invoke(null, new Object[]{null}));
            if (servers != null) {
                server = (MBeanServer) servers.get(0);
                if (server != null) {
                    trace.log(TraceLevel.INFO, this, "MBeanServer Found");
                } else {
                    trace.log(TraceLevel.INFO, this, "MBeanServer NOT Found");
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, new StringBuffer().append("getMBeanServer,").append(e.getMessage()).toString());
        }
        return server;
    }

    /**
     * Only the exact string "queryMBeanServer(1)" triggers an action. Null and every other string
     * are ignored silently.
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});
        if (evalString != null) {
            if ("queryMBeanServer(1)".equals(evalString)) {
                queryMBeanServer(listener);
            }
        }
    }

    /**
     * Sends a BeanDescriptor to the listener for each statistic found on one representative bean
     * per j2eeType. Descriptors that ended up with no attribute descriptors are not sent.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});

        Set allMBeans = getAllMBeans();

        HashMap types = new HashMap();
        // The collector descriptor is reloaded from the file-based configuration on every query,
        // so configuration changes are picked up without a restart.
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("JBOSS", "6.0"));

        if (allMBeans != null) {
            Iterator iter = allMBeans.iterator();
            while (iter.hasNext()) {
                ObjectName mbean = (ObjectName) iter.next();
                String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
                // The first bean seen for each j2eeType wins and later beans of that type are
                // skipped. Because the names come from a HashSet, which bean is chosen is not
                // fixed.
                if (types.get(currentKey) == null) {
                    types.put(currentKey, mbean);
                    List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);
                    if (descriptors != null) {
                        Iterator iter2 = descriptors.iterator();
                        while (iter2 != null && iter2.hasNext()) {
                            BeanDescriptor bd = (BeanDescriptor) iter2.next();
                            if (bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
                                listener.receiveMBeanData(bd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one BeanDescriptor per Statistic of each Stats-typed attribute, named after the
     * j2eeType and the first schema's name. Primitive-typed attributes pass isValidType but
     * produce nothing here. An exception stops the scan, and the descriptors built so far are
     * still returned.
     */
    private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) {
        List descriptors = new ArrayList();
        try {
            MBeanInfo info = server.getMBeanInfo(mbean);
            MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);
            MBeanAttributeInfo[] attribs = info.getAttributes();
            for (int i = 0; i < attribs.length; i++) {
                if (RulesEngine.isValidType(attribs[i].getType())) {
                    if (attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")) {
                        Stats statistic = (Stats) server.getAttribute(mbean, attribs[i].getName());
                        if (statistic != null) {
                            trace.log(TraceLevel.DIAGNOSTIC, "attribute.found", new Object[]{attribs[i].getName()});
                            Statistic[] stats = statistic.getStatistics();
                            for (int j = 0; j < stats.length; j++) {
                                BeanDescriptor beanDescriptor = new BeanDescriptor();
                                beanDescriptor.setBeanName(currentKey);
                                beanDescriptor.setSchemaName(schema.getSchemaName());
                                RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
                                descriptors.add(beanDescriptor);
                            }
                        } else {
                            trace.log(TraceLevel.DIAGNOSTIC, "attribute.not.found", new Object[]{attribs[i].getName()});
                        }
                    }
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, new StringBuffer().append("generateBeanDescriptors,").append(e.getMessage()).toString());
        }
        return descriptors;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause
     * attached, so it can be called from static initializers and field expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Static rules shared by both paths. They decide which types count, how statistic attributes
     * are named, how they are matched to configured metrics, and which properties fetch later
     * uses.
     */
    public static class RulesEngine {
        public static String getAggregationKey() {
            return aggregationKey;
        }

        /**
         * Exact string match against validTypes. For example, "long" and
         * "javax.management.j2ee.statistics.Stats" pass, while "java.lang.Long" fails. A null type
         * throws.
         */
        public static boolean isValidType(String type) {
            boolean result = false;
            for (int i = 0; i < validTypes.length; i++) {
                if (type.equals(validTypes[i])) {
                    result = true;
                    trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[]{"type", type});
                    break;
                }
            }
            if (!result) {
                trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", type});
            }
            return result;
        }

        /**
         * Reflects over the public methods of the Statistic's runtime class. Every getter whose
         * return type passes isValidType becomes an attribute named statName_suffix; for example,
         * a statistic "Hits" with a long getCount() yields "Hits_Count". Class.toString prefixes
         * reference types with "class " or "interface ", so in practice only primitive return
         * types match.
         */
        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor,
                                       Statistic stat, MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG, "processStat.name", new Object[]{stat.getName()});
            // Keyed by attribute name, so duplicate names collapse into one entry. Descriptors are
            // then added to the bean in HashMap iteration order.
            HashMap descriptors = new HashMap();
            Method[] methods = stat.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                trace.log(TraceLevel.DEBUG, "method.name", new Object[]{methods[i].getName(), methods[i].getReturnType().toString()});
                if (isValidType(methods[i].getReturnType().toString())) {
                    if (methods[i].getName().toString().startsWith("get")) {
                        trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[]{methods[i].getName()});
                        BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                        // substring(3) strips the leading "get" from the method name.
                        bad.setAttributeName(new StringBuffer().append(stat.getName()).append("_").append(methods[i].getName().substring(3, methods[i].getName().length())).toString());
                        bad.setDescription(stat.getDescription());
                        bad.setAttributeType(methods[i].getReturnType().toString());
                        // setConfigured must run before setProperties, because setProperties
                        // branches on the metric class type that setConfigured assigns.
                        setConfigured(bad, metrics);
                        setProperties(mbean, bad);
                        descriptors.put(bad.getAttributeName(), bad);
                    }
                }
            }
            Iterator iter = descriptors.values().iterator();
            while (iter != null && iter.hasNext()) {
                beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor) iter.next());
            }
        }

        /**
         * Looks for the first configured metric whose MBeanType equals the parent bean's name and
         * whose last dotted segment equals the attribute name. A match marks the attribute
         * configured and copies the metric's group, class type and unit. For example, a metric
         * named "A.B.Hits_Count" matches the attribute "Hits_Count" and sets the group to "A.B".
         */
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
            boolean attributeFound = false;
            List metricDescriptors = metrics.getMetricDescriptors();
            if (metricDescriptors != null) {
                Iterator iter = metricDescriptors.iterator();
                Properties properties = null;
                String beanName = null;
                BeanDescriptor parent = bad.getParent();
                while (iter != null && iter.hasNext()) {
                    MetricDescriptor metric = (MetricDescriptor) iter.next();
                    String name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{
                            "candidate.group", group,
                            "candidate.name", name,
                            "parent.group", parent.getGroupName(),
                            "parent.name", parent.getBeanName()
                    });
                    properties = metric.getProperties();
                    beanName = properties.getString("MBeanType");
                    if (beanName != null && beanName.equals(parent.getBeanName())) {
                        if (bad.getAttributeName().equals(name)) {
                            bad.setConfigured(true);
                            parent.setGroupName(group);
                            trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{
                                    "className", metric.getClassName(),
                                    "unitType", metric.getUnitType()
                            });
                            bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                            bad.setUnitType(metric.getUnitType());
                            attributeFound = true;
                            break;
                        }
                    }
                }
                // With no match, the attribute is left unconfigured as a plain J2EE_STAT with an
                // empty unit. The group falls back to the bean name only if no earlier attribute
                // has already set one.
                if (attributeFound == false) {
                    bad.setConfigured(false);
                    if (parent.getGroupName() == null) {
                        parent.setGroupName(bad.getParent().getBeanName());
                    }
                    bad.setMetricClassType(MetricClassType.J2EE_STAT);
                    bad.setUnitType("");
                }
            } else {
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        /**
         * Produces the MBeanType and attribute properties that fetch reads back. For J2EE_STAT the
         * name is split at its first underscore: "Hits_Count" gives stat-name "Hits" and
         * method-name "getCount", with attribute "stats". Otherwise the attribute name is used
         * directly.
         */
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();
            String mbeanType = mbean.getKeyProperty(getAggregationKey());
            props.put("MBeanType", mbeanType);
            if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT)) {
                props.put("attribute", "stats");
                String statName = bad.getAttributeName().substring(0, bad.getAttributeName().indexOf("_"));
                String methodName = bad.getAttributeName().substring(bad.getAttributeName().indexOf("_") + 1, bad.getAttributeName().length());
                props.put("stat-name", statName);
                props.put("method-name", new StringBuffer().append("get").append(methodName).toString());
            } else {
                props.put("attribute", bad.getAttributeName());
            }
            bad.setProperties(props);
        }

        /**
         * Returns the text after the last dot, or the whole string when there is no dot, because
         * lastIndexOf gives -1 and start becomes 0. For example, "a.b.c" gives "c".
         */
        public static String parseMetricName(String str) {
            int start = str.lastIndexOf('.') + 1;
            return str.substring(start, str.length());
        }

        /**
         * Returns the text before the last dot, so "a.b.c" gives "a.b". With no dot, lastIndexOf
         * returns -1 and substring throws StringIndexOutOfBoundsException.
         */
        public static String parseGroupName(String str) {
            int end = str.lastIndexOf('.');
            return str.substring(0, end);
        }

        /**
         * Primitive type names match the strings produced by Class.toString and
         * MBeanAttributeInfo.getType. The Stats interface name marks attributes that hold J2EE
         * statistics.
         */
        private final static String[] validTypes =
                {"int", "long", "short", "float", "double", "byte", "javax.management.j2ee.statistics.Stats"};
        /**
         * The ObjectName key used to group beans by type, both for fetch lookups and for
         * exploration.
         */
        private final static String aggregationKey = "j2eeType";
    }

    /**
     * Resolves the class object through the same lazy static cache pattern as stringClass before
     * creating the trace instance.
     */
    private static final Trace trace = Trace.getInstance(JBoss6Connector.jBoss6ConnectorClass == null ? (JBoss6Connector.jBoss6ConnectorClass = classForName("com.sydalia.javaperf.metrics.plugin.extension.jboss.JBoss6Connector")) : (JBoss6Connector.jBoss6ConnectorClass));
    /**
     * Static and unsynchronized, so the first server found is shared by all connector instances
     * and survives destroy.
     */
    static MBeanServer server;
    static Class jBoss6ConnectorClass;
    static Class stringClass;

}
