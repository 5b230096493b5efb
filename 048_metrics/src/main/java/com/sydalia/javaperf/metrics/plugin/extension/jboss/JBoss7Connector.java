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

public class JBoss7Connector extends AbstractConnector
{

    private static final Trace		trace	                     = Trace
	                                                                     .getInstance(JBoss7Connector.class);

    boolean					initialized	                 = false;
    static MBeanServer				server;

    // constructor
    public JBoss7Connector()
    {
	super();
    }

    public void initialize(Connector agent, ConnectorContext context)
	    throws Exception
    {
	// The server field is static, so every instance shares the last server looked up;
	// getMBeanServer also assigns it directly.
	JBoss7Connector.server = getMBeanServer(context);

	// A failed lookup throws here, so initialized stays false and the next fetch tries
	// initializing again.
	if (JBoss7Connector.server == null)
	{
	    throw new NullPointerException("MBeanServer lookup failed");
	}

	this.initialized = true;
    }

    /**
     * Collects the values of the requested metrics into the database.
     */
    public void fetch(List measurements, Database database)
	    throws CollectorException
    {
	// Any failure below, checked or not, reaches the caller only as a CollectorException.
	trace
		.log(TraceLevel.DIAGNOSTIC, this, "enter",
			new Object[] { "fetch(measurments, database)" });

	try
	{
	    fetch(this, getConnectorContext(), getConnectorContext()
		    .getParameters(), measurements, database);
	}
	catch (Throwable unexpected)
	{
	    throw new CollectorException("fetch", unexpected);
	}

	return;
    }

    public void fetch(Connector agent, ConnectorContext context,
	    Parameters p, List measurements, Database results) throws Exception
    {
	String canonicalName,
	metricName,
	instance,
	attribute,
	instanceNameKeyProperty;

	// Initialization is lazy and retried on every fetch until a lookup succeeds; initialize throws
	// rather than returning with initialized still false.
	if (!this.initialized)
	{
	    initialize(agent, context);

	    if (!this.initialized)
	    {
		throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
	    }
	}

	if (JBoss7Connector.server != null)
	{

	    // loop through each measurement.
	    Iterator metricsIter = measurements.iterator();

	    if (metricsIter == null)
	    {
		throw new NullPointerException("No Metrics defined");
	    }

	    // process each measurement/metric
	    while (metricsIter.hasNext())
	    {
		Measurement curMeasurment = (Measurement) metricsIter.next();

		Metric metric = curMeasurment.getMetric();

		metricName = curMeasurment.getMeasurementDescriptor()
		.getMetricName();

		// Stays null when the canonical name cannot be parsed, which skips this measurement
		// without stopping the others.
		Set mbeans = null;
		Properties props = metric.getMetricDescriptor().getProperties();
		canonicalName = props.getString("canonicalName");

		attribute = props.getString("attribute");

		instanceNameKeyProperty = props
		.getString("instanceNameKeyProperty");

		/**
		 * Generic way to get the Values from the
		 * MBeans
		 */
		JBoss7Connector.trace
		.log(TraceLevel.VERBOSE, "measurement", new Object[] {"metricName",metricName, "canonicalName",canonicalName, "attribute",attribute, "instanceNameKeyProperty",instanceNameKeyProperty});

		// try to get the mbeans, but don't' choke if none found
		try
		{
		    // A pattern name may match several MBeans; each match becomes its own row. An empty
		    // set adds no rows at all.
		    mbeans = getMBeans(canonicalName);
		}
		catch (Exception e)
		{
		    JBoss7Connector.trace
		    .log(TraceLevel.ERROR, "unexpected", e);
		}

		// if no mbeans found then skip ahead.
		if (mbeans == null)
		{
		    JBoss7Connector.trace
		    .log(TraceLevel.DEBUG, "MBean(s) not found, can not report metrics...", new Object[] { "canonicalName", canonicalName, "Metric", metricName });
		    continue;
		}

		JBoss7Connector.trace.log(TraceLevel.DEBUG, "MBean(s) found", new Object[] { "count", new Integer(mbeans.size()) });

		// iterate through the mbeans found
		Iterator mbeanIter = mbeans.iterator();
		while (mbeanIter != null && mbeanIter.hasNext())
		{
		    ObjectName objectName = (ObjectName) mbeanIter.next();
		    // Null when the MBean lacks the key property, and that null is then stored as the
		    // instance part of the row index.
		    instance = objectName
			    .getKeyProperty(instanceNameKeyProperty);

		    Object attributeValue = null;

		    try
		    {
		        // Read failures are swallowed on purpose: one unreadable MBean leaves only its own
		        // row out. A null value is treated the same way.
		        attributeValue = JBoss7Connector.server
		                .getAttribute(objectName, attribute);
		    }
		    catch (Throwable t)
		    {
		    }

		    if (attributeValue != null)
		    {
			JBoss7Connector.trace.log(TraceLevel.VERBOSE, "name_value", new Object[]{"instance",instance, "attributeValue",attributeValue});
			Table table = results.getCurrentTable(metricName);

			// Rows are keyed by instance and canonical name, so two MBeans with the same instance
			// value under one pattern share an index.
			Object index[] = { instance,
				canonicalName };

			Row row = table.add(index);

			// Column 1 holds the raw attribute value, with no conversion.
			row.setObject(1, attributeValue);
		    }
		}
	    }
	}
	else
	{
	    throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
	}
    }

