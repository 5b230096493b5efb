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
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

/**
 * This class connects to WLS v8.1
 *
 */
public class WLS81Connector extends AbstractConnector
{
	//  Static reference to debugging
	private static final Trace trace = Trace.getInstance(WLS81Connector.connectorClass == null? (connectorClass = loadClass("com.sydalia.javaperf.metrics.plugin.extension.bea.wls.WLS81Connector")) : WLS81Connector.connectorClass);

	// Whether or not we were successfully able to initialize
	boolean initialized = false;

	// Internal references for the server and its runtime MBean
	private java.lang.Object txManager;
	private MBeanHome mbeanHome;
	private String serverName;
	private String serverPort;
	private WebLogicMBean runtimeMBean;
	private String runtimeMBeanName;
	private String localRuntimeMBeanName;

	/**
	 * Implementation of initialize method
	 *
	 * @param connector
	 * @param context
	 * @exception Exception
	 */
	public void initialize( Connector connector, ConnectorContext context ) throws Exception
	{
		// Attempt to locate the MBeanHome instance
		mbeanHome = WLS81MBeanHelper.getMBeanHome(context);

		if( mbeanHome == null )
		{
			throw new java.lang.NullPointerException("MBeanHome lookup failed");
		}

		setServerInfo();

		// Set only after setServerInfo completes, so any lookup failure leaves the connector
		// uninitialized. The next fetch then retries initialization.
		initialized = true;
	}


	/**
	 * Implementation of fetch method
	 *
	 * @param measurments
	 * @param database
	 * @exception CollectorException
	 */
	public void fetch( final List measurments, final Database database ) throws CollectorException
	{
		trace.log(TraceLevel.DIAGNOSTIC,this,"enter",new Object[]{ "fetch(measurments, database)" });

		try
		{
			// Wraps everything, including Errors, in CollectorException so one failed collection
			// does not propagate raw to the caller.
			fetch(this,getConnectorContext(),getConnectorContext().getParameters(), measurments, database);
		}
		catch( Throwable x )
		{
			throw new CollectorException("fetch",x);
		}
		return;
	}


	/**
	 * Implementation of Component.fetch method
	 *
	 * @param connector
	 * @param context
	 * @param parameters
	 * @param measurements
	 * @param results
	 * @exception Exception
	 */
	public void fetch( final Connector connector, final ConnectorContext context, final Parameters parameters, final List measurements, final Database results ) throws Exception
	{
		// Abort if not initialized
		if( initialized == false )
		{
			// Attempt to initialize
			initialize( connector, context );
			// initialize either throws or sets initialized, so in practice this branch is not
			// reached.
			if( initialized == false )
			{
				throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}
		}

		if( mbeanHome != null )
		{
			trace.log(TraceLevel.VERBOSE,"MBeanHome is valid");
		}
		else
		{
			throw new java.lang.NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
		}

		Object[] keyPart = null;

		Iterator metricsIter = measurements.iterator();
		if( metricsIter == null )
		{
			throw new java.lang.NullPointerException("No Metrics defined");
		}

		// Cycle through each measurement
		while( metricsIter.hasNext() )
		{
			Measurement curMeasurment = (Measurement) metricsIter.next();
			Metric      metric = curMeasurment.getMetric();



			String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

			// Set of WebLogicMBeans
			Set mbeans = null;
			Properties props = metric.getMetricDescriptor().getProperties();
			String bean = props.getString("MBeanName");

			trace.log(TraceLevel.VERBOSE,"measurement", new Object[] {"metricName",metricName,"MBeanName",bean });

			// Attempt to retrieve whatever MBeans match on the following...
			try
			{
				// Query mbean home and return set of matching beans
				mbeans = WLS81MBeanHelper.getMBeans( bean, runtimeMBeanName, localRuntimeMBeanName );
			}
			catch( Exception ex )
			{
				// Log it
				trace.log(TraceLevel.ERROR,"unexpected",ex);
			}

			// If still null, put up message and continue...collect other metrics
			if( mbeans == null )
			{
				trace.log(TraceLevel.INFO,"MBean(s) not found, can not report metrics...", new Object[] {"MBean",bean,"Metric",metricName });

				// next one please
				continue;
			}

			Iterator mbeanIter = mbeans.iterator();

			// Cycle through WebLogicMBeans
			while( mbeanIter != null && mbeanIter.hasNext() )
			{
				WebLogicMBean mbean = (WebLogicMBean) mbeanIter.next();

				WebLogicObjectName objectName = mbean.getObjectName();
				if( WLS81MBeanHelper.isWebLogicObjectName(objectName) == false )
				{
					trace.log(TraceLevel.VERBOSE,"MBean is not a WebLogicMBean, skipping...");

					// skip to next one...
					continue;
				}

				// Get instance name
				String instance = objectName.getName();

				// Get the attribute value
				Object attributeValue = WLS81MBeanHelper.getAttribute(mbean,RulesEngine.parseMetricName(metricName));

				trace.log(TraceLevel.VERBOSE,"name_value", new Object[] {"instance",instance,"metricName",metricName,"attributeValue",attributeValue });

				// Retrieve table for metric
				Table table = results.getCurrentTable(metricName);

				// Generate key for instance
				keyPart   = new Object[] { instance, bean };

				// Add the row...
				Row row =  table.add(keyPart);

				// Set value at index 1
				row.setObject(1,attributeValue);
			} // while more MBeans to be processed
		} // while more measurements to be processed

	} // end of Component.fetch(Connector, ConnectorContext, Parameters, List, Database)

