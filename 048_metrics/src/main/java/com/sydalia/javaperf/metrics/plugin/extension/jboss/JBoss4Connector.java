/*
 * Collects attribute values from MBeans of an MBean server into per-metric result tables, and
 * describes the J2EE statistics those MBeans expose to an explorer listener. The first fetch
 * locates the server by reflection on MBeanServerFactory through the context's class loader and
 * stores it in a static field that all instances share. For each measurement, fetch reads the
 * MBeanType and attribute properties of its metric, selects MBeans whose j2eeType key matches, and
 * adds one row per MBean with a non-null value. evaluate walks one MBean per distinct j2eeType and
 * turns every statistic of its Stats attributes into bean descriptors through RulesEngine, which
 * marks attributes as configured when they match a metric descriptor of the JBOSS 3.2 collector.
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
 * Implementation of the JBoss Metrics Connector.
 */
public class JBoss4Connector extends AbstractConnector
{
	/**
	 * The Class object is loaded once through classForName and cached in jboss4ConnectorClass, and
	 * the trace is bound to it; a failed load surfaces as NoClassDefFoundError during class
	 * initialization.
	 */
	private static final Trace trace = Trace.getInstance(JBoss4Connector.jboss4ConnectorClass == null ? (JBoss4Connector.jboss4ConnectorClass = classForName("com.sydalia.javaperf.metrics.plugin.extension.jboss.JBoss4Connector")) : JBoss4Connector.jboss4ConnectorClass);
	
	/**
	 * Per instance, while server below is static, so one instance's lookup is visible to every
	 * other instance.
	 */
	boolean initialized = false;
	static MBeanServer server;
	
	/**
	 * Sets initialized only after a non-null server is found; a failed lookup throws
	 * NullPointerException and leaves initialized false, so the next fetch tries again.
	 */
	public void initialize(Connector c, ConnectorContext cc) throws Exception
	{
		server = getMBeanServer(cc);

		if (null == server)
		{
			throw new NullPointerException("MBeanServer lookup failed");
		}
		
		initialized = true;
	}
		
	/**
	 * Fetch counter data for the given measurements from the MBeanServer.
	 */
	public void fetch(List measurements, Database database) throws CollectorException
	{
		trace.log(TraceLevel.DIAGNOSTIC,this,"enter", new Object[] {"fetch(measurments, database)"});
		
		try
		{
			// Any Throwable from the full fetch, including lookup failures and runtime errors, is
			// wrapped in CollectorException so callers see a single checked type.
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		}
		catch(Throwable t)
		{
			throw new CollectorException("fetch", t);
		}
	}

	public void fetch(Connector c, ConnectorContext cc,
					  Parameters parameters, List measurements, Database results)
		throws Exception
	{
		if(!initialized)
		{
			initialize(c, cc);
			if(!initialized)
			{
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}	
		}
	
		// server is static and can already be set by another instance, so this checks the shared
		// field rather than this instance's flag.
		if (server != null)
		{
			Iterator metricsIter = measurements.iterator();
			if (metricsIter == null) throw new NullPointerException("No Metrics defined");

			while (metricsIter.hasNext())
			 {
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
				try
				{	mbeans = getMBeans(beanType);					
				} catch (Exception e)
				{
					trace.log(TraceLevel.ERROR, "unexpected", e);
				}
				
				// getMBeans returns an empty set rather than null when nothing matches, so null
				// here means it threw; an empty set just produces no rows.
				if (mbeans == null) 
				{
					trace.log(TraceLevel.INFO,"MBean(s) not found, can not report metrics...", new Object[] {"MBean", beanType, "Metric", metricName});
					continue;
				}
				trace.log(TraceLevel.INFO, "MBean(s) found", new Object[] {"count", new Integer(mbeans.size())});
				Iterator mbeanIter = mbeans.iterator();
				while (mbeanIter != null && mbeanIter.hasNext())
				{
					// Find mbean id
					ObjectName objectName = (ObjectName) mbeanIter.next();
					// The name key property becomes the row's instance key and is null for MBeans
					// without one.
					String instance = objectName.getKeyProperty("name");
					Object attributeValue = null;
					// Every failure to read the attribute is swallowed, and it yields no row, just
					// as a null value does.
					try { attributeValue = server.getAttribute(objectName, attribute);}
					catch (Throwable t) { }
					
					if (attributeValue != null)
					{ 
						trace.log(TraceLevel.VERBOSE, "name_value", new Object[] {"instance", instance, "attributeValue", attributeValue});
						// Each MBean adds a row keyed by {instance, beanType} with the value in
						// column 1; for example, name=Orders and MBeanType EntityBean give key
						// {"Orders", "EntityBean"}.
						Table table = results.getCurrentTable(metricName);
						Object [] key = new Object [] { instance,beanType};
						Row row = table.add(key);
						row.setObject(1,attributeValue);
					}
				}
			}  //end-while
		} //end-if
		else
		{
			// Reached only when no server is set after initialization, and reported as
			// NullPointerException, which the outer fetch wraps.
			throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}
	}
	