    /**
     * Logs the shutdown; there is nothing to release.
     */
    public void destroy()
    {
	JBoss7Connector.trace.log(TraceLevel.INFO, this, "enter",
		new Object[] { "destroy()" });
	return;
    }

    /**
     * Returns the MBeans matching the canonical name, or null if the name is
     * invalid.
     */
    private Set getMBeans(String canonicalName)
    {
	Set beans = new HashSet();

	ObjectName name = null;

	try
	{
	    name = new ObjectName(canonicalName);

	    beans = JBoss7Connector.server.queryNames(name, null);

	    return beans;
	}
	catch (Throwable t)
	{
	    JBoss7Connector.trace.log(TraceLevel.ERROR, new StringBuffer()
		    .append("Invalid canonical name: ").append(canonicalName)
		    .toString(), t);
	}

	return null;
    }

    /**
     * Returns all MBeans that have a j2eeType key property.
     */
    private Set getAllMBeans()
    {
	Set beans = new HashSet();

	String keyProp = "";

	// A null name and a null query match every registered MBean.
	Set allBeans = JBoss7Connector.server.queryNames(null, null);

	for (Iterator iter = allBeans.iterator(); iter.hasNext();)
	{
	    ObjectName name = (ObjectName) iter.next();
	    keyProp = name.getKeyProperty("j2eeType");

	    // Only MBeans carrying j2eeType pass. This guarantees that the aggregation key read later
	    // in queryMBeanServer is never null.
	    if (keyProp != null)
	    {
		beans.add(name);
	    }
	}
	return beans;
    }

    /**
     * Looks up the platform MBeanServer and stores it in server.
     */
    private MBeanServer getMBeanServer(ConnectorContext context)
    {
	Class s_mbeanServerFactoryClass;

	try
	{
	    trace.log(
		    TraceLevel.DIAGNOSTIC,
		    "loading javax.management.MBeanServerFactory");

	    // Use ManagementFactory.getPlatformMBeanServer()
	    s_mbeanServerFactoryClass = context.getClassLoader().loadClass(
		    "java.lang.management.ManagementFactory");

	    trace.log(TraceLevel.DIAGNOSTIC, "getMethod(getPlatformMBeanServer)");

	    Method findMethod = s_mbeanServerFactoryClass.getMethod(
		    "getPlatformMBeanServer", null);

	    trace.log(TraceLevel.DIAGNOSTIC, "invoke()");

	    JBoss7Connector.server = (MBeanServer) findMethod
		    .invoke(null, null);

	    if (JBoss7Connector.server != null)
	    {
		trace.log(TraceLevel.INFO, this, "MBeanServer Found");
	    }
	    else
	    {
		trace.log(TraceLevel.INFO, this, "MBeanServer NOT Found");
	    }
	}
	catch (Exception e)
	{
	    trace.log(TraceLevel.ERROR, new StringBuffer()
		    .append("getMBeanServer,").append(e.getMessage())
		    .toString());
	}

	return JBoss7Connector.server;
    }

    /**
     * Executes the request named by evalString. Only "queryMBeanServer(1)"
     * is supported.
     * 
     * @param evalString
     *                String naming the request
     * @param listener
     *                QueryMBeanServerListener used by caller to receive MBean
     *                data
     */
    public void evaluate(String evalString,
	    MetricsExplorer.QueryMBeanServerListener listener)
    {
	JBoss7Connector.trace.log(TraceLevel.DEBUG, "method.enter",
		new Object[] { "evaluate" });

	if (evalString != null)
	{
	    // Only this exact string is acted on. Null or any other request is ignored without notice
	    // to the listener.
	    if ("queryMBeanServer(1)".equals(evalString))
	    {
		queryMBeanServer(listener);
	    }
	}
    }