	public void destroy()
	{
	}

	/**
	 * Sets the serverName and serverPort variables, extracted from the
	 * string form of the TransactionManager.
	 */
	private void setServerInfo() throws Exception
	{
		trace.log(TraceLevel.VERBOSE,"enter",new Object[]{"setServerInfo()" });

		txManager = WLS81MBeanHelper.getTXManager();

		if( txManager != null )
		{
			String txString = txManager.toString();

			// Each of '[', '+' and ':' is a delimiter, and empty tokens are dropped. The code
			// expects the server name as the second token and the port as the fourth; the first
			// and third are discarded. At least five tokens are required, so a shorter string
			// fails instead of picking the wrong fields.
			StringTokenizer tok = new StringTokenizer(txString,"[+:]");
			if( tok != null && tok.countTokens() >= 5 )
			{
				tok.nextToken();

				serverName = tok.nextToken();
				tok.nextToken();
				serverPort = tok.nextToken();

				trace.log(TraceLevel.VERBOSE,"name_value", new Object[] { "serverName", serverName, "serverPort", serverPort} );

				setServerRuntimeBean(serverName,serverPort);
			}
			else
			{
				throw new Exception("Unexpected number of tokens, cannot extract server and listen port from TransactionManager " + txString );
			}
		}
		else
		{
			throw new NullPointerException("Could not find weblogic.transaction.TransactionManager");
		}
	}

	/**
	 * Finds and sets the correct ServerRuntime for the given server name.
	 * If more than one ServerRuntime exists, the lookup fails unless an
	 * instance matches both the specified serverName and serverPort.
	 */
	private void setServerRuntimeBean(String serverName, String serverPort) throws Exception
	{
		trace.log(TraceLevel.VERBOSE,"enter",new Object[]{"setServerRuntimeBean()" });

		// Find the ServerRuntime for this VM
		Set allBeans = WLS81MBeanHelper.getBeansByType("ServerRuntime");
		if( allBeans != null )
		{
			Iterator beansIter = allBeans.iterator();
			// With exactly one ServerRuntime it is taken without checking name or port. With zero,
			// the loop below finds nothing and the check after the branch throws.
			if( allBeans.size() == 1 )
			{
				runtimeMBean = (WebLogicMBean) beansIter.next();
				runtimeMBeanName = runtimeMBean.getName().trim();
				trace.log(TraceLevel.VERBOSE,"Using the following ServerRuntime",new Object[] { "name",runtimeMBeanName });
			}
			else
			{
				while( beansIter != null && beansIter.hasNext() )
				{
					WebLogicMBean mbean = (WebLogicMBean) beansIter.next();

					String candidateName = mbean.getName().trim();
					Integer candidatePort = (Integer) mbean.getAttribute("ListenPort");


					// Log the two
					trace.log(TraceLevel.VERBOSE,"Looking for", new Object[] {"name", serverName, "port", serverPort });


					// Both name and port must match, because several ServerRuntime beans can share
					// a name. The port is compared as text, so serverPort must be exactly the
					// decimal form of ListenPort, with no padding or spaces. A bean without a
					// ListenPort gives null here and throws NullPointerException.
					if( serverName.equals(candidateName) && serverPort.equals(candidatePort.toString()) )
					{
						trace.log(TraceLevel.VERBOSE,"Found", new Object[] {"name", candidateName, "port", candidatePort });
						runtimeMBean = mbean;
						runtimeMBeanName =  candidateName;

						break;
					}
					else
					{
						trace.log(TraceLevel.VERBOSE,"NOT Found", new Object[] {"name", candidateName, "port", candidatePort });
					}
				} // loop through beans
			} // End else: more than one server instance
		} // End If allBeans

		// Reached with runtimeMBean still null when no bean matched or allBeans was null, so
		// initialization fails here. Because initialized stays false, the next fetch tries again.
		if( runtimeMBean != null && runtimeMBeanName != null )
		{
			// Null if the JVM was started without -Dweblogic.Name; it is passed on to the MBean
			// queries unchanged.
			localRuntimeMBeanName = System.getProperty("weblogic.Name");

			trace.log(TraceLevel.DEBUG,"weblogic.name",new Object[] { localRuntimeMBeanName});
		}
		else
		{
			throw new java.lang.NullPointerException("Unable to retrieve the ServerRuntime MBean for "+serverName);
		}
	}

	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		trace.log(TraceLevel.DEBUG,"method.enter",new Object[] { "evaluate"});