	/**
	 * Only traces; the static server reference stays set for other instances.
	 */
	public void destroy()
	{
		trace.log(TraceLevel.INFO,this,"enter", new Object[] {"destroy()"});
	}

	/**
	 * Returns the MBeans with a particular type.
	 * @param type JBoss type, e.g. MessageDrivenBean. 
	 * @return Set of MBean names
	 */
	private Set getMBeans(String type)
	{
		// Queries every registered name (null pattern, null query) and keeps those whose j2eeType
		// equals type exactly and case-sensitively; a null type throws once any MBean has a
		// j2eeType key.
		Set beans = new HashSet();
		Set allBeans = server.queryNames(null,null);
		Iterator iter = allBeans.iterator();
		while (iter.hasNext())
		{
			ObjectName name = (ObjectName)iter.next();
			String keyProp = name.getKeyProperty("j2eeType");
			if (keyProp != null)
			{
				if (type.equals(keyProp))
					beans.add(name);
			}		
		} //end-while
		return beans;
	}
	
	private Set getAllMBeans()
	{
		// Same scan as getMBeans, but keeps every name that has any j2eeType key.
		Set beans = new HashSet();
		Set allBeans = server.queryNames(null,null);
		Iterator iter = allBeans.iterator();
		while (iter.hasNext())
		{
			ObjectName name = (ObjectName)iter.next();
			String keyProp = name.getKeyProperty("j2eeType");
			if (keyProp != null)
			{
				beans.add(name);
			}		
		} //end-while
		return beans;
	}

	/**
	 * It looks for the MBeanServer.
	 * @return MBeanServer
	 */
	private MBeanServer getMBeanServer(ConnectorContext cc)
	{
		
       
       try 
       {
           trace.log(TraceLevel.DIAGNOSTIC, "loading javax.management.MBeanServerFactory");
           // The factory class is loaded through the context's class loader rather than this
           // class's own loader, and findMBeanServer is called reflectively with a null agent id,
           // which asks for all registered servers.
           Class mbeanServerFactory =
               cc.getClassLoader().loadClass("javax.management.MBeanServerFactory");

           trace.log(TraceLevel.DIAGNOSTIC, "getMethod(findMBeanServer)");
           Method findMethod = mbeanServerFactory.getMethod("findMBeanServer",
                                              new Class[] { String.class });
           trace.log(TraceLevel.DIAGNOSTIC, "invoke()");
           ArrayList servers = (ArrayList) findMethod.invoke(null,
        		   												new Object[] { null });
           // Takes the first server found; when the list is null the static field keeps its
           // previous value, which is then returned.
           if (servers != null)
           {
        	   server = (MBeanServer)servers.get(0);
        	   if (server != null) 
        		   trace.log(TraceLevel.INFO,this,"MBeanServer Found");
        	   else
        		   trace.log(TraceLevel.INFO,this,"MBeanServer NOT Found");
           }
       }
       catch (Exception e) 
       {
           // Reflection and lookup errors are only logged, so the caller receives whatever server
           // was set before, possibly null.
           trace.log(TraceLevel.ERROR,"getMBeanServer," + e.getMessage());
       }
		return server;
	}
	