    /**
     * Executes query method to generate BeanDescriptors for all valid
     * attributes in every MBean returned. The descriptors are sent back to the
     * caller through the listener
     * 
     * @param listener
     */
    private void queryMBeanServer(
	    MetricsExplorer.QueryMBeanServerListener listener)
    {
	Set allMBeans = null;
	List descriptors = null;
	ObjectName mbean = null;
	String currentKey = "";

	JBoss7Connector.trace.log(TraceLevel.DEBUG, "method.enter",
		new Object[] { "queryMBeanServer" });

	allMBeans = getAllMBeans();

	HashMap types = new HashMap();

	// specify the collector to load descriptors
	FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
	// Descriptors always come from the JBOSS 7.0 collector configuration, whatever server is
	// actually running.
	MetricsCollectorDescriptor metrics = engineConfig
		.getCollectorDescriptor(new CollectorID(
			"JBOSS",
			"7.0"));

	// process only one MBean for each type
	if (allMBeans != null)
	{
	    for (Iterator iter = allMBeans.iterator(); iter.hasNext();)
	    {
		mbean = (ObjectName) iter.next();
		// The aggregation key is j2eeType, so currentKey is the MBean's j2eeType value.
		currentKey = mbean
			.getKeyProperty(RulesEngine.getAggregationKey());

		// Only the first MBean seen for each j2eeType is described. Its descriptors stand for
		// every other MBean of that type, and which one comes first depends on set iteration
		// order.
		if (types.get(currentKey) == null)
		{
		    // not found
		    types.put(currentKey, mbean);

		    // process this mbean
		    descriptors = generateBeanDescriptors(mbean, currentKey,
			    metrics);

		    if (descriptors != null)
		    {
			// process each descriptor
			for (Iterator iter2 = descriptors.iterator(); iter2 != null
				&& iter2.hasNext();)
			{
			    BeanDescriptor bd = (BeanDescriptor) iter2.next();

			    // Descriptors with no qualifying getters are not sent to the listener.
			    if ((bd.getAttributeDescriptors() != null)
				    && bd.getAttributeDescriptors().size() > 0)
			    {
				listener.receiveMBeanData(bd);
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Builds a BeanDescriptor for every statistic found in the Stats
     * attributes of the MBean
     * 
     * @param mbean
     * @param currentKey
     *                aggregation key
     * @return List containing BeanDescriptors for all valid attributes
     */
    private List generateBeanDescriptors(ObjectName mbean, String currentKey,
	    MetricsCollectorDescriptor metrics)
    {
	List descriptors = new ArrayList();
	MBeanInfo info = null;
	Stats statistic = null;

	try
	{
	    info = JBoss7Connector.server.getMBeanInfo(mbean);

	    MutableSchemaDescriptor schema;
	    // generate common descriptor
	    schema = (MutableSchemaDescriptor) metrics
	    .getSchemaDescriptors().get(0);

	    // Only Stats-typed attributes pass the test below, so primitive attributes are never
	    // described here.
	    MBeanAttributeInfo attribs[] = info.getAttributes();

	    for (int i = 0; i < attribs.length; i++)
	    {
		if (RulesEngine.isValidType(attribs[i].getType())
			&& attribs[i].getType().equals(RulesEngine.J2EE_STAT))
		{
		    // Any exception ends the scan of this MBean. Descriptors already built are still
		    // returned.
		    statistic = (Stats) JBoss7Connector.server.getAttribute(
			    mbean, attribs[i].getName());

		    if (statistic != null)
		    {

			trace.log(TraceLevel.DIAGNOSTIC,
				RulesEngine.ATTRIBUTE_FOUND, new Object[] { attribs[i].getName() });

			Statistic[] stats = statistic.getStatistics();

			// Each Statistic yields a separate BeanDescriptor, all sharing the MBean's j2eeType as
			// bean name.
			for (int j = 0; j < stats.length; j++)
			{
			    BeanDescriptor beanDescriptor = new BeanDescriptor();
			    beanDescriptor.setBeanName(currentKey);

			    beanDescriptor.setSchemaName(schema
				    .getSchemaName());

			    RulesEngine.processStat(mbean, beanDescriptor,
				    stats[j], metrics);
			    descriptors.add(beanDescriptor);
			}
		    }
		    else
		    {
			trace.log(TraceLevel.DIAGNOSTIC,
				RulesEngine.ATTRIBUTE_NOT_FOUND,
				new Object[] { attribs[i].getName() });
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    trace.log(TraceLevel.ERROR, new StringBuffer()
	    .append("generateBeanDescriptors,").append(e.getMessage())
	    .toString());
	}

	return descriptors;
    }

    /**
     * Rules used to turn J2EE statistics of the MBeans into bean descriptors:
     * 
     * -   relies solely on the MetricsCollectorDescriptor to match up properties
     *     for JMX attributes.
     * 
     * -   Uses the j2eeType key property as the aggregation key.
     */
    public static class RulesEngine
    {

	private static final String aggregationKey = "j2eeType";

	private static final String J2EE_STAT = "javax.management.j2ee.statistics.Stats";
	/**
	 * These are compared against Class.toString(), which gives "long" for a primitive but
	 * "interface ..." or "class ..." for a reference type. In processStat, therefore, only
	 * primitive getters match.
	 */
	private static final String validTypes []=
	{ "int", "long", "short", "float", "double", "byte",J2EE_STAT };

	private static final String ATTRIBUTE_FOUND = "attribute.found";
	private static final String ATTRIBUTE_NOT_FOUND = "attribute.not.found";
	private static final String VALID_ATTRIBUTE = "valid.attribute";
	private static final String INVALID_ATTRIBUTE = "invalid.attribute";

	public static String getAggregationKey()
	{
	    return aggregationKey;
	}

	/**
	 * verifies if the type is supported as a metric.
	 * 
	 * @param candidate
	 * @return boolean
	 */
	public static boolean isValidType(String candidate)
	{
	    boolean valid = false;

	    for (int i = 0; i < validTypes.length; i++)
	    {
		if (candidate.equals(validTypes [i]))
		{
		    valid = true;

		    JBoss7Connector.trace.log(TraceLevel.DEBUG, RulesEngine.VALID_ATTRIBUTE, new Object[] { "type", candidate });
		    return valid;
		}
	    }
	    JBoss7Connector.trace.log(TraceLevel.DEBUG, RulesEngine.INVALID_ATTRIBUTE, new Object[] { "type", candidate });
	    return valid;
	}

	/**
         * Process Stat is used to process any statistics objects found
         * within a Bean.  For each getter method within the Stat, a separate <BeanAttributeDescriptor>
         * is added to the <BeanDescriptor>.
	 */
	public static void processStat(ObjectName mbean,
		BeanDescriptor beanDescriptor, Statistic stat,
		MetricsCollectorDescriptor metrics)
	{
	    Method methods [];

	    JBoss7Connector.trace.log(TraceLevel.DEBUG, "processStat.name", new Object[] { stat.getName() });

	    HashMap descriptors = new HashMap();

	    // get an array of the methods found in the J2EEStat
	    methods = stat.getClass().getMethods();

	    // process each method
	    for (int i = 0; i < methods.length; i++)
	    {
		JBoss7Connector.trace.log(TraceLevel.DEBUG, "method.name", new Object[] { methods [i].getName(),
			methods [i].getReturnType().toString() });

		if (isValidType(methods [i].getReturnType().toString())
			&& methods [i].getName().toString().startsWith("get"))
		{

		    JBoss7Connector.trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[] { methods [i].getName() });

		    BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);

		    // The name is the statistic name, "_", then the getter name without "get". For
		    // example, statistic CreateCount with getCount gives "CreateCount_Count".
		    bad.setAttributeName(new StringBuffer()
			    .append(stat.getName()).append("_").append(
				    methods [i].getName().substring(3,
					    methods [i].getName().length()))
			    .toString());

		    bad.setDescription(stat.getDescription());
		    bad.setAttributeType(methods [i].getReturnType().toString());
		    // This must run before setProperties, which reads the metric class type that
		    // setConfigured assigns.
		    setConfigured(bad, metrics);
		    setProperties(mbean, bad);
		    // Keyed by attribute name, so a repeated name keeps only the last descriptor.
		    descriptors.put(bad.getAttributeName(), bad);
		}
	    }

	    // need to add each BeanAttributeDescriptor to the BeanDescriptor
	    for (Iterator iter = descriptors.values().iterator(); iter != null
		    && iter.hasNext();)
	    {
		beanDescriptor
			.addAttributeDescriptor((BeanAttributeDescriptor) iter
				.next());
	    }
	}

	/**
         * Attempts to find a matching Metric Descriptor in the Metrics Collector Descriptor.
         * If a match is found, the Bean Attribute Descriptor will be set to<configured> .
         * 
         * Only the Bean Attribute Descriptor Name and MBean Type property are currently checked to
         * see if there is a match.
	 */
	private static void setConfigured(BeanAttributeDescriptor bad,
		MetricsCollectorDescriptor metrics)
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

		// Metric names are split at their last dot. For example, RandomCSS.B1.invocations gives
		// group RandomCSS.B1 and name invocations.
		String name = parseMetricName(metric.getMetricName());
		String group = parseGroupName(metric.getMetricName());

		JBoss7Connector.trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"candidate.group",group, "candidate.name",name, "parent.group",parent.getGroupName(), "parent.name",parent.getBeanName()});

		String beanName = metric.getProperties()
			.getString("MBeanType");

		// A match needs both the MBeanType property equal to the bean's j2eeType and the last
		// metric-name segment equal to the attribute name. The first match wins.
		if (beanName != null && beanName.equals(parent.getBeanName()))
		{
		    if (bad.getAttributeName().equals(name))
		    {
			bad.setConfigured(true);
			// The parent group comes from the matching metric's name prefix, so the last matched
			// attribute sets it for the whole bean.
			parent.setGroupName(group);

			JBoss7Connector.trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"className",metric.getClassName(), "unitType",metric.getUnitType()});

			bad.setMetricClassType(MetricClassType
				.findByClassName(metric.getClassName()));

			bad.setUnitType(metric.getUnitType());
			attributeFound = true;
			break;
		    }
		}
	    }
	    if (!attributeFound)
	    {
		bad.setConfigured(false);

		// The parent (bean) group will be set to it's bean name,
		// since
		// it wasn't determined one from a Metric Descriptor.
		if (parent.getGroupName() == null)
		    parent.setGroupName(bad.getParent().getBeanName());
		// Unmatched attributes are treated as J2EE statistics with an empty unit, so setProperties
		// always builds stat-name and method-name for them.
		bad.setMetricClassType(MetricClassType.J2EE_STAT);
		bad.setUnitType("");
	    }
	}
	else
	    trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
	}

	/**
         * Add properties needed to extract the Statistic methods through a J2EESTat object.
         * The attribute name is split at '_' into the stat name and the getter name.
         * e.g.   Stat_Count => stat-name Stat, method-name getCount
	 * 
	 * @param bad
	 */
	private static void setProperties(ObjectName mbean,
		BeanAttributeDescriptor bad)
	{
	    HashMap props = new HashMap();

	    String mbeanType = mbean
		    .getKeyProperty(RulesEngine.getAggregationKey());

	    props.put("MBeanType", mbeanType);

	    if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT))
	    {
		props.put("attribute",
			"stats");
		String statName, methodName;
		// Splits at the first '_'. For example, "CreateCount_Count" gives stat-name CreateCount
		// and method-name getCount.
		statName = bad.getAttributeName().substring(
			0,
			bad.getAttributeName().indexOf(
				"_"));
		methodName = bad
			.getAttributeName()
			.substring(
				bad.getAttributeName().indexOf(
					"_") + 1,
				bad.getAttributeName().length());

		props.put("stat-name", statName);
		props.put("method-name", new StringBuffer()
			.append("get").append(methodName).toString());
	    }
	    else
		props.put("attribute", bad
			.getAttributeName());

	    bad.setProperties(props);
	}

	/**
         * returns the name portion of a metricName
         * e.g.  RandomCSS.B1.invocations returns invocations
	 * 
	 * @param metricName
	 * @return name portion
	 */
	public static String parseMetricName(String metricName)
	{
	    // With no dot, lastIndexOf gives -1, so start is 0 and the whole name is returned.
	    int start = metricName.lastIndexOf('.') + 1;
	    return metricName.substring(start, metricName.length());
	}

	/**
         * returns group portion of a metric name
         * e.g. RandomCSS.B1.invocations returns RandomCSS.B1
	 * 
	 * @param metricName
	 * @return group portion
	 */
	public static String parseGroupName(String metricName)
	{
	    // There must be at least one dot: with none, end is -1 and substring throws
	    // StringIndexOutOfBoundsException.
	    int end = metricName.lastIndexOf('.');
	    return metricName.substring(0, end);
	}
    }
}