		if( evalString != null )
		{
			// Only this exact command string triggers a query; any other string, or null, is
			// ignored.
			if( "queryMBeanServer(1)".equals(evalString) )
			{
				queryMBeanServer(listener);
			}
		}
	}

	private void queryMBeanServer( MetricsExplorer.QueryMBeanServerListener listener )
	{
		trace.log(TraceLevel.DEBUG,"method.enter",new Object[] { "queryMBeanServer"});

		// Determine set of all WLS MBeans
		Set allMBeans = WLS81MBeanHelper.getAllMBeans(runtimeMBeanName, localRuntimeMBeanName);

		// WLS8 uses Aggregation Key for Name
		HashMap types = new HashMap();

		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBLOGIC","8.1"));

		if( allMBeans != null )
		{
			Iterator iter = allMBeans.iterator();

			while( iter.hasNext() )
			{
				WebLogicMBean mbean = (WebLogicMBean) iter.next();

				// One descriptor is sent per distinct "Type" key property, built from the first
				// MBean seen of that type. Later MBeans of the same type are skipped even if they
				// have other attributes. A null key, when the property is absent, also takes just
				// one slot.
				String currentKey = mbean.getObjectName().getKeyProperty(RulesEngine.getAggregationKey());

				// If this is a unique bean
				if( types.get(currentKey) == null )
				{
					// Add it to the list,bean name is the key
					types.put(currentKey, mbean);

					BeanDescriptor bd = generateBeanDescriptor(mbean, currentKey, metrics);

					// Types with no numeric attributes are not reported to the listener.
					if( bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0 )
					{
						listener.receiveMBeanData(bd);
					}
				}
			}
		}
	}

	private BeanDescriptor generateBeanDescriptor(WebLogicMBean mbean, String currentKey, MetricsCollectorDescriptor metrics)
	{
		trace.log(TraceLevel.DEBUG,"method.enter",new Object[] { "generateBeanDescriptor"});

		// Use the first schema
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor)  metrics.getSchemaDescriptors().get(0);

		BeanDescriptor bd = new BeanDescriptor();

		bd.setBeanName(currentKey);
		bd.setSchemaName(schema.getSchemaName());

		generateBeanAttributeDescriptors(mbean, bd, metrics);

		return bd;
	}

	private void generateBeanAttributeDescriptors(WebLogicMBean mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics)
	{
		trace.log(TraceLevel.DEBUG,"method.enter",new Object[] { "generateBeanAttributeDescriptors"});

		MBeanInfo info = mbean.getMBeanInfo();
		MBeanAttributeInfo[] attribs = info.getAttributes();

		BeanAttributeDescriptor bad;

		List list = new ArrayList();

		for( int i = 0; i < attribs.length; i++ )
		{
			// Only primitive numeric attribute types qualify; wrapper types such as
			// "java.lang.Integer", boolean and String are excluded. A null type would throw here.
			if( RulesEngine.isValidType(attribs[i].getType()) )
			{
				bad = new BeanAttributeDescriptor(beanDescriptor);

				RulesEngine.configureAttributeDescriptor(mbean, bad, attribs[i], metrics);

				list.add(bad);
			}
		}

		beanDescriptor.setAttributeDescriptors(list);
	}

	/**
	 * Loads the class by name for the static trace field and rethrows any failure unchecked, so a
	 * failure here stops the class from initializing.
	 */
	static java.lang.Class loadClass(String s1) { try { try { return java.lang.Class.forName(s1); } catch(ClassNotFoundException classnotfoundexception) { throw new NoClassDefFoundError().initCause(classnotfoundexception); } } catch(Throwable t) { throw rethrow(t); } }  private static <T extends Throwable> RuntimeException rethrow(Throwable t)throws T { throw (T)t; }

	static java.lang.Class connectorClass;

	public static class RulesEngine
	{
		private static final String[] validTypes = {"int","long","short","float","double","byte"};
		private static final String aggregationKey = "Type";

		/**
		 * Return the object name key property that should be used
		 * for aggregating the MBeans.
		 */
		public static String getAggregationKey()
		{
			return aggregationKey;
		}

		/**
		 * given the string representation of an MBean type, determine
		 * whether it should be considered for metrics
		 *
		 * @param candidate
		 */
		public static boolean isValidType( String candidate )
		{
			for( int i = 0; i < validTypes.length; i++ )
			{
				// Type names must match exactly and are case sensitive.
				if( candidate.equals(validTypes[i]) )
				{
					return true;
				}
			}

			trace.log(TraceLevel.DEBUG,"invalid.attribute",new Object[]{"type", candidate});

			return false;
		}

		/**
		 * Call internal rule to set the attributes for a bean attribute descriptor
		 *
		 * @param mbean
		 * @param beanAttributeDescriptor
		 * @param attribute
		 * @param metrics
		 */
		public static void configureAttributeDescriptor(WebLogicMBean mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics)
		{
			beanAttributeDescriptor.setAttributeName(attribute.getName());
			beanAttributeDescriptor.setDescription(attribute.getDescription());
			beanAttributeDescriptor.setAttributeType(attribute.getType());

			// This method sets properties needed by the collector
			setProperties(mbean,beanAttributeDescriptor);
			setConfigured(beanAttributeDescriptor,metrics);
		}

		/*
		  Searches the descriptors for AttributeMatching attributes, if found
		  sets the fields as configured and properly populated. Else attribute
		  is not configured
		 */
	private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
	{
		trace.log(TraceLevel.DEBUG,"enter",new Object[] { "setConfigured" });

		List metricDescriptors = metrics.getMetricDescriptors();

		boolean attributeFound = false;

		if( metricDescriptors != null )
		{
			Iterator iter = metricDescriptors.iterator();

			BeanDescriptor parent = bad.getParent();

			while( iter != null && iter.hasNext() )
			{
				MetricDescriptor metric = (MetricDescriptor) iter.next();

				String name = parseMetricName(metric.getMetricName());
				String group = parseGroupName(metric.getMetricName());

				trace.log(TraceLevel.DIAGNOSTIC,"metric",new Object[] { "group", group, "name", name});

				String beanName = metric.getProperties().getString("MBeanName");

				// A match needs the same MBeanName property as the bean's Type key and the same
				// attribute name as the metric's last segment. The first matching descriptor wins.
				if( beanName != null && beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name) )
				{
					bad.setConfigured(true);
					parent.setGroupName(group);

					trace.log(TraceLevel.DIAGNOSTIC,"metric.classname", new Object[] {metric.getClassName() });

					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));

					bad.setUnitType(metric.getUnitType());

					attributeFound =  true;

					// found, and done!
					break;
				}

			} // while more metric descriptors

			if( attributeFound == false )
			{
				bad.setConfigured(false);

			  // Default the group name to the bean name
			  if( parent.getGroupName() == null ) {

			  parent.setGroupName(bad.getParent().getBeanName());

			}

				// Unconfigured attributes are passed through unchanged, with an empty unit.
				bad.setMetricClassType(MetricClassType.PASS_THRU);

				bad.setUnitType("");
			}
		}
		else
		{
			trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
		}
	}

		private static void setProperties(WebLogicMBean mbean, BeanAttributeDescriptor bad)
		{
			// This is a map of key value pairs
			HashMap props = new HashMap();

			// Find the property key used for aggregation...
			String mbeanName = mbean.getObjectName().getKeyProperty(RulesEngine.getAggregationKey());

			// Add the name
			props.put("MBeanName",mbeanName);

			// Set the own properties
			bad.setProperties(props);
		}

		/**
		 * Parse and return the metric name part of the string.
		 *
		 * @param metricName
		 * @return AttributeName
		 */
		public static String parseMetricName(String metricName)
		{
			// Keeps only the text after the last '.'; with no '.' lastIndexOf gives -1, so start
			// is 0 and the whole string is returned. Example: "JDBC.ActiveConnectionsCurrentCount"
			// gives "ActiveConnectionsCurrentCount". A null name throws NullPointerException.
			int start = metricName.lastIndexOf('.')+1;
			return metricName.substring(start, metricName.length());
		}

		/*
		  Parses the group name from the Metric.MetricName, returns the group name
		 */
	  public static String parseGroupName(String metricName)
	  {
		// Everything before the last '.'; a name with no '.' gives end = -1 and substring throws
		// StringIndexOutOfBoundsException, so every configured metric name passed here must
		// contain a dot. Example: "JDBC.ActiveConnectionsCurrentCount" gives "JDBC".
		int end = metricName.lastIndexOf('.');
			return metricName.substring(0, end);
		}
	}
}
