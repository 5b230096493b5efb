/*
 * Reads J2EE statistics from a JBoss MBeanServer for the metrics collector and, on request,
 * describes which statistics are available. The MBeanServer is found by reflection on
 * MBeanServerFactory through the connector context's class loader and kept in a static field, so
 * every instance shares the most recently found server. Collection runs through fetch: the
 * two-argument overload delegates to the five-argument one, which initializes lazily and then, for
 * each measurement, reads one attribute from every MBean whose j2eeType matches and writes it to
 * the results table. Discovery runs through evaluate, which groups MBeans by j2eeType and uses
 * RulesEngine to turn each Stats attribute into bean descriptors passed to a listener.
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

/**
 * {@link Connector} implementation reading J2EE metrics from a JBoss MBeanServer.
 */
public class JBossConnector extends AbstractConnector {

    private static final Trace trace = Trace.getInstance(JBossConnector.class);
    /**
     * Set to true only by initialize after a lookup that returned a non-null server; fetch checks
     * it so that initialize runs on first use.
     */
    boolean initialized = false;

    /**
     * Static, so a lookup by any instance replaces the server seen by all instances;
     * getMBeanServer writes this field directly as well as returning it.
     */
    static MBeanServer server;

    public void initialize(Connector connector, ConnectorContext connectorContext)
        throws Exception {

        // getMBeanServer catches its own exceptions and returns this field, so a failed lookup
        // yields either null or the server already held.
        server = getMBeanServer(connectorContext);
        // Throwing here leaves initialized false, so the next fetch retries the lookup.
        if (server == null) {
            throw new NullPointerException("MBeanServer lookup failed");
        }
        initialized = true;

    }

