/*
 * Reads numeric attribute values from MBeans registered in the first MBeanServer of the running
 * JVM and writes them as rows into per-metric result tables. It also walks every registered MBean
 * to build bean and attribute descriptors for an explorer listener. The connector sets itself up
 * lazily: fetch calls initialize, which finds the MBeanServer and fills the shared type registry.
 * RulesEngine stores the MBean type, attribute name and key-property list as properties on each
 * attribute descriptor. fetch later reads those same properties from each metric descriptor to
 * find the MBeans and attribute to sample.
 */
package com.sydalia.javaperf.metrics.plugin.extension.tomcat;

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

public class TC5Connector extends AbstractConnector
{
	/**
	 * One logger shared by every instance and by the nested RulesEngine.
	 */
	private static final Trace trace = Trace.getInstance(TC5Connector.class);

	// if initialization fails, fetch tries it again on its next call
	boolean initialized = false;

	/**
	 * Stays null until getMBeanServer finds a server, and every JMX query and attribute read here
	 * goes through it.
	 */
	private MBeanServer server;

	/**
	 * Static, so all connector instances and RulesEngine share one registry from type name to
	 * MBeanType. It stays empty until some instance runs initialize.
	 */
	private static HashMap mbeanTypes = new HashMap();

	public TC5Connector()
	{
		super();
	}

	public void initialize(
		Connector connector,
		ConnectorContext context)
		throws Exception
	{
		// getMBeanServer also assigns the server field itself, because it calls getMBeans, which
		// reads that field.
		server = getMBeanServer(context);

		if (server == null) {
			throw new NullPointerException("MBeanServer lookup failed");
		}

		// Each call puts the same five keys again, replacing the earlier MBeanType objects in the
		// shared map.
		createMBeanTypes();

		// The flag is set only after the lookup and the registry both succeed, so an exception
		// above leaves it false.
		initialized = true;
	}

