/*
 * Collects numeric MBean attribute values over a JMX connection into metric tables, and lists the
 * MBeans available for configuring metrics. fetch connects lazily from the context parameters,
 * then looks up the ObjectNames for each requested measurement through SAPMBeanHelper by j2eeType
 * and metric name, and adds one row per MBean. A failed lookup marks the MBean cache dirty so that
 * the next fetch rebuilds it, for a bounded number of tries. evaluate reconnects with the stored
 * settings and walks every MBean grouped by type and metric, building a BeanDescriptor for each.
 * RulesEngine splits dotted metric names into group and metric parts, filters attribute types and
 * matches attributes against the configured metric descriptors.
 */
package com.sydalia.javaperf.metrics.plugin.extension.sap;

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

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Fields carry state between calls: the connection and settings from connectExternally feed fetch
 * and evaluate, and the cache flag and counters link failed lookups in one fetch to refreshes in
 * later ones.
 */
public class SAPConnector extends AbstractConnector {
    /**
     * True once initialize obtained a connection; fetch checks it to decide whether to connect
     * again.
     */
    boolean initialized = false;
    /**
     * Static initializers run in textual order, so this runs while sapConnectorClass still holds
     * its default null; it loads the class and stores it in that field.
     */
    protected static Trace trace = Trace.getInstance((SAPConnector.sapConnectorClass == null
            ? (SAPConnector.sapConnectorClass = loadClass("com.sydalia.javaperf.metrics.plugin.extension.sap.SAPConnector"))
            : SAPConnector.sapConnectorClass));

    protected MBeanServerConnection mbeanServerConnection;
    /**
     * Set by fetch when an MBean lookup fails, and cleared by refreshMBeanCache.
     */
    protected boolean isMBeanCacheDirty = false;
    private int maxCacheUpdateTries = 10;
    /**
     * Counts cache refreshes and is cleared only by resetState, so after 10 refreshes a dirty
     * cache is left alone until destroy.
     */
    private int cacheUpdateTries = 0;

    /**
     * Fallback connection settings, replaced by the context parameters in connectExternally;
     * evaluate connects with whatever values these fields hold at the time.
     */
    private String user = "Administrator";
    private String password = "password-placeholder";
    private String host = "localhost";
    private String portString = "50004";
    private int port = 50004;

    public SAPConnector() {
        trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector()");
    }

    public void initialize(Connector connector, ConnectorContext context) {
        try {
            trace.log(TraceLevel.VERBOSE, "Initializing connector for SAP6.4 JMX Metrics");
            // Any Throwable is logged and not rethrown, so callers learn of failure only through
            // the initialized flag.
            initialize(context);
        } catch (Throwable cause) {
            trace.log(TraceLevel.ERROR, "DefaultConnector connector failed to initialize", cause);
        }
    }

    public void initialize(ConnectorContext context) {
        trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.initialize()");
        connectExternally(context);
        // This is set only when connectExternally obtained a connection, so a failed attempt is
        // retried by the next fetch.
        initialized = mbeanServerConnection != null;
    }

