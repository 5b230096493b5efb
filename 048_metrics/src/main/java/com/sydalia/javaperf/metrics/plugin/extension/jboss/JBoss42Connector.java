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

public class JBoss42Connector extends AbstractConnector {

    private final static Trace trace = Trace.getInstance(JBoss42Connector.class);
    boolean initialized = false;
    static javax.management.MBeanServer server = null;

    public void initialize(Connector connector, ConnectorContext cntx) throws Exception {

        // get the AppServers MBean Server		
        server = getMBeanServer(cntx);
        if (server == null) {
            throw new NullPointerException("MBeanServer lookup failed");
        }

        initialized = true;
    }

    public void fetch(List measurements, Database results) throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, JBoss42Connector.this, "enter", new Object[]{"fetch(measurments, database)"});
        try {
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, results);
        } catch (Throwable e) {
            throw new CollectorException("fetch", e);
        }
    }

    public void fetch(Connector connector,
            ConnectorContext cntx,
            Parameters params,
            List measurements,
            Database results) throws Exception {

        // initialize if first time
        if (initialized == false) {
            // Initialization is retried on each fetch until it succeeds. initialize throws when no
            // server is found, so the check below only covers the case where it returns normally
            // without setting the flag.
            initialize(connector, cntx);

            // check if it was really initialized correctly
            if (initialized == false) {
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
            }
        }

        if (server != null) {
            Metric metric;
            Measurement curMeasurment;
            String metricName;
            Set mbeans = null;
            Properties prop;
            String beanType;
            String attribute;
            Object attributeValue;

            // Each measurement is matched to MBeans by its metric descriptor's MBeanType property,
            // compared against each bean's j2eeType key, then read by its "attribute" property.
            for (Iterator metricsIter = measurements.iterator(); metricsIter != null && metricsIter.hasNext();) {

                // get the next metric
                curMeasurment = (Measurement) metricsIter.next();
                metric = curMeasurment.getMetric();
                metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

                // get the metric descriptor MBeanType & Attribute Name to track
                // should be set by the user when configured
                mbeans = null;
                prop = metric.getMetricDescriptor().getProperties();
                beanType = prop.getString("MBeanType");
                attribute = prop.getString("attribute");
                trace.log(TraceLevel.VERBOSE, "measurement",
                        new Object[]{"metricName", metricName,
                    "MBeanType", beanType,
                    "attribute", attribute});

                // get a collection of mbeans based on the user specified key property j2eetype
                // metrics may define a stat obj or a singular attribute
                try {
                    mbeans = getMBeans(beanType);
                } catch (Exception e) {
                    trace.log(TraceLevel.ERROR, "unexpected", e);
                }
                // getMBeans never returns null; it only comes back null here when it threw. An
                // empty set simply skips the inner loop.
                if (mbeans == null) {

                    // no biggie if it cant be found
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[]{"MBean", beanType, "Metric", metricName});
                    continue;
                }

                trace.log(TraceLevel.INFO, "MBean(s) found", new Object[]{"count", new Integer(mbeans.size())});

                // get the actual metric attr values
                ObjectName objectName;
                String instance;
                for (Iterator mbeanIter = mbeans.iterator(); mbeanIter != null && mbeanIter.hasNext();) {

                    // should be a singular object based on the j2eetype, but loop it anyway...
                    objectName = (ObjectName) mbeanIter.next();

                    // get the j2ee mbean name for reporting
                    instance = objectName.getKeyProperty("name");

                    attributeValue = null;

                    // Any failure while reading, including a missing attribute, is swallowed, and
                    // the value is treated as absent for this bean.
                    try {
                        // try and get the attribute object, it may not exist on this MBean
                        attributeValue = server.getAttribute(objectName, attribute);
                    } catch (Throwable t) {
                        // no biggie if it cant be found
                    }

                    // report the attribute
                    if (attributeValue != null) {
                        trace.log(TraceLevel.VERBOSE, "name_value",
                                new Object[]{"instance", instance, "attributeValue", attributeValue});

                        // fetch the metrics result table
                        Table table = results.getCurrentTable(metricName);

                        // set the row data
                        Row row = table.add(new Object[]{instance, beanType});

                        // set the attribute value
                        row.setObject(1, attributeValue);
                    }
                }
            }
        } else {
            throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
        }
    }

    public void destroy() {
        trace.log(TraceLevel.INFO, JBoss42Connector.this, "enter", new Object[]{"destroy()"});
    }

    // get all MBeans whose j2eeType key property equals the given type
    private Set getMBeans(String type) {

        Set beans = new HashSet();

        // get all mbeans		
        Set allBeans = server.queryNames(null, null);

        // iterate through all beans
        ObjectName name = null;
        // queryNames(null, null) returns every registered MBean, so this is a full scan on each
        // call.
        for (Iterator iter = allBeans.iterator(); iter.hasNext();) {
            name = (ObjectName) iter.next();

            // get the attribs for the j2ee aggregation key
            String keyProp = name.getKeyProperty(RulesEngine.getAggregationKey());

            // check if the attribs equal the candidates, if so add to the set.
            if (keyProp != null) {
                if (type.equals(keyProp)) {
                    beans.add(name);
                }
            }
        }
        return beans;
    }

    // get all MBeans that have the key property j2eeType defined
    private Set getAllMBeans() {

        Set beans = new HashSet();

        // get all mbeans		
        Set allBeans = server.queryNames(null, null);

        // iterate through all beans
        ObjectName name = null;
        for (Iterator iter = allBeans.iterator(); iter.hasNext();) {
            name = (ObjectName) iter.next();

            // get the attribs for the j2ee aggregation key
            String keyProp = name.getKeyProperty(RulesEngine.getAggregationKey());

            // if the key property is defined, add to the set.
            if (keyProp != null) {
                beans.add(name);
            }
        }
        return beans;
    }

    /**
     * Loads and returns the MBeanServer.
     */
    private javax.management.MBeanServer getMBeanServer(ConnectorContext cntx) {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, "loading javax.management.MBeanServerFactory");
            Class serverFactoryClass = cntx.getClassLoader().loadClass("javax.management.MBeanServerFactory");

            trace.log(TraceLevel.DIAGNOSTIC, "getMethod(findMBeanServer)");
            Method findMBeanServer = serverFactoryClass.getMethod("findMBeanServer", new Class[]{String.class});
            trace.log(TraceLevel.DIAGNOSTIC, "invoke()");
            // findMBeanServer(null) returns all registered servers, and only the first is used. An
            // empty list makes get(0) throw, which is caught below, leaving server as it was.
            ArrayList mbeanList = (ArrayList) findMBeanServer.invoke(null, new Object[]{null});

            if (mbeanList != null) {
                // server is static, so every instance shares the server found by whichever
                // instance looked it up last.
                server = (javax.management.MBeanServer) mbeanList.get(0);
                if (server != null) {
                    trace.log(TraceLevel.INFO, JBoss42Connector.this, "MBeanServer Found");
                } else {
                    trace.log(TraceLevel.INFO, JBoss42Connector.this, "MBeanServer NOT Found");
                }
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, new StringBuffer().append("getMBeanServer,").append(e.getMessage()).toString());
        }

        return server;
    }

    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {

        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});

        // Only the exact command "queryMBeanServer(1)" is acted on. Anything else, including null,
        // is ignored without any reply to the listener.
        if (evalString != null) {

            // mbean query
            if ("queryMBeanServer(1)".equals(evalString)) {
                queryMBeanServer(listener);
            }
        }
    }

    /**
     *	This is the query mbean script sent to an App Server Connector
     *
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) {

        trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
        Set allMBeans = getAllMBeans();
        HashMap types = new HashMap();
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();

        List descriptors = null;
        BeanDescriptor bd = null;

        // load the collector description metadata into memory to allow for rules processing
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("JBOSS", "4.2"));
        if (allMBeans != null) {
            for (Iterator iter = allMBeans.iterator(); iter.hasNext();) {
                ObjectName mbean = (ObjectName) iter.next();

                String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
                // Only the first MBean found for each j2eeType value is inspected. Its attributes
                // stand for every bean of that type, so a type's descriptors depend on which bean
                // the set iterates first.
                if (types.get(currentKey) == null) {
                    types.put(currentKey, mbean);

                    // convert the metrics into a list of bean descriptors
                    descriptors = generateBeanDescriptors(mbean, currentKey, metrics);

                    // go through the bean descriptors and set the necessary display level data
                    if (descriptors != null) {
                        for (Iterator iter2 = descriptors.iterator(); iter2 != null && iter2.hasNext();) {
                            bd = (BeanDescriptor) iter2.next();
                            // some have 0 attributes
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
     * Generates a set of Bean Descriptors as expected by the UI display.
     *
     */
    private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) {

        List descriptors = new ArrayList();
        BeanDescriptor beanDescriptor;

        try {
            MBeanInfo info = server.getMBeanInfo(mbean);
            MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);

            MBeanAttributeInfo[] attribs = info.getAttributes();
            for (int i = 0; i < attribs.length; i++) {

                // scan attribute for non-primitive types, that may have statistics associated to them.
                if (RulesEngine.isValidType(attribs[i].getType()) == true) {
                    if (attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")) {

                        //stats candidate found
                        Stats statistic = (Stats) server.getAttribute(mbean, attribs[i].getName());
                        if (statistic != null) {
                            trace.log(TraceLevel.DIAGNOSTIC, "attribute.found", new Object[]{attribs[i].getName()});

                            Statistic stats[] = null;
                            stats = statistic.getStatistics();
                            // A Stats whose getStatistics returns null throws here, and that ends
                            // processing of every remaining attribute of this bean.
                            for (int j = 0; j < stats.length; j++) {
                                beanDescriptor = new BeanDescriptor();

                                // pre-define the unique Bean Name and Schema names
                                beanDescriptor.setBeanName(currentKey);
                                beanDescriptor.setSchemaName(schema.getSchemaName());

                                // process an individual stat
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
            trace.log(TraceLevel.ERROR, (new StringBuffer()).append("generateBeanDescriptors,").append(e.getMessage()).toString());
        }
        return descriptors;
    }

    public static class RulesEngine {

        // the app server static global constants
        private static final String[] validTypes = {"int",
            "long",
            "short",
            "float",
            "double",
            "byte",
            "javax.management.j2ee.statistics.Stats"};
        private static final String aggregationKey = "j2eeType";

        // return the j2ee aggregation key constant
        public static String getAggregationKey() {
            return aggregationKey;
        }

        // check if valid types for rules engine processing
        public static boolean isValidType(String type) {

            for (int i = 0; i < validTypes.length; i++) {
                if (type.equals(validTypes[i])) {
                    trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[]{"type", type});
                    return true;
                }
            }
            trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", type});
            return false;
        }

        // handle the statistical object values..
        public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor, Statistic stat, MetricsCollectorDescriptor metrics) {


            trace.log(TraceLevel.DEBUG, "processStat.name", new Object[]{stat.getName()});

            BeanAttributeDescriptor bad;
            HashMap descriptors = new HashMap();

            Method methods[] = stat.getClass().getMethods();
            for (int count = 0; count < methods.length; count++) {

                //log it
                trace.log(TraceLevel.DEBUG, "method.name", new Object[]{methods[count].getName(), methods[count].getReturnType().toString()});

                // get only those methods that are of a valid return type and are get methods
                if (RulesEngine.isValidType(methods[count].getReturnType().toString()) == true) {
                    if (methods[count].getName().toString().startsWith("get")) {
                        trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[]{methods[count].getName()});

                        bad = new BeanAttributeDescriptor(beanDescriptor);
                        // The attribute name is "<statName>_<getter without the get prefix>", for
                        // example stat "CreateCount" with getCount gives "CreateCount_Count".
                        // setProperties later splits this at the first underscore, so a stat name
                        // containing "_" would be split in the wrong place.
                        bad.setAttributeName((new StringBuffer()).append(stat.getName()).append("_").append(methods[count].getName().substring(3, methods[count].getName().length())).toString());
                        bad.setDescription(stat.getDescription());
                        bad.setAttributeType(methods[count].getReturnType().toString());
                        // setConfigured must run before setProperties, because setProperties reads
                        // the metric class type that setConfigured assigns.
                        setConfigured(bad, metrics);
                        setProperties(mbean, bad);
                        // Keyed by attribute name, so two getters producing the same name keep
                        // only the last one. The order of the attributes on the bean then follows
                        // HashMap iteration, not method order.
                        descriptors.put(bad.getAttributeName(), bad);
                    }
                }
            }

            // add the attribute descriptors to the parent bean 
            for (Iterator iter = descriptors.values().iterator(); iter != null && iter.hasNext();) {
                beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor) iter.next());
            }
        }

        // for those attribute that have already been configured set the level flag to true for display purpose
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {

            trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
            List metricDescriptors = metrics.getMetricDescriptors();

            boolean attributeFound = false;
            MetricDescriptor metric;
            String name;
            String group;
            if (metricDescriptors != null) {
                BeanDescriptor parent = bad.getParent();

                for (Iterator iter = metricDescriptors.iterator(); iter != null && iter.hasNext();) {
                    metric = (MetricDescriptor) iter.next();
                    // Metric names are expected to be qualified as "group.name", for example
                    // "a.b.CreateCount_Count" gives group "a.b" and name "CreateCount_Count".
                    name = RulesEngine.parseMetricName(metric.getMetricName());
                    group = parseGroupName(metric.getMetricName());
                    trace.log(TraceLevel.DIAGNOSTIC, "metric",
                            new Object[]{"candidate.group", group,
                        "candidate.name", name,
                        "parent.group", parent.getGroupName(),
                        "parent.name", parent.getBeanName()});

                    String beanName = metric.getProperties().getString("MBeanType");
                    if (beanName != null && beanName.equals(parent.getBeanName())) {
                        if (bad.getAttributeName().equals(name)) {
                            bad.setConfigured(true);
                            parent.setGroupName(group);
                            trace.log(TraceLevel.DIAGNOSTIC, "metric",
                                    new Object[]{"className", metric.getClassName(),
                                "unitType", metric.getUnitType()});

                            bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                            bad.setUnitType(metric.getUnitType());
                            attributeFound = true;
                            break;
                        }
                    }
                }

                // set the not configured values for parent or child
                if (attributeFound == false) {
                    bad.setConfigured(false);

                    // An unconfigured attribute only supplies a default group name for the parent,
                    // namely the bean name. It never overwrites a group that an earlier configured
                    // sibling has already set.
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

        // dynamically configure some MBean attribute values to support downstream processing in the
        // UI and scripts
        private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
            HashMap properties = new HashMap();
            String mbeanType = mbean.getKeyProperty(getAggregationKey());
            properties.put("MBeanType", mbeanType);

            // stats 
            if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT)) {
                properties.put("attribute", "stats");

                // get the stat name
                String statName = bad.getAttributeName().substring(0, bad.getAttributeName().indexOf("_"));

                // get the method name within that stat group
                String methodName = bad.getAttributeName().substring(bad.getAttributeName().indexOf("_") + 1, bad.getAttributeName().length());

                properties.put("stat-name", statName);
                // The prefix is put back to rebuild the getter name, for example "Count" becomes
                // "getCount".
                properties.put("method-name", (new StringBuffer()).append("get").append(methodName).toString());
            } // all others
            else {
                properties.put("attribute", bad.getAttributeName());
            }
            bad.setProperties(properties);
        }

        //  when sending data to UI, fully qualified to a class name is send as the unique key
        //  need to split metric name into components to remove the class and obtain the simple metric name
        public static String parseMetricName(String name) {
            int startPos = name.lastIndexOf('.') + 1;
            name = name.substring(startPos, name.length());
            return name;
        }

        /**
         * A name without a dot gives endPos -1, and substring(0, -1) throws
         * StringIndexOutOfBoundsException. parseMetricName instead returns the whole string in
         * that case.
         */
        public static String parseGroupName(String name) {
            int endPos = name.lastIndexOf('.');
            name = name.substring(0, endPos);
            return name;
        }
    }
}