    /**
     * Writes one row per matching MBean instance into the table named by each measurement's metric
     * name. The metric descriptor's MBeanType and attribute properties choose the MBeans and the
     * attribute to read. Lookup and read failures are logged or ignored, so one bad measurement or
     * MBean does not stop the others.
     */
    public void fetch(Connector connector, ConnectorContext connectorContext,
        Parameters parameters, List measurements, Database results) throws Exception {

        if (!initialized) {
            initialize(connector, connectorContext);
            if (!initialized) {
                throw new Exception(
                    "Unable to initialize App Server Metrics, the system "
                        + "will try again in the next Aggregation Interval");
            }
        }

        if (server != null) {
            Iterator metricsIter = measurements.iterator();

            if (metricsIter == null) {
                throw new NullPointerException("No Metrics defined");
            }

            while (metricsIter.hasNext()) {
                Measurement curMeasurment = (Measurement) metricsIter.next();
                Metric metric = curMeasurment.getMetric();
                String metricName = curMeasurment.getMeasurementDescriptor()
                    .getMetricName();
                Set mbeans = null;
                Properties props = metric.getMetricDescriptor().getProperties();
                // MBeanType is compared with the j2eeType key of each registered MBean name, and
                // attribute names the MBean attribute read from every matching instance.
                String beanType = props.getString("MBeanType");
                String attribute = props.getString("attribute");
                trace.log(
                    TraceLevel.VERBOSE,
                    "measurement",
                    new Object[]{"metricName", metricName, "MBeanType", beanType,
                        "attribute", attribute});
                // getMBeans always returns a set, so mbeans stays null only when it throws, for
                // example when MBeanType is missing and the null type meets a registered name with
                // a j2eeType key.
                try {
                    mbeans = getMBeans(beanType);
                } catch (Exception e) {
                    trace.log(TraceLevel.ERROR, "unexpected", e);
                }

                if (mbeans == null) {
                    trace.log(TraceLevel.INFO,
                        "MBean(s) not found, can not report metrics...",
                        new Object[]{"MBean", beanType, "Metric", metricName});
                } else {

                    trace.log(TraceLevel.INFO, "MBean(s) found", new Object[]{"count",
                        new Integer(mbeans.size())});

                    Iterator mbeanIter = mbeans.iterator();

                    while (mbeanIter != null && mbeanIter.hasNext()) {

                        //
                        // Iterate through each instance of the J2EE type.
                        //
                        ObjectName objectName = (ObjectName) mbeanIter.next();
                        // The name key property becomes the first element of the row key; it is
                        // null when the ObjectName has no name key.
                        String instance = objectName.getKeyProperty("name");
                        Object attributeValue = null;

                        // Any failure reading the attribute leaves the value null, so this
                        // instance is skipped and no row is added.
                        try {
                            attributeValue = server.getAttribute(objectName, attribute);
                        } catch (Throwable t) {
                            // dont worry about it.
                        }

                        if (attributeValue != null) {

                            trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{
                                "instance", instance, "attributeValue", attributeValue});

                            //
                            // get the table for this metric, add the rows
                            // for each instance found.
                            //
                            Table table = results.getCurrentTable(metricName);
                            // An MBean with name=ds1 and j2eeType JDBCDataSource gives the key
                            // {ds1, JDBCDataSource}, so instances of one type get separate rows in
                            // the same table.
                            Object[] key = {instance, beanType};
                            Row row = table.add(key);

                            //
                            // add the value to slot 1 in the add row.
                            //
                            row.setObject(1, attributeValue);
                        }

                    }
                }
            }
        } else {
            throw new NullPointerException(
                "Unable to fetch Application Server Metrics, "
                    + "the system does not appear to be initialized.");
        }

    }

    /**
     * Only logs; the shared static server reference is left as it is.
     */
    public void destroy() {
        trace.log(TraceLevel.INFO, this, "enter", new Object[]{"destroy()"});
    }

    /**
     * queryNames with a null pattern and a null query returns every registered name; this keeps
     * the names whose j2eeType key equals type exactly. It returns an empty set, never null, when
     * nothing matches.
     */
    private Set getMBeans(String type) {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            if (keyProp != null && type.equals(keyProp))
                beans.add(name);
        }

        return beans;
    }

    /**
     * Same scan as getMBeans, but keeps every name that has any j2eeType key; discovery uses this
     * set.
     */
    private Set getAllMBeans() {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null, null);
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName) iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            if (keyProp != null)
                beans.add(name);
        }

        return beans;
    }

    /**
     * The factory class is resolved through the context's class loader and findMBeanServer is
     * called reflectively, so the lookup uses the MBeanServerFactory visible to that loader.
     */
    private MBeanServer getMBeanServer(final ConnectorContext connectorContext) {

        //
        // Look up MBeanServerFactory through the context's class loader
        // and take the first registered MBeanServer.
        //

        try {
            trace.log(TraceLevel.DIAGNOSTIC, "loading javax.management.MBeanServerFactory");
            Class mbeanServerFactory = connectorContext.getClassLoader().loadClass(
                "javax.management.MBeanServerFactory");

            trace.log(TraceLevel.DIAGNOSTIC, "getMethod(findMBeanServer)");
            Method findMethod = mbeanServerFactory.getMethod("findMBeanServer",
                new Class[]{String.class});

            trace.log(TraceLevel.DIAGNOSTIC, "invoke()");
            // A null agent id asks for every registered MBeanServer; only the first one in the
            // returned list is used.
            ArrayList servers = (ArrayList) findMethod.invoke(null,
                new Object[]{(String) null});

            if (servers != null) {
                server = (MBeanServer) servers.get(0);
                if (server != null) {
                    trace.log(TraceLevel.INFO, this, "MBeanServer Found");
                } else {
                    trace.log(TraceLevel.INFO, this, "MBeanServer NOT Found");
                }
            }
        } catch (Exception e) {
            // Reflection and lookup failures, including an empty list where get(0) throws, are
            // logged here, and the method then returns whatever the static field already held.
            trace.log(TraceLevel.ERROR, "getMBeanServer," + e.getMessage());
        }

        return server;
    }

    /**
     * Only the exact string queryMBeanServer(1) starts discovery; null or any other string does
     * nothing, and the listener is not called.
     */
    public void evaluate(String evalString,
        MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});
        if (evalString != null) {
            if ("queryMBeanServer(1)".equals(evalString)) {
                queryMBeanServer(listener);
            }
        }
    }

    /**
     * Sends the listener descriptors for one representative MBean per j2eeType value; the types
     * map records the values already handled. allMBeans is a HashSet, so which MBean stands for a
     * type depends on its iteration order.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
        String currentKey = null;
        Set allMBeans = getAllMBeans();
        HashMap types = new HashMap();
        // Metric definitions come from the file-based engine configuration for collector id JBOSS
        // 3.2; setConfigured matches discovered attributes against them.
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        MetricsCollectorDescriptor metrics = engineConfig
            .getCollectorDescriptor(new CollectorID("JBOSS", "3.2"));

        if (allMBeans != null) {
            Iterator iter = allMBeans.iterator();
            while (iter.hasNext()) {
                //
                // One descriptor per Bean Type
                // Multiple attributes per descriptor
                //
                ObjectName mbean = (ObjectName) iter.next();
                // This key is non-null because getAllMBeans keeps only names that have a j2eeType
                // key.
                currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
                if (types.get(currentKey) == null) {
                    types.put(currentKey, mbean);
                    List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);
                    if (descriptors != null) {
                        Iterator iter2 = descriptors.iterator();
                        while (iter2 != null && iter2.hasNext()) {
                            BeanDescriptor bd = (BeanDescriptor) iter2.next();
                            // Descriptors without attribute descriptors are dropped, for example a
                            // statistic whose getters all return reference types.
                            if (bd.getAttributeDescriptors() != null
                                && bd.getAttributeDescriptors().size() > 0)
                                listener.receiveMBeanData(bd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one BeanDescriptor per Statistic in each Stats-typed attribute of the MBean, named by
     * the j2eeType value and the first schema's name. Any exception ends the scan but keeps the
     * descriptors already built, so the returned list is never null.
     */
    private List generateBeanDescriptors(ObjectName mbean, String currentKey,
        MetricsCollectorDescriptor metrics) {
        List descriptors = new ArrayList();

        try {
            MBeanInfo info = server.getMBeanInfo(mbean);
            MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics
                .getSchemaDescriptors().get(0);
            MBeanAttributeInfo[] attribs = info.getAttributes();

            for (int i = 0; i < attribs.length; i++) {
                // The type string must be exactly the Stats interface name, so attributes of other
                // types are skipped, including primitives that isValidType accepts.
                if (RulesEngine.isValidType(attribs[i].getType())
                    && attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")) // only
                                                                                           // interested
                                                                                           // in
                                                                                           // stats
                {
                    Stats statistic = (Stats) server.getAttribute(mbean, attribs[i]
                        .getName());
                    if (statistic != null) {
                        trace.log(TraceLevel.DIAGNOSTIC, "attribute.found",
                            new Object[]{attribs[i].getName()});
                        Statistic[] stats = statistic.getStatistics();
                        for (int j = 0; j < stats.length; j++) {
                            BeanDescriptor beanDescriptor = new BeanDescriptor();
                            beanDescriptor.setBeanName(currentKey);
                            beanDescriptor.setSchemaName(schema.getSchemaName());
                            // processStat fills this descriptor's attributes from the statistic's
                            // getters before it is added to the list.
                            RulesEngine.processStat(mbean, beanDescriptor, stats[j],
                                metrics);
                            descriptors.add(beanDescriptor);
                        }
                    } else {
                        trace.log(TraceLevel.DIAGNOSTIC, "attribute.not.found",
                            new Object[]{attribs[i].getName()});
                    }
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "generateBeanDescriptors," + e.getMessage());
        }
        return descriptors;
    }

    /**
     * Adapter for the collector interface: it passes this connector, its context and the context's
     * parameters to the five-argument fetch. Anything thrown, Errors included, is wrapped in
     * CollectorException.
     */
    public void fetch(List measurements, com.sydalia.javaperf.metrics.plugin.connector.Database database) throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
            "fetch(measurments, database)"});

        try {
            fetch(
                this,
                getConnectorContext(),
                getConnectorContext().getParameters(),
                measurements,
                database);
        } catch (Throwable e) {
            throw new CollectorException("fetch", e);
        }
    }

    /**
     * Rules for turning the J2EE statistics of MBeans into bean descriptors.
     */
    public static class RulesEngine {

        public static String getAggregationKey() {
            return aggregationKey;
        }

        /**
         * Exact, case-sensitive match against validTypes; a null candidate throws
         * NullPointerException at equals.
         */
        public static boolean isValidType(String candidate) {
            for (int i = 0; i < validTypes.length; i++) {
                if (candidate.equals(validTypes[i])) {
                    trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[]{"type",
                        candidate});
                    return true;
                }
            }
            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type",
                candidate});
            return false;
        }

        /**
         * Adds one attribute descriptor for each public getter of the statistic's runtime class
         * whose return type passes isValidType. The return type is tested through Class.toString,
         * which gives a bare name only for primitives (long stays long) and adds a class or
         * interface prefix otherwise. So in practice only primitive getters pass, and getClass,
         * which returns Class, is rejected.
         */
        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor,
            Statistic stat, MetricsCollectorDescriptor metrics) {
            BeanAttributeDescriptor bad;
            trace.log(TraceLevel.DEBUG, "processStat.name", new Object[]{stat.getName()});
            HashMap descriptors = new HashMap();
            Method[] methods = stat.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                trace.log(TraceLevel.DEBUG, "method.name", new Object[]{
                    methods[i].getName(), methods[i].getReturnType().toString()});
                if ((isValidType(methods[i].getReturnType().toString()))
                    && methods[i].getName().toString().startsWith("get")) {
                    trace.log(TraceLevel.DIAGNOSTIC, "method.found",
                        new Object[]{methods[i].getName()});

                    bad = new BeanAttributeDescriptor(beanDescriptor);
                    // The attribute name is the statistic name, an underscore, and the getter name
                    // without its get prefix: statistic CreateCount with getCount gives
                    // CreateCount_Count.
                    bad.setAttributeName(stat.getName()
                        + "_"
                        + methods[i].getName().substring(3,
                            methods[i].getName().length()));
                    bad.setDescription(stat.getDescription());
                    bad.setAttributeType(methods[i].getReturnType().toString());
                    // setConfigured must run before setProperties, because setProperties branches
                    // on the metric class type set here.
                    setConfigured(bad, metrics); // set class type and unit type
                    setProperties(mbean, bad);
                    // Keyed by attribute name, so getters that produce the same name collapse into
                    // one descriptor. The order in which they are added then follows HashMap
                    // iteration, not method order.
                    descriptors.put(bad.getAttributeName(), bad);
                }

            }

            Iterator iter = descriptors.values().iterator();
            while (iter != null && iter.hasNext()) {
                beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor) iter
                    .next());
            }

        }

        /**
         * Marks the attribute configured when a metric descriptor's MBeanType equals the parent's
         * bean name and the last segment of its metric name equals the attribute name. The first
         * such descriptor supplies the class type and unit, and its group prefix becomes the
         * parent's group. Otherwise the attribute is unconfigured, typed J2EE_STAT with an empty
         * unit, and the parent's group defaults to its bean name if still unset. With no
         * descriptor list, class type and unit stay unset.
         */
        private static void setConfigured(BeanAttributeDescriptor bad,
            MetricsCollectorDescriptor metrics) {
            trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
            List metricDescriptors = metrics.getMetricDescriptors();

            boolean attributeFound = false;
            if (metricDescriptors != null) {
                Iterator iter = metricDescriptors.iterator();
                BeanDescriptor parent = bad.getParent();
                MetricDescriptor metric;
                while (iter != null && iter.hasNext()) {
                    metric = (MetricDescriptor) iter.next();
                    // For the metric name a.b.CreateCount_Count, name is CreateCount_Count and
                    // group is a.b.
                    String name = parseMetricName(metric.getMetricName());
                    String group = parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{
                        "candidate.group", group, "candidate.name", name, "parent.group",
                        parent.getGroupName(), "parent.name", parent.getBeanName()});
                    String beanName = metric.getProperties().getString("MBeanType");
                    if (beanName != null
                        && beanName.equals(parent.getBeanName())) {
                        if (bad.getAttributeName().equals(name)) {
                            bad.setConfigured(true);
                            parent.setGroupName(group);
                            trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{
                                "className", metric.getClassName(), "unitType",
                                metric.getUnitType()});
                            bad.setMetricClassType(MetricClassType.findByClassName(metric
                                .getClassName()));
                            bad.setUnitType(metric.getUnitType());
                            attributeFound = true;
                            break;
                        }
                    }
                }
                if (!attributeFound) {
                    bad.setConfigured(false);
                    if (parent.getGroupName() == null)
                        parent.setGroupName(bad.getParent().getBeanName());
                    bad.setMetricClassType(MetricClassType.J2EE_STAT);
                    bad.setUnitType("");
                }
            } else {
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        /**
         * Stores on the descriptor the same MBeanType and attribute keys that fetch reads from
         * metric properties, with MBeanType taken from the MBean's j2eeType. A J2EE_STAT attribute
         * gets attribute Stats plus stat-name and method-name from its name, so CreateCount_Count
         * gives CreateCount and getCount. A configured attribute keeps its own name as attribute.
         */
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();
            String mbeanType = mbean.getKeyProperty(getAggregationKey());
            props.put("MBeanType", mbeanType);
            if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT)) {
                props.put("attribute", "Stats");
                // Splits at the first underscore, which processStat always puts into the names it
                // builds.
                String statName = bad.getAttributeName().substring(0,
                    bad.getAttributeName().indexOf("_"));
                String methodName = bad.getAttributeName().substring(
                    bad.getAttributeName().indexOf("_") + 1,
                    bad.getAttributeName().length());
                props.put("stat-name", statName);
                props.put("method-name", "get" + methodName);
            } else {
                props.put("attribute", bad.getAttributeName());
            }
            bad.setProperties(props);
        }

        /**
         * Returns the text after the last dot; with no dot, lastIndexOf gives -1, start becomes 0,
         * and the whole name is returned.
         */
        public static String parseMetricName(String metricName) {
            int start = metricName.lastIndexOf('.') + 1;
            return metricName.substring(start, metricName.length());
        }

        /**
         * Returns the text before the last dot; a name with no dot makes substring(0, -1) throw
         * StringIndexOutOfBoundsException.
         */
        public static String parseGroupName(String metricName) {
            int end = metricName.lastIndexOf('.');
            return metricName.substring(0, end);
        }

        /**
         * The primitive names are written as Class.toString renders them, and the Stats interface
         * name as MBeanAttributeInfo reports an attribute type.
         */
        private static final String[] validTypes = {"int", "long", "short", "float",
            "double", "byte", "javax.management.j2ee.statistics.Stats"};
        private static final String aggregationKey = "j2eeType";

    }

}