    /**
     * Reads username, password, host and port from the context parameters and asks SAPMBeanHelper
     * for a connection. Every failure is logged and swallowed, which leaves mbeanServerConnection
     * as it was.
     */
    protected void connectExternally(ConnectorContext context) {
        try {

            trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.connectExternally()");
            if (context != null) {
                Parameters ps = context.getParameters();
                if (ps != null) {
                    // A missing parameter or unparsable port throws inside the try. The fields
                    // assigned before that point keep their new values, so the log lines in the
                    // catch block show what had been read.
                    user = ps.getString("username").trim();
                    trace.log(TraceLevel.VERBOSE, "user:" + user);

                    password = ps.getString("password").trim();
                    host = ps.getString("host").trim();
                    trace.log(TraceLevel.VERBOSE, "host:" + host);
                    portString = ps.getString("port").trim();
                    trace.log(TraceLevel.VERBOSE, "port:" + portString);
                    // For example "50004" gives 50004; a non-numeric value throws
                    // NumberFormatException before any connection attempt.
                    port = new Integer(portString).intValue();

                    mbeanServerConnection = SAPMBeanHelper.getMBeanServerConnection(user, password, host, port);
                    if (mbeanServerConnection == null) {
                        trace.log(TraceLevel.ERROR, "mbeanServerConnection is null");
                    }

                } else {
                    trace.log(TraceLevel.ERROR, "Null Parameters in Connector context");
                }
            } else {
                trace.log(TraceLevel.ERROR, "Null Connector Context");
            }
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "Unable to connect to the MBeanServer, verify the connection parameters" + th.getMessage(), th);
            trace.log(TraceLevel.INFO, "user:" + user);
            trace.log(TraceLevel.INFO, "host:" + host);
            trace.log(TraceLevel.INFO, "port:" + portString);
        }
    }

    public void destroy() {
        trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.destroy()");
        resetState();
    }

    /**
     * Returns the cache counters to their start values, so a later run may refresh the cache up to
     * 10 times again, and tells SAPMBeanHelper to release its state.
     */
    protected void resetState() {
        mbeanServerConnection = null;
        isMBeanCacheDirty = false;
        maxCacheUpdateTries = 10;
        cacheUpdateTries = 0;
        SAPMBeanHelper.destroy();

    }

    /***************************************************************************
     * Rebuild the cache of MBeans by querying all MBeans again.
     * 
     * @throws Exception
     */
    protected void refreshMBeanCache() throws Exception {
        trace.log(TraceLevel.INFO, "Recreating the MBean Cache");
        // The flag is cleared after the query returns. If the query throws, the counter is not
        // incremented and the flag stays set.
        SAPMBeanHelper.queryAllMBeans();
        this.cacheUpdateTries++;
        isMBeanCacheDirty = false;
        return;
    }

    /**
     * Fills the tables of the given database with the current values of the
     * requested measurements.
     */
    public void fetch(java.util.List measurments, Database database) throws com.sydalia.javaperf.metrics.CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "fetch(measurments, database)" });
        try {
            // Any Throwable from the inner fetch, including the initialization and connection
            // errors, reaches the caller as a CollectorException.
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurments, database);
        } catch (Throwable t) {
            throw new CollectorException("fetch", t);
        }

    }

    /**
     * For each measurement, reads its j2eeType property and metric name, gets the matching
     * ObjectNames, reads one attribute value per MBean and adds a row to the metric's current
     * table.
     */
    public void fetch(Connector connector, ConnectorContext context, Parameters params, List measurments,
            Database database) throws Exception {
        // Initialization is retried lazily on each fetch. Because initialize sets the flag only
        // when a connection was obtained, a failed connection shows up here.
        if (!initialized) {
            this.initialize(connector, context);
            if (!initialized) {
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
            }

        }

        // Refreshes at most once per fetch and only while fewer than 10 refreshes have run, so a
        // metric that never resolves cannot trigger a query on every cycle.
        if (isMBeanCacheDirty && cacheUpdateTries < this.maxCacheUpdateTries) {
            this.refreshMBeanCache();
        }

        if (mbeanServerConnection != null) {
            String metricName = null;
            Metric metric = null;
            Iterator metricsIter = measurments.iterator();
            if (metricsIter == null) {
                trace.log(TraceLevel.ERROR, "No Metrics defined");
            }
            while (metricsIter.hasNext()) {
                Measurement curMeasurment = (Measurement) metricsIter.next();

                metric = curMeasurment.getMetric();
                metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                SAPMBeanWrapper wrapper = null;
                ArrayList mbeans = null;
                Properties properties = metric.getMetricDescriptor().getProperties();
                String j2eeType = properties.getString("j2eeType");
                if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                    trace.log(TraceLevel.DIAGNOSTIC, "measurement", new Object[] { "metricName", metricName, "j2eeType", j2eeType });
                }
                Throwable cause = null;
                try {
                    // Errors in the lookup are logged but not rethrown, so one bad measurement
                    // does not stop the others; it is then treated like a missing MBean.
                    wrapper = SAPMBeanHelper.getMBeans(j2eeType, metricName);
                    if (wrapper != null) {
                        mbeans = wrapper.getList();
                    }
                } catch (Throwable th) {
                    cause = th;
                    trace.log(TraceLevel.ERROR, "Error in retrieving MBean from the cache", cause);
                    trace.log(TraceLevel.ERROR, "measurement", new Object[] { "metricName", metricName, "j2eeType", j2eeType });
                }

                // The rows for this measurement are skipped in this cycle and collected after the
                // next refresh, if the MBean turns up.
                if (wrapper == null || mbeans == null) {
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] { "Metric", metricName });
                    // some MBeans were not found, so recreate the cache
                    isMBeanCacheDirty = true;
                } else {
                    String instance = null;

                    Iterator mbeanIter = mbeans.iterator();
                    while (mbeanIter != null && mbeanIter.hasNext()) {
                        ObjectName objectName = (ObjectName) mbeanIter.next();

                        instance = objectName.getKeyProperty("name");
                        Object attributeValue = null;
                        // For a group wrapper the attribute to read is the part of the metric name
                        // after its last dot; otherwise SAPMBeanHelper decides which attribute to
                        // read.
                        if (wrapper.isGroup()) {
                            String attributeName = RulesEngine.parseMetricName(metricName);
                            attributeValue = SAPMBeanHelper.getAttributeByName(objectName, attributeName);
                        } else {
                            attributeValue = SAPMBeanHelper.getAttribute(objectName);
                        }
                        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                            trace.log(TraceLevel.DIAGNOSTIC, "name_value", new Object[] { "instance", instance, "metricName", metricName,
                                    "attributeValue", attributeValue });
                        }
                        Table table = database.getCurrentTable(metricName);
                        // The row label is the instance part of the MBean's name key, or the bare
                        // metric part when none can be cut out.
                        String instanceName = parseInstanceName(instance, RulesEngine.parseGroupName(metricName), RulesEngine
                                .parseMetricName(metricName));
                        Object[] instanceInput = new Object[] { instanceName, "default descr" };
                        Row r = table.add(instanceInput);
                        // A missing value is stored as 0, so every MBean found still yields a row.
                        if (attributeValue == null) {
                            attributeValue = new Integer(0);
                        }
                        // Column index 1 gets the value after the row is created from the name and
                        // a placeholder description.
                        r.setObject(1, attributeValue);
                    }
                }
            }
        } else {
            // Reaching here means destroy dropped the connection after initialization. The
            // exception is wrapped into a CollectorException by the public fetch.
            throw new NullPointerException("Unable to fetch JMX Metrics, the system does not appear to be initialized.");
        }

    }

    /**
     * Extracts the instance part between "/group/" and "/metric" of an MBean
     * name; falls back to the metric name.
     */
    private String parseInstanceName(String instance, String groupName, String metricName) {
        // With instance "\"/grp/inst/met\"", group "grp" and metric "met", the prefix "\"/grp/"
        // has length 6 and "/met\"" is found at index 10, so the result is "inst". Only the prefix
        // length is used; the prefix text itself is not checked against the instance.
        String groupPlusQuote = "\"/" + groupName + "/";
        String metricPlusQuote = "/" + metricName + "\"";
        int lastQuote = instance.indexOf(metricPlusQuote);
        // A suffix that is absent (-1) or starts no later than the prefix length leaves no
        // instance text between them, so the metric name is returned instead.
        if (lastQuote <= groupPlusQuote.length()) {
            return metricName;
        }
        String ret = instance.substring(groupPlusQuote.length(), lastQuote);
        return ret;
    }

    public void evaluate(String service, MetricsExplorer.QueryMBeanServerListener listener) {
        trace.log(TraceLevel.VERBOSE, "in evaluate() version 2 SAP6.4 JMX Metrics");
        try {
            // Any Throwable is logged, so the listener may receive no beans and get no error.
            evaluate(listener);
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "evaluate.unexpected", t);
        }
    }

    public void evaluate(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
        // Replaces the connection used by fetch with a new one built from the current field
        // values.
        mbeanServerConnection = SAPMBeanHelper.getMBeanServerConnection(user, password, host, port);
        if (mbeanServerConnection != null) {
            queryMBeanServer(listener);
        }
    }

    /**
     * mBeansByType maps each type key to a table that maps metric names to lists of ObjectNames.
     * Only the first ObjectName in each list is described, as a sample for that metric.
     */
    protected void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
        Hashtable mBeansByType = SAPMBeanHelper.getAllMBeansByType();
        Enumeration keys = mBeansByType.keys();
        FileBasedEngineConfiguration fileBasedEngineConfig = new FileBasedEngineConfiguration();
        // Attribute descriptors are matched against the metric descriptors of the collector
        // registered under this id in the file-based configuration.
        CollectorID collectorId = new CollectorID("SAP", "6.4");
        MetricsCollectorDescriptor mcd = fileBasedEngineConfig.getCollectorDescriptor(collectorId);
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            trace.log(TraceLevel.INFO, "Key:        " + key);
            Hashtable metrics = (Hashtable) mBeansByType.get(key);
            Enumeration metrickeys = metrics.keys();
            while (metrickeys.hasMoreElements()) {
                String metric = (String) metrickeys.nextElement();
                ArrayList onames = (ArrayList) metrics.get(metric);
                Iterator it = onames.iterator();
                if (it.hasNext()) {

                    ObjectName on = (ObjectName) it.next();
                    BeanDescriptor bd = generateBeanDescriptor(on, metric, mcd);

                    // Metrics with no numeric attribute left after filtering are not reported to
                    // the listener.
                    if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0 && listener != null) {
                        listener.receiveMBeanData(bd);
                    }
                }
            }
        }
    }

    /**
     * Builds the bean descriptor for the given MBean and metric name.
     * 
     */
    public BeanDescriptor generateBeanDescriptor(ObjectName on, String beanName, MetricsCollectorDescriptor metricsDescriptor) {
        // the schema we are going to register the bean to
        MutableSchemaDescriptor sd = (MutableSchemaDescriptor) metricsDescriptor.getSchemaDescriptors().get(0);
        // The metric part is set as the bean name first because configureAttributeDescriptor may
        // copy it as an attribute name. Then it is overwritten with the group part: for
        // "Grp.Metric", attributes see "Metric" and the returned bean is named "Grp".
        BeanDescriptor bd = new BeanDescriptor();
        // the metric part is used as the bean name while the attributes are generated
        bd.setBeanName(RulesEngine.parseMetricName(beanName));
        bd.setSchemaName(sd.getSchemaName());
        bd.setGroupName(RulesEngine.parseGroupName(beanName));
        // retrieve all the attribute details for this bean
        generateBeanAttributeDescriptors(on, bd, metricsDescriptor);
        bd.setBeanName(RulesEngine.parseGroupName(beanName));
        return bd;
    }

    /**
     * generate attribute descriptors for the corresponding bean attributes
     * 
     */
    private void generateBeanAttributeDescriptors(ObjectName on, BeanDescriptor bd, MetricsCollectorDescriptor mcd) {
        try {
            // Runs against the connection from evaluate. Any failure is logged, and bd is then
            // left without the attribute list built here.
            MBeanInfo info = mbeanServerConnection.getMBeanInfo(on);
            MBeanAttributeInfo[] attribs = info.getAttributes();
            // List of BeanAttributeDescriptor
            List list = new ArrayList();
            for (int i = 0; i < attribs.length; i++) {
                BeanAttributeDescriptor bad = null;

                if (RulesEngine.isValidType(attribs[i].getType())) {
                    String attrName = attribs[i].getName();
                    // These names are excluded regardless of case, even when their types are
                    // numeric.
                    if (!attrName.equalsIgnoreCase("MinValue") && !attrName.equalsIgnoreCase("MaxValue") &&

                            !attrName.equalsIgnoreCase("Status") && !attrName.equalsIgnoreCase("StartupState") &&

                            !attrName.equalsIgnoreCase("StartupMode")

                    ) {
                        trace.log(TraceLevel.INFO, "attrName is: " + attrName);
                        bad = new BeanAttributeDescriptor(bd);
                        RulesEngine.configureAttributeDescriptor(on, bad, attribs[i], mcd);
                        list.add(bad);

                    }
                }
            }
            bd.setAttributeDescriptors(list);
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "error in generateBeanAttributeDescriptors" + th.getMessage(), th);
            th.printStackTrace();
        }

    }

    /**
     * Stateless helpers that map MBean attributes to descriptors and split dotted metric names.
     */
    public static class RulesEngine {

        /***********************************************************************
         * Configure the attribute descriptor of an MBean attribute.
         **********************************************************************/
        public static void configureAttributeDescriptor(ObjectName on, BeanAttributeDescriptor bad, MBeanAttributeInfo attribute,
                MetricsCollectorDescriptor metricsDescriptor) {
            String name = attribute.getName();

            // An attribute named "value" in any case, or any attribute of an SAP_MonitorPerNode
            // MBean, is named after its parent bean, which is the metric part while descriptors
            // are built. When the name is not "value", an MBean without a j2eeType key throws
            // NullPointerException here.
            if (name.equalsIgnoreCase("value") || on.getKeyProperty("j2eeType").equalsIgnoreCase("SAP_MonitorPerNode")) {
                // use the parent name as unique attribute name.

                bad.setAttributeName(bad.getParent().getBeanName());
            } else {
                bad.setAttributeName(name);
            }

            String descr = attribute.getDescription();
            // A blank or missing description falls back to the ObjectName text, so every
            // descriptor has one.
            if (isNull(descr)) {
                descr = on.toString();
            }
            bad.setDescription(descr);
            bad.setAttributeType(attribute.getType());
            // Properties are set before matching because setConfigured reads only the name and the
            // parent group.
            setProperties(on, bad);
            setConfigured(bad, metricsDescriptor);
        }

        /**
         * Treats null and whitespace-only strings alike, for example "  " gives true.
         */
        public static boolean isNull(String value) {
            if (value == null) {
                return true;
            }
            if (value.trim().equals("")) {
                return true;
            }
            return false;
        }

        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor mcd) {
            // Searches the metric descriptors in list order and stops at the first one whose
            // metric part equals the attribute name exactly and whose group part matches the
            // parent group ignoring case.
            List list = mcd.getMetricDescriptors();
            boolean foundMetric = false;
            // search the metrics specified in the metricset definition
            if (list != null) {
                Iterator iterator = list.iterator();
                BeanDescriptor parent = bad.getParent();
                while (iterator != null && iterator.hasNext()) {
                    MetricDescriptor md = (MetricDescriptor) iterator.next();
                    String attributeName = RulesEngine.parseMetricName(md.getMetricName());
                    String groupName = RulesEngine.parseGroupName(md.getMetricName());
                    // if we have a matching attribute and group name configure
                    // the attribute
                    if (bad.getAttributeName().equals(attributeName) && parent.getGroupName().equalsIgnoreCase(groupName)) {
                        bad.setConfigured(true);
                        bad.setMetricClassType(MetricClassType.findByClassName(md.getClassName()));
                        bad.setUnitType(md.getUnitType());
                        foundMetric = true;
                        break;
                    }
                }
                // if the bad is not configured
                if (!foundMetric) {
                    // An attribute with no matching descriptor is still listed, but as
                    // unconfigured with PASS_THRU class type and an empty unit.
                    bad.setConfigured(false);
                    bad.setMetricClassType(MetricClassType.PASS_THRU);
                    bad.setUnitType("");
                }
            } else {
                // With no descriptor list the configured flag, class type and unit are not set at
                // all.
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }

        private static void setProperties(ObjectName on, BeanAttributeDescriptor bad) {
            HashMap map = new HashMap();
            // Records only the MBean's j2eeType, the key fetch reads from a metric descriptor's
            // properties to look up MBeans.
            String j2eeType = on.getKeyProperty("j2eeType");
            map.put("j2eeType", j2eeType);
            bad.setProperties(map);

        }

        public static String parseMetricName(String metricName) {
            // The index after the last dot, or 0 when there is none: "a.b.c" gives "c", and "abc"
            // is returned whole.
            int last = metricName.lastIndexOf('.') + 1;
            return metricName.substring(last, metricName.length());
        }

        public static String parseGroupName(String metricName) {
            int last = metricName.lastIndexOf('.');
            // A dot at index 0 or no dot returns the whole name: "a.b.c" gives "a.b", and ".x"
            // gives ".x".
            if (last > 0) {
                return metricName.substring(0, last);
            } else {
                return metricName;
            }
        }

        /***********************************************************************
         * Determine if the attribute has a valid type of int, long, short,
         * float, double, byte or their wrapper classes.
         * 
         **********************************************************************/
        public static boolean isValidType(String type) {
            // Exact string match, so "int" and "java.lang.Integer" pass but "java.lang.Number" or
            // "boolean" do not.
            for (int i = 0; i < RulesEngine.validTypes.length; i++) {
                if (type.equals(RulesEngine.validTypes[i])) {
                    return true;
                }
            }
            SAPConnector.trace.log(TraceLevel.DIAGNOSTIC, "invalid.attribute", new Object[] { "type", type });
            return false;
        }

        /**
         * list of valid types
         */
        final static private String[] validTypes = { "int", "long", "short", "float", "double", "byte", "java.lang.Integer",
                "java.lang.Long", "java.lang.Short", "java.lang.Float", "java.lang.Double", "java.lang.Byte" };

    }

    /**
     * Holds the class stored by the trace initializer; this declaration has no initializer, so it
     * does not reset that value.
     */
    static Class sapConnectorClass;

    static Class loadClass(String paramString) {
        try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            // Class.forName reports a missing class as a checked exception, which is rethrown as
            // an unchecked error with the original as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
        }
    }

}