	/**
	 * Fetch the measurement metircs
	 */
	public void fetch(List measurements, Database database)
		throws CollectorException
	{
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {"fetch(measurments, database)"});
		try {
			// Parameters come from the stored connector context, and any Throwable, including
			// runtime errors from JMX reads, reaches the caller wrapped in a CollectorException.
			fetch(this, getConnectorContext(),
			getConnectorContext().getParameters(), measurements, database);
		} catch (Throwable unexpected) {
			throw new CollectorException("fetch", unexpected);
		}
	}

	public void fetch(Connector connector,
					  ConnectorContext context,
					  Parameters parameters,
					  List measurements,
					  Database results) throws Exception
	{

		if (!initialized)
		{
			// If initialize throws, the exception propagates and initialized stays false, so the
			// next fetch retries the whole setup.
			initialize(connector, context);
			if (!initialized)
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
		}

		if (server != null)
		{

			Iterator metricsIter = measurements.iterator();

			if (metricsIter == null) {
				throw new NullPointerException("No Metrics defined");
			}

			Metric metric;
			List keyProperties;
			while (metricsIter.hasNext())
			{
				Measurement curMeasurment = (Measurement) metricsIter.next();
				metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

				Set mbeans = null;
				Properties props = metric.getMetricDescriptor().getProperties();
				// These three property names are the ones RulesEngine.setProperties writes, and
				// the key-property value is split on commas, so "name,worker" gives a two-element
				// list.
				String beanType = props.getString(RulesEngine.MBEAN_TYPE);
				String attribute = props.getString(RulesEngine.ATTRIBUTE);
				keyProperties = props.getDelimitedProperty(RulesEngine.KEY_PROPERTY, ",");

				trace.log(TraceLevel.VERBOSE, "measurement",
				new Object[]{"metricName",metricName,
				"MBeanType",beanType,
				"attribute",attribute});

				try
				{
					// A lookup failure is only logged, and mbeans stays null, so the measurement
					// is skipped like one with no matching beans.
					mbeans = getMBeans(beanType);
				} catch (Exception e)
				{
					trace.log(TraceLevel.ERROR, "unexpected", e);
				}

				if (mbeans == null || mbeans.size() < 1)
				{
					trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...",
					new Object[]{"MBean",beanType,"Metric",metricName});
					// Skipping moves on to the next measurement instead of failing the whole
					// fetch.
					continue;
				}

				trace.log(TraceLevel.VERBOSE, "MBean(s) found", new Object[]{"count",new Integer(mbeans.size())});

				// We have found 1 or more matches for this beanType
				// query for the attributes and report metrics..
				Iterator mbeanIter = mbeans.iterator();

				while (mbeanIter != null &&
				mbeanIter.hasNext())
				{
					ObjectName objectName = (ObjectName) mbeanIter.next();
					// The instance name joins the ObjectName values of the key properties with
					// underscores, in list order. For keys [host, path] on
					// host=localhost,path=/app it is "localhost_/app". With an empty key list it
					// stays "".
					String instance = "";

					// determine the name of this particular instance
					Iterator propsIter = keyProperties.iterator();
					while (propsIter != null &&
					propsIter.hasNext())
					{
						instance = instance + objectName.getKeyProperty((String) propsIter.next());
						if (propsIter.hasNext()) instance = instance + "_";
					}
					// Any JMX exception here leaves both loops, so measurements after this one get
					// no rows in this cycle.
					Object attributeValue = server.getAttribute(objectName, attribute);

					trace.log(TraceLevel.VERBOSE, "name_value",
					new Object[]{"instance",instance,"attribute",attribute,"attributeValue",attributeValue});

					// Each MBean adds one row to the metric's current table, keyed by instance
					// name and bean type. The raw attribute value goes into column 1 unconverted.
					Table table = results.getCurrentTable(metricName);
					Object[] key = new Object[] {instance, beanType};
					Row row = table.add(key);
					row.setObject(1, attributeValue);
				}
			}
		}
		else
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
	}

	public void destroy() {
	}

	private void createMBeanTypes()
	{
			// Only these five type names get an MBeanType, so setProperties adds a key-property
			// only for beans of these types.
			mbeanTypes.put("Servlet", new MBeanType("Servlet"));
			mbeanTypes.put("ThreadPool", new MBeanType("ThreadPool"));
			mbeanTypes.put("Manager", new MBeanType("Manager"));
			mbeanTypes.put("RequestProcessor", new MBeanType("RequestProcessor"));
			mbeanTypes.put("GlobalRequestProcessor", new MBeanType("GlobalRequestProcessor"));
	}

	// Query all beans and keep those whose j2eeType or type matches
	private Set getMBeans(String type) {

		Set beans = new HashSet();
		// queryNames with two null arguments returns every registered name, so each call scans the
		// whole server and filters in Java.
		Set allBeans = server.queryNames(null,null);

		trace.log(TraceLevel.DEBUG, this, "mbeans.by.type",
						new Object[]{"type", type,
						             "count", new Integer(allBeans.size())});

		Iterator iter = allBeans.iterator();
		while (iter.hasNext()) {
			ObjectName name = (ObjectName)iter.next();

			trace.log(TraceLevel.DIAGNOSTIC, this, "mbean.objectname",
							new Object[]{"ON",name});

			//check for entries...
			String keyProp = name.getKeyProperty("j2eeType");
			trace.log(TraceLevel.DIAGNOSTIC, this, "mbean.j2eeType",
							new Object[]{"j2eeType",keyProp});
			// The type key is tried when j2eeType is absent or differs, so a bean matches if
			// either property equals the requested type.
			if (keyProp != null && type.equals(keyProp)) {
					beans.add(name);
			}
			else {
				keyProp = name.getKeyProperty("type");
				trace.log(TraceLevel.DIAGNOSTIC, this, "mbean.type",
								new Object[]{"type",keyProp});
				if (keyProp != null && type.equals(keyProp))
					beans.add(name);
			}
		}
		return beans;
	}

	/**
	 * collect every ObjectName that has a j2eeType or type key property
	 * @return
	 */
	private Set getAllMBeans()
	{
		// Unlike getMBeans, this keeps a name if either property is present at all.
		// RulesEngine.getAggregationKey therefore never returns null for the names returned here.
		Set beans = new HashSet();
		Set allBeans = server.queryNames(null,null);
		ObjectName name;

		Iterator iter = allBeans.iterator();
		while (iter.hasNext()) {
			name = (ObjectName)iter.next();

			//check for entries...
			String keyProp = name.getKeyProperty("j2eeType");
			trace.log(TraceLevel.DIAGNOSTIC, this, "mbean.j2eeType",
							new Object[]{"j2eeType",keyProp});
			if (keyProp != null)
				beans.add(name);
			else
			{
				keyProp = name.getKeyProperty("type");
				trace.log(TraceLevel.DIAGNOSTIC, this, "mbean.type",
								new Object[]{"type",keyProp});
				if (keyProp != null)
					beans.add(name);
			}
		}

		return beans;
	}

	private MBeanServer getMBeanServer(ConnectorContext context)
	throws AttributeNotFoundException,
	InstanceNotFoundException,
	MBeanException,
	ReflectionException
	{
		// A null agent id asks for every MBeanServer created through the factory in this JVM, and
		// the first one in the list is used.
		List servers = MBeanServerFactory.findMBeanServer(null);

		if (servers != null &&
		servers.size() > 0)
		{
			// The field is set here, not just returned, because getMBeans below queries through
			// the server field.
			server = (MBeanServer)servers.get(0);
			if (server != null) trace.log(TraceLevel.INFO, this, "MBeanServer Found");
		}

		if (server == null)
		{
			trace.log(TraceLevel.INFO, this, "MBeanServer NOT Found");
		}
		else
		{
			// get the name of the mbeanserver
			Set delegateBeans = getMBeans("MBeanServerDelegate");
			if (delegateBeans != null)
			{
				Iterator iter = delegateBeans.iterator();
				// Only the first delegate found is read, and its MBeanServerId is logged, not
				// stored.
				ObjectName objectName = (ObjectName) iter.next();
				Object id = server.getAttribute(objectName, "MBeanServerId");
				trace.log(TraceLevel.INFO, this, "mbean.server.id",
								new Object[] {id});
			}
		}
		return server;
	}

	/**
	 * extract MBean metadata from the local MBeanServer and report it
	 * to the listener.
	 */
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		try{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});

		// Only the exact text "queryMBeanServer(1)" triggers a query, and other strings do
		// nothing. Any failure, including one from the listener, is logged and swallowed.
		if (evalString!=null
				&& ("queryMBeanServer(1)".equals(evalString)))
			queryMBeanServer(listener);
		}
		catch(Throwable t)
		{
			trace.log(TraceLevel.ERROR, "evaluate.unexpected", t);
		}
	}

	/**
	 * This method will loop through the MBeanServer for each matching MBean,
	 * extract information and report it to the listener.
	 *
	 * @throws InstanceNotFoundException
	 * @throws IntrospectionException
	 * @throws ReflectionException
	 */

	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws InstanceNotFoundException, IntrospectionException, ReflectionException{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
		Set allMBeans = getAllMBeans();
		HashMap types = new HashMap();
		BeanDescriptor bd = null;

		// The collector descriptor is reloaded from the file-based configuration on every query,
		// keyed by collector id TOMCAT and version 5.0.
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("TOMCAT", "5.0"));

		if (allMBeans != null)
		{
			Iterator iter = allMBeans.iterator();
			while (iter.hasNext())
			{
				ObjectName mbean = (ObjectName) iter.next();
				String currentKey = RulesEngine.getAggregationKey(mbean);
				trace.log(TraceLevel.DIAGNOSTIC, "mbean.keyproperty", new Object[]{currentKey});
				// The first ObjectName seen for each aggregation key represents that key. Because
				// the names come from a HashSet, which instance of a type gets described is not
				// fixed.
				if (types.get(currentKey) == null) { // collect only one object name for MBeans of the same type
					types.put(currentKey, mbean);
					bd = generateBeanDescriptor(mbean, currentKey, metrics);
					// A bean is reported only if it has at least one attribute of a primitive
					// numeric type.
					if(bd!=null&&bd.getAttributeDescriptors()!=null&&bd.getAttributeDescriptors().size()>0)
						listener.receiveMBeanData(bd);
				}
			}
		}
	}

	/**
	 * generate all of the BeanDescriptor information for a single MBean
	 *
	 * @param mbean
	 * @return
	 */
	private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanDescriptor"});
		// The schema name always comes from the first schema descriptor, and the cast needs that
		// entry to be a MutableSchemaDescriptor.
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);

		BeanDescriptor bd = new BeanDescriptor();
		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());

		generateBeanAttributeDescriptors(mbean, bd, metrics);
		return bd;
	}

	/**
	 * generate the attribute descriptor information for a specific MBean
	 *
	 * @param mbean
	 */
	private void generateBeanAttributeDescriptors(ObjectName mbean,
																				BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics)
																					throws InstanceNotFoundException, IntrospectionException, ReflectionException
	{
		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
		// Attribute metadata is read live from the server, so a bean unregistered since the name
		// query makes this throw InstanceNotFoundException.
		MBeanInfo info = server.getMBeanInfo(mbean);

		MBeanAttributeInfo[] attribs = info.getAttributes() ;
		List list  = new ArrayList();

		for (int i = 0; i < attribs.length; i++) {

			// Attributes are filtered on their declared type name, so a long attribute passes but
			// one declared as java.lang.Long is dropped.
			if(RulesEngine.isValidType(attribs[i].getType())) {
				BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i],  metrics);
				list.add(bad);
			}
		}
		beanDescriptor.setAttributeDescriptors(list);
	}