	/**
	 * After all metrics are created, at start-up, this method gets called so the Construction Bean
	 * can be populated.
	 */
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		trace.log(TraceLevel.DEBUG, "method.enter", new  Object[] {"evaluate"});
		// Only this exact string triggers a query; any other value, including null, does nothing.
		if (evalString != null && "queryMBeanServer(1)".equals(evalString))
		{
			queryMBeanServer(listener);
		}
	}
	
	private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener)
	{
		trace.log(TraceLevel.DEBUG, "method.enter", new  Object[] {"queryMBeanServer"});
		// here, we iterate through the mbeans and find all the manageable ones.
		Set allMBeans = getAllMBeans();
		// Maps each j2eeType value to the first MBean met with it; HashSet iteration order is
		// unspecified, so which MBean represents a type can differ between runs.
		HashMap types = new HashMap();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		// A fresh file-based configuration is read on every call, and the JBOSS 3.2 collector
		// descriptor supplies the metric descriptors used for matching.
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor((new CollectorID("JBOSS", "3.2")));
		if (allMBeans != null)
		{
			Iterator iter = allMBeans.iterator();   
			while (iter.hasNext())
			{
				ObjectName mbean = (ObjectName) iter.next();
				
				String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
				if (types.get(currentKey) == null)
				{
					types.put(currentKey, mbean);
					List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);
					if(descriptors != null) {
						Iterator iter2 = descriptors.iterator();
						while (iter2 != null && iter2.hasNext())
						{
							BeanDescriptor bd = (BeanDescriptor)iter2.next();
							// Descriptors without attributes are not sent to the listener.
							if (bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0)
								listener.receiveMBeanData(bd);
						}
					}
				}
			}			
		}
	}
	
	
	/**
	 * Each MBean found is processed in this method.
	 * @param mbean the MBean to inspect
	 * @param currentKey the aggregation key value of the MBean
	 * @param metrics the collector descriptor holding the configured metrics
	 * @return list of bean descriptors, one per statistic
	 */
	private List generateBeanDescriptors(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics)
	{
		// Only attributes declared exactly as Stats are expanded; isValidType also accepts
		// primitive types, but those are skipped by the inner check.
		List descriptors = new ArrayList();
		try
		{
			MBeanInfo info =  server.getMBeanInfo(mbean);
			// All descriptors take their schema name from the first schema descriptor of the
			// collector.
			MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);
			MBeanAttributeInfo [] attribs = info.getAttributes();
			for (int i=0;i<attribs.length;i++)
			{
				if (RulesEngine.isValidType(attribs[i].getType()))
				{
					if (attribs[i].getType().equals("javax.management.j2ee.statistics.Stats"))
					{
							Stats statistic = (Stats)server.getAttribute(mbean, attribs[i].getName());
							if (statistic != null)
							{
								trace.log(TraceLevel.DIAGNOSTIC,"attribute.found", new Object [] { attribs[i].getName() });
								Statistic [] stats = statistic.getStatistics();
								for (int j=0;j<stats.length;j++)
								{
									BeanDescriptor beanDescriptor = new BeanDescriptor();
									beanDescriptor.setBeanName(currentKey);
									beanDescriptor.setSchemaName(schema.getSchemaName());
									RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
									descriptors.add(beanDescriptor);
								}
							}
							else
							{
								trace.log(TraceLevel.DIAGNOSTIC,"attribute.not.found", new Object [] { attribs[i].getName() });
							}
					}
				}
			}
		}
		
		catch (Exception e)
		{
			// An exception stops the scan of the remaining attributes, and the descriptors built
			// so far are still returned.
			trace.log(TraceLevel.ERROR, "generateBeanDescriptors," + e.getMessage());
		}
		return descriptors;
	}
	
	/**
	 * Hides from the connector how we determine each metric.
	 *
	 */
	public static class RulesEngine
	{

		/**
		 * Compared with MBeanAttributeInfo type names and with Class.toString() of getter return
		 * types; toString gives a bare name such as "long" only for primitives, so processStat
		 * accepts only primitive getters.
		 */
		private final static String [] validTypes = new String[] {"int", "long", "short", "float", "double", "byte", "javax.management.j2ee.statistics.Stats" };
		private final static String aggregationKey = "j2eeType"; 
		
		public static String getAggregationKey()
		{
			return aggregationKey;
		}

		/**
		 * A null candidate throws NullPointerException from equals.
		 */
		public static boolean isValidType(String candidate)
		{
			for (int i=0;i<validTypes.length;i++)
			{
				if (candidate.equals(validTypes[i]))
				{
					trace.log(TraceLevel.DEBUG, "valid.attribute", new Object[] { "type", candidate});
					return true;
				}
			}
			trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] { "type", candidate});
			return false;
		}
		
		/**
		 * Every public get-prefixed method with a primitive return type becomes an attribute named
		 * statName_suffix; for example, a stat named CreateCount with getCount() returning long
		 * gives CreateCount_Count of type long. Attributes are collected in a HashMap keyed by
		 * name, so duplicate names collapse and the order they are added in is unspecified.
		 */
		public static void processStat(ObjectName mbean, BeanDescriptor beanDescriptor, Statistic stat, MetricsCollectorDescriptor metrics)
		{
			trace.log(TraceLevel.DEBUG, "processStat.name", new Object[] {stat.getName()});
			HashMap descriptors = new HashMap();
			// Iterate through all the methods of this stat.
			Method [] methods = stat.getClass().getMethods();
			for (int i=0;i<methods.length;i++)
			{
				trace.log(TraceLevel.DEBUG, "method.name", new Object[] { methods[i].getName(), methods[i].getReturnType().toString()});
				if (isValidType(methods[i].getReturnType().toString()) && methods[i].getName().toString().startsWith("get"))
				{
					trace.log(TraceLevel.DIAGNOSTIC, "method.found", new Object[] {methods[i].getName()});
					BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
					bad.setAttributeName(new StringBuffer().append(stat.getName()).append("_").append(methods[i].getName().substring(3,methods[i].getName().length())).toString());
					bad.setDescription(stat.getDescription());
					bad.setAttributeType(methods[i].getReturnType().toString());
					// setConfigured must run first, because setProperties reads the metric class
					// type that it sets.
					setConfigured(bad, metrics);
					setProperties(mbean, bad);
					descriptors.put(bad.getAttributeName(), bad);
				}
			}
			Iterator iter = descriptors.values().iterator();
			while (iter != null && iter.hasNext())
			{
				beanDescriptor.addAttributeDescriptor((BeanAttributeDescriptor)iter.next());
			}
		}

		@SuppressWarnings("unchecked")
		private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
		{
			//here we will set it to configured; but we do that by comparing data from the descriptor
			//we need a better a better way to do this other than sequential search.
			trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
			// Linear search: a metric matches when its MBeanType property equals the parent's bean
			// name (the j2eeType) and the text after the last dot of its name equals the attribute
			// name. For example, "EJB.CreateCount_Count" matches CreateCount_Count and sets the
			// group to "EJB".
			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false;
			if (metricDescriptors != null)
			{
				Iterator iter = metricDescriptors.iterator();
				BeanDescriptor parent = bad.getParent();
				while (iter != null && iter.hasNext())
				{
					MetricDescriptor metric = (MetricDescriptor)iter.next();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());

					trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] { "candidate.group", group,
							"candidate.name", name, "parent.group", parent.getGroupName(), "parent.name", parent.getBeanName()});

					String beanName = metric.getProperties().getString("MBeanType");
					if (beanName != null && beanName.equals(parent.getBeanName()))
					{
						if (bad.getAttributeName().equals(name))
						{
							bad.setConfigured(true);
							parent.setGroupName(group);
							trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"className", metric.getClassName(),
									"unitType", metric.getUnitType()});
							bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
							bad.setUnitType(metric.getUnitType());
							attributeFound = true;
							break;
						}
					}
				}
				// Unmatched attributes become unconfigured J2EE_STAT with an empty unit, and the
				// parent's group falls back to its bean name unless a match already set one.
				if (!attributeFound)
				{
					bad.setConfigured(false);
					if (parent.getGroupName() == null) parent.setGroupName(bad.getParent().getBeanName());
					bad.setMetricClassType(MetricClassType.J2EE_STAT);
					bad.setUnitType("");
				}			}
			else
			{
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}
		
		/**
		 * J2EE_STAT attributes are split at the first underscore, so CreateCount_Count gives
		 * stat-name CreateCount and method-name getCount; other attributes keep their full name as
		 * the attribute property.
		 */
		private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad)
		{
			//Additional properties and schemaindex need to be set here.
			// In addition, we need to figure out a way to determine between configured and non configured.
			HashMap props = new HashMap();
			String mbeanType = mbean.getKeyProperty(getAggregationKey());
			props.put("MBeanType", mbeanType);
			if (bad.getMetricClassType().equals(MetricClassType.J2EE_STAT))
			{
				props.put("attribute", "stats");
				String statName = bad.getAttributeName().substring(0,bad.getAttributeName().indexOf("_"));
				String methodName = bad.getAttributeName().substring(bad.getAttributeName().indexOf("_") + 1, bad.getAttributeName().length());
				props.put("stat-name", statName);
				props.put("method-name", new StringBuffer().append("get").append(methodName).toString());
			}
			else
			{
				props.put("attribute", bad.getAttributeName());
			}
			bad.setProperties(props);
		}

		/**
		 * Returns the text after the last dot; without a dot lastIndexOf gives -1, start becomes
		 * 0, and the whole name is returned.
		 */
		public static String parseMetricName(String metricName)
		{
			int start = metricName.lastIndexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}

		/**
		 * Returns the text before the last dot; without a dot end is -1 and substring throws
		 * StringIndexOutOfBoundsException.
		 */
		public static String parseGroupName(String metricName)
		{
			int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}
	}
	/**
	 * Loads a class object by classname.
	 * @param className fully-qualified classname
	 * @return a class object
	 * @exception NoClassDefFoundError wraps a caught ClassNotFoundException
	 */
	static  Class classForName(String className) {
		// Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError with
		// the cause attached, so it can be called from a static field initializer.
		try { return Class.forName(className); }
		catch(ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe); }
	}
	
	/**
	 * Holds the Class object used to build the trace; it stays null until the trace field's
	 * initializer sets it.
	 */
	static Class jboss4ConnectorClass;
}