public static class RulesEngine
{
	/**
	 * Matched by exact string against MBeanAttributeInfo type names, so only primitive numeric
	 * declarations count.
	 */
	private static final String[] validTypes = {"int", "long", "short", "float", "double", "byte"};
	/**
	 * Order sets priority: a name that has both properties is grouped under its j2eeType.
	 */
	private static final String[] aggregationKeys = {"j2eeType", "type"};
	private static final String KEY_PROPERTY= "key-property";
	private static final String MBEAN_TYPE = "MBeanType";
	private static final String ATTRIBUTE = "attribute";

	/**
	 * Returns the first aggregation key property the name carries, or null if it has neither.
	 */
	public static String getAggregationKey(ObjectName mbean)
	{
		trace.log(TraceLevel.DEBUG, "enter", new Object[]{"getAggregationKey"});

		String aggregationKey = null;
		for(int i=0;i<aggregationKeys.length;i++){
			aggregationKey = mbean.getKeyProperty(aggregationKeys[i]);
			if(aggregationKey!=null)
				break;
		}
		return aggregationKey;
	}

	public static boolean isValidType(String candidate)
	{

		for(int i=0;i<validTypes.length;i++){
			if(candidate.equals(validTypes[i]))
				return true;
		}

		trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});
		return false;
	}

	public static boolean isValidMBeanType(String mbeanTypeName)
	{
		// Returns false for every name until an initialize call has filled the shared registry.
		return mbeanTypes.get(mbeanTypeName) != null;
	}

	/**
	 * The name is set first because both setProperties and setConfigured read it back from the
	 * descriptor.
	 */
	public static void configureAttributeDescriptor(ObjectName mbean,
																	BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute,
																	MetricsCollectorDescriptor metrics)
		{
			// set the attributeName
			beanAttributeDescriptor.setAttributeName(attribute.getName());

			// set the description
			beanAttributeDescriptor.setDescription(attribute.getDescription());

			// set the attribute type
			beanAttributeDescriptor.setAttributeType(attribute.getType());

			// add the required configuration properties
			setProperties(mbean, beanAttributeDescriptor);

			// determine if this attribute will be generated by default
			setConfigured(beanAttributeDescriptor, metrics);
		}

	/**
	 * determine if the attribute descriptor should be generated by default
	 *
	 * @param bad
	 * @param metrics
	 */
	private static void setConfigured(
		BeanAttributeDescriptor bad,
		MetricsCollectorDescriptor metrics)
	{
		trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});

		// search the appAnly list of metrics - conduct a linear search
		// to see if we find a match.  If we do, mark the attribute configured
		List metricDescriptors = metrics.getMetricDescriptors();
		String name;
		String group;
		boolean attributeFound = false;

		if (metricDescriptors != null)
		{
			Iterator iter = metricDescriptors.iterator();
			MetricDescriptor metric;
			BeanDescriptor parent = bad.getParent();

			while (iter != null && iter.hasNext())
			{
				// Each configured metric name is split at its last dot, so "Servlet.requestCount"
				// gives group "Servlet" and name "requestCount".
				metric = (MetricDescriptor) iter.next();

				// grab the name
				name = parseMetricName(metric.getMetricName());

				// grab the group
				group = parseGroupName(metric.getMetricName());

				trace.log(TraceLevel.DIAGNOSTIC, "metric",
									new Object[] {"group", group, "name", name});

				// does the name match?
				Properties props = metric.getProperties();
				String beanName = props.getString(MBEAN_TYPE);
				// A match needs the metric's MBeanType property to equal the bean's aggregation
				// key and the attribute name to equal the part after the last dot. Only the first
				// match is used.
				if (beanName != null &&
				beanName.equals(parent.getBeanName()) &&
				bad.getAttributeName().equals(name))
				{
					bad.setConfigured(true);
					// The group is on the parent descriptor, so it is shared by all attributes of
					// the bean. A matched attribute overwrites it.
					parent.setGroupName(group);
					trace.log(TraceLevel.DIAGNOSTIC, "metric.classname",
									new Object[]{metric.getClassName()});
					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
					bad.setUnitType(metric.getUnitType());
					attributeFound = true;
					break;
				}
			}

			// if we don't find a match, set the attribute to false and
			// assign the defaults
			if (!attributeFound)
			{
				bad.setConfigured(false);
				// An unmatched attribute sets the group to the bean name only if no group was set
				// yet, so it never replaces a group set by a match.
				if (parent.getGroupName() == null)
				parent.setGroupName(bad.getParent().getBeanName());
				bad.setMetricClassType(MetricClassType.PASS_THRU);
				bad.setUnitType("");
			}
		}
		else
		  trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
	}

	/**
	 * set the properties for each attribute
	 * @param mbean
	 * @param bad
	 */
	private static void setProperties(
		ObjectName mbean,
		BeanAttributeDescriptor bad)
	{
		// initialize the Properties to set the attribute name
		HashMap props = new HashMap();

		// determine the MBean type
		String mbeanTypeName = getAggregationKey(mbean);
		// MBeanType holds the aggregation key, which is the j2eeType or type value used for
		// grouping, and fetch uses it to look beans up again.
		props.put(MBEAN_TYPE, mbeanTypeName);
		props.put(ATTRIBUTE, bad.getAttributeName());

		trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("findingType: ").append(mbeanTypeName).toString());
		// Only types added by createMBeanTypes are found here, so other beans get no key-property
		// entry.
		MBeanType mbeanType = (MBeanType) mbeanTypes.get(mbeanTypeName);

		// add the appropriate key property
		if (mbeanType != null)
		{
			List keyProps = mbeanType.getKeyProperties();
			if (keyProps != null)
			{
				StringBuffer keyBuffer = new StringBuffer();
				Iterator iter = keyProps.iterator();
				while (iter != null && iter.hasNext())
				{
					String keyProperty = (String)iter.next();
					keyBuffer.append(keyProperty);
					if (iter.hasNext()) keyBuffer.append(",");
				}
				// Key properties are joined with commas, so [name, worker] becomes "name,worker",
				// the form fetch splits back into a list.
				props.put(KEY_PROPERTY, keyBuffer.toString());
			}
		}

		bad.setProperties(props);
	}

	/**
	 * return the metric portion of the name
	 *
	 * @param metricName
	 * @return
	 */
	public static String parseMetricName(String metricName)
	{
		// lastIndexOf returns -1 when there is no dot, so start becomes 0 and the whole name comes
		// back. "a.b.c" gives "c".
		int start = metricName.lastIndexOf('.') + 1;
		return metricName.substring(start, metricName.length());
	}

	/**
	 * return the group name portion of the metricName
	 *
	 * @param metricName
	 * @return
	 */
	public static String parseGroupName(String metricName)
	{
		int end = metricName.lastIndexOf('.');
		// With no dot, end is -1 and substring throws StringIndexOutOfBoundsException. "a.b.c"
		// gives "a.b".
		return metricName.substring(0, end);
	}
}

}
