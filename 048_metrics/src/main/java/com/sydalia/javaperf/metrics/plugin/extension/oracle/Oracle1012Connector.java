package com.sydalia.javaperf.metrics.plugin.extension.oracle;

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
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Connector that samples J2EE statistics from the MBeanServer of an
 * Oracle 10.1.2 application server.
 */
public class Oracle1012Connector extends AbstractConnector
	{
	/**
	 Trace for this class.
	 */
	private static final Trace trace = Trace.getInstance( Oracle1012Connector.class );

	/**
	 For bootstrapping.
	 A flag to indicate whether the connector has been initialized, i.e. whether
	 the MBeanServer has been found. While it is not set, every fetch tries to
	 initialize again.
	 */
	boolean initialized = false;

	/**
	 The connection or agent to the application server or application.
	 */
	private MBeanServer server;


	/**
	 Initialize the connector by looking up the MBeanServer.
	 @throws NullPointerException if no MBeanServer could be found.
	 */
	public void initialize( Connector connector, ConnectorContext context ) throws Exception {

		// Lookup the MBeanServer
		server = getMBeanServer( context );
		if ( server == null ) {
			throw new NullPointerException( "MBeanServer lookup failed" );
		}
		// The flag is set only after a non-null server was found, so a failed lookup leaves fetch
		// retrying.
		initialized = true;
	}


	/**
	 This function is called by the engine or collector
	 to retrieve metric samples from the application server
	 and then load a table so that the engine can aggregate and
	 report on the samples.
	 @param measurements each metric to be sampled from the application server.
	 @param database the in-memory database used to hold samples on their way
	 to being aggregated and reported on.
	 @throws com.sydalia.javaperf.metrics.CollectorException encapsulate any exceptions that happen
	 in the course of the retrieval of metric samples and population of tables.
	 */
	public void fetch( List measurements, Database database ) throws CollectorException {
		trace.log( TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {"fetch(measurments, database)"} );
		try
			{
			this.fetch( this, this.getConnectorContext(), this.getConnectorContext().getParameters(), measurements, database );
			}
		// Catch-all for any errors that might be thrown...
		catch ( Throwable unexpected )
			{
			// Anything thrown during sampling, including Errors, reaches the engine only as a
			// CollectorException.
			throw new CollectorException( "fetch", unexpected );
			}
	}

	/**
	 This function is called by the engine or collector
	 to retrieve metric samples from the application server
	 and then load a table so that the engine can aggregate and
	 report on the samples.
	 @param connector a connector that provides context to make sampling
	 from an application server simpler.
	 @param measurements each metric to be sampled from the application server.
	 @param results the in-memory database used to hold samples on their way
	 to being aggregated and reported on.
	 @throws java.lang.Exception encapsulate any exceptions that happen
	 in the course of the retrieval of metric samples and population of tables.
	 */
	public void fetch( Connector connector, ConnectorContext connectorContext, Parameters aParams, List measurements, Database results ) throws Exception {

		// Retry the initialization if it has not succeeded yet.
		if ( !initialized ) {
			// When lookup fails, initialize throws and the throw passes out through the wrapper
			// above. The next fetch tries again because initialized is still false.
			initialize( connector, connectorContext );
			if ( !initialized ) {
				throw new Exception( "Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval" );
			}
		}

		if ( server != null ) {
			// Go get the metric names that will be used to populate
			// the table
			Iterator metricsIter = measurements.iterator();
			if ( metricsIter == null ) {
				throw new NullPointerException( "No Metrics defined" );
			}

			// Each measurement repeats the full MBean query, so the cost grows with both the
			// number of metrics and the number of registered MBeans.
			while ( metricsIter.hasNext() ) {
				Measurement curMeasurment = ( Measurement ) metricsIter.next();
				Metric metric = curMeasurment.getMetric();
				String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();

				Set mbeans = null;
				// Retreive the metric descriptor for the current metric.
				// Its properties tell which MBean type and attribute to sample.
				MetricDescriptor md = metric.getMetricDescriptor();
				Properties props = md.getProperties();
				String beanType = props.getString( "MBeanType" );
				String attribute = props.getString( "attribute");
					
				trace.log( TraceLevel.VERBOSE, "measurement", new Object[]{"metricName", metricName, "MBeanType", beanType, "attribute", attribute});
					
				// If the lookup throws, mbeans stays null and this metric is skipped for this
				// fetch while the others still run.
				try{
					mbeans = getMBeans( beanType );
				} catch ( Exception e ){
					trace.log( TraceLevel.ERROR, "unexpected"  + e.getMessage());
				}

				// getMBeans itself returns an empty set rather than null when nothing matches. In
				// that case no rows are added and no message is logged.
				if ( mbeans == null ) {
					trace.log( TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[]{"MBean", beanType, "Metric", metricName} );
					continue;
				}
				trace.log( TraceLevel.INFO, "MBean(s) found", new Object[]{"count", new Integer( mbeans.size() )} );
				Iterator mbeanIter = mbeans.iterator();
				while ( mbeanIter != null && mbeanIter.hasNext() ) {
					ObjectName objectName = ( javax.management.ObjectName ) mbeanIter.next();
					
					// pick the value of the name property off the key property list
					String instance = objectName.getKeyProperty("name");
					// ObjectName key values may be quoted. stripQuotes keeps the text between the
					// first and last double quote, so "\"MyServlet\"" becomes MyServlet and rows
					// are keyed on the bare name.
					if(instance.indexOf("\"") != -1)
						instance = stripQuotes(instance);
					
					// The attribute named by the metric's "attribute" property is read as is. For
					// Stats metrics that property is "Stats", so the whole Stats object is stored
					// in the row.
					Object attributeValue = server.getAttribute( objectName, attribute);
					trace.log( TraceLevel.VERBOSE, "name_value", new Object[]{"instance", instance, "attributeValue",attributeValue});
					Table table = results.getCurrentTable( metricName );
					// Each row is keyed on the MBean's name property plus its j2eeType, so one
					// metric holds one row per matching MBean instance. The sampled value always
					// goes into column 1.
					Object[] key = { instance, beanType};
					Row row = table.add( key );
					row.setObject( 1, attributeValue );
				}
			}
		}
		else {
			throw new NullPointerException( "Unable to fetch Application Server Metrics, the system does not appear to be initialized." );
		}
	}


	public void destroy() {
		trace.log( TraceLevel.INFO, this, "enter", new Object[] {"destroy()"} );
	}


	/**
	 * returns the MBeans whose j2eeType key property equals the given type
	 */
	private Set getMBeans( String type ) {
		Set beans = new HashSet();
		// queryNames(null, null) returns the name of every registered MBean. The j2eeType filter
		// is applied here in Java, not in the query.
		Set allBeans = server.queryNames( null, null );
		Iterator iter = allBeans.iterator();

		while( iter.hasNext() ) {
			ObjectName name = ( ObjectName ) iter.next();
			String keyProp = name.getKeyProperty( "j2eeType" );
			if ( keyProp != null ) {
				if ( type.equals( keyProp ) ) {
					beans.add( name );
				}
			}
		}

		return beans;
	}


	/**
	 * returns all MBeans that have a j2eeType key property
	 */
	private Set getAllMBeans() {
		Set beans = new HashSet();
		Set allBeans = server.queryNames( null, null );
		Iterator iter = allBeans.iterator();

		while( iter.hasNext() ) {
			ObjectName name = ( ObjectName ) iter.next();
			String keyProp = name.getKeyProperty( "j2eeType" );
			if ( keyProp != null) {
				beans.add( name );
			}
		}

		return beans;
	}


	/**
	 * Bootstrap for the Oracle 10.1.2 Connector
	 */
	private MBeanServer getMBeanServer( ConnectorContext context ) {

		// With a null agent id, every MBeanServer registered in this JVM is returned. Only the
		// first one is used.
		List servers = MBeanServerFactory.findMBeanServer( null );

		if ( servers != null && !servers.isEmpty() ) {
			server = ( MBeanServer ) servers.get( 0 );
			if ( server != null ) {
				trace.log( TraceLevel.INFO, this, "MBeanServer Found" );
			}
			else {
				trace.log( TraceLevel.INFO, this, "MBeanServer NOT Found" );
			}
		}
		// The field is assigned as a side effect. When no server exists, the previous field value
		// is returned, which is null before the first success.
		return server;
	}

	private String stripQuotes(String s){
		String instance = null;
		if (s != null) {
			s = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
		}
		instance = s;
		return instance;
	}


	public void evaluate( String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
		trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"evaluate"} );

		// perform the query functionality
		try{
			if (evalString != null){
				// Only this exact command string starts the query. Any other string, or null, does
				// nothing. Failures are logged and never thrown to the caller.
				if ("queryMBeanServer(1)".equals(evalString))
					queryMBeanServer(listener);
			}
		} catch (Throwable unexpected){
			trace.log( TraceLevel.ERROR, "evaluate.unexpected", unexpected);
		}
	}

	/**
	 * For Oracle 1012, we are intersted in the Stats Attributes
	 * We will create a Bean for each stats object, i.e. each servlet,etc
	 * we query the server for, and then get the stats object directly.
	 * We then create a MetricAttribute descriptor for this stats object,
	 * that will include all metrics exposed by this stats objects via the
	 * stat object returned.
	 * @param listener receives each bean descriptor that has attributes
	 * @throws javax.management.InstanceNotFoundException
	 * @throws javax.management.IntrospectionException
	 * @throws javax.management.AttributeNotFoundException
	 * @throws javax.management.ReflectionException
	 * @throws javax.management.MBeanException
	 */
	private void queryMBeanServer( MetricsExplorer.QueryMBeanServerListener listener) throws InstanceNotFoundException, IntrospectionException, AttributeNotFoundException, ReflectionException, MBeanException {
		trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"queryMBeanServer"} );

		Set allMBeans = getAllMBeans();

		// hashmap to hold unique attributes that we could care about
		// these are MBeans hashed by their key property, j2eeType
		HashMap types = new HashMap();

		// The collector configuration is read again on every query, always for collector ID ORACLE
		// 10.1.2.
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("ORACLE","10.1.2"));

		if (allMBeans != null){

			// iterate though all the MBeans
			Iterator iter = allMBeans.iterator();
			while ( iter.hasNext() ){

				// retrieve the next bean in the map
				ObjectName mbean = ( javax.management.ObjectName ) iter.next();

				// get the stats type of the bean
				String currentKey = mbean.getKeyProperty(RulesEngine.getAggregationKey());
				trace.log( TraceLevel.DEBUG, "metric.currentKey", new Object[] {currentKey} );

				// If we haven't seen this type before, then lets create
				// a bean descriptor
				if ( types.get(currentKey) == null ){
					types.put(currentKey, mbean );

					// get all the stats for this mbean, including the mbean instance name
					List descriptors = generateBeanDescriptors(mbean, currentKey, metrics);

					// publish this bean descriptor
					if (descriptors != null){
						Iterator iter2 = descriptors.iterator();
						while(iter2 !=null && iter2.hasNext()){
							BeanDescriptor bd = (BeanDescriptor)iter2.next();
							// only pick up those bean types that have attributes
							if (bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0)
								listener.receiveMBeanData(bd);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one bean descriptor for each statistic found in the Stats
	 * attributes of the given MBean.
	 *
	 * @param mbean the MBean to inspect
	 * @param currentKey the bean name (j2eeType) of the MBean
	 * @param metrics the configured metrics of the collector
	 * @return the bean descriptors
	 * @throws javax.management.InstanceNotFoundException
	 * @throws javax.management.IntrospectionException
	 * @throws javax.management.ReflectionException
	 * @throws javax.management.AttributeNotFoundException
	 * @throws javax.management.MBeanException
	 */
	private List generateBeanDescriptors( ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException, AttributeNotFoundException, MBeanException{

		// Get the bean descriptors that will be returned to the MBeanExplorer
		List descriptors = new ArrayList();

		MBeanInfo info = server.getMBeanInfo(mbean);

		// We should only have one schema at the moment
		MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);

		// specific processing for oracle, get statistic object
		MBeanAttributeInfo[] attribs = info.getAttributes();
		for ( int i=0; i<attribs.length; i++ ) {

			// Primitive attribute types pass this check but are not expanded below. Only
			// attributes whose declared type is exactly the Stats interface name produce
			// descriptors.
			if (RulesEngine.isValidType(attribs[i].getType())){
				// Only Stats attributes are expanded
				if (attribs[i].getType().equals("javax.management.j2ee.statistics.Stats")){
					Stats statistic = (Stats)server.getAttribute(mbean, attribs[i].getName());
					if (statistic != null) {
						trace.log( TraceLevel.DIAGNOSTIC, "attribute.found", new Object[] {attribs[i].getName()} );

						// one bean descriptor per statistic of the Stats object
						Statistic[] stats = statistic.getStatistics();
						// Each Statistic gets its own descriptor with the same bean name and
						// schema, so one j2eeType can publish several descriptors.
						for (int j=0; j<stats.length; j++){
							BeanDescriptor beanDescriptor = new BeanDescriptor();
							beanDescriptor.setBeanName(currentKey);
							beanDescriptor.setSchemaName(schema.getSchemaName());

							RulesEngine.processStat(mbean, beanDescriptor, stats[j], metrics);
							descriptors.add(beanDescriptor);
						}
					}
					else {
						trace.log( TraceLevel.DIAGNOSTIC, "attribute.not.found", new Object[] {attribs[i].getName()} );
					}
				}
			}
		}
		return descriptors;
	}


	/**
	 * This class is a simple rules engine. It allows us to scan the app server of
	 * choice to gather up metrics, which we know about via their attribute type,
	 * along with some type info (group, instance name, etc)
	 */
	public static class RulesEngine {

		/**
		 * the key property of the MBeans we aggregate on.
		 */
		private final static String aggregationKey = "j2eeType";

		/**
		 * retrieves the agg key
		 */
		public static String getAggregationKey() {
			return aggregationKey;
		}


		/**
		 * static list of attribute types that we process
		 */
		private final static String[] validTypes = {"int","long","short","float","double","byte","javax.management.j2ee.statistics.Stats" };

		/**
		 * determines if the type is a numeric primitive or a javax Stats object.
		 */
		public static boolean isValidType(String candidate) {
			int i;
			for (i = 0; i < validTypes.length; i++) {
				// The candidate must not be null, since equals is called on it. Matching is exact
				// and case-sensitive.
				if (candidate.equals(validTypes[i])) {
					trace.log( TraceLevel.DEBUG, "valid.attribute", new Object[]{"type", candidate});
					return true;
				}
			}
			trace.log( TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});
			return false;
		}

		public static void processStat(ObjectName mbean, BeanDescriptor bd, Statistic stat, MetricsCollectorDescriptor metrics){
			trace.log( TraceLevel.DEBUG, "processStat.name", new Object[]{stat.getName()});

			// we will use the hashmap to uniquely store our descriptors
			HashMap descriptors = new HashMap();

			// get all the methods and log them, check if the method is a stat type.
			Method[] methods = stat.getClass().getMethods();
			for (int i=0; i<methods.length; i++){

				trace.log( TraceLevel.DEBUG, "method.name",  new Object[] {methods[i].getName(), methods[i].getReturnType().toString()} );
				// Class.toString gives a bare name such as "long" only for primitives. Classes and
				// interfaces print with a "class " or "interface " prefix, so only getters that
				// return primitives match here.
				if (isValidType(methods[i].getReturnType().toString()) && methods[i].getName().toString().startsWith("get")){
					trace.log( TraceLevel.DIAGNOSTIC, "method.found", new Object[] {methods[i].getName()} );
					BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
					// The attribute name is the statistic name, an underscore, then the getter
					// name minus "get". For example, stat RequestTime with getCount gives
					// RequestTime_Count. setProperties later splits this name back apart at the
					// first underscore.
					bad.setAttributeName(stat.getName() + "_" + methods[i].getName().substring(3,methods[i].getName().length()));
					bad.setDescription(stat.getDescription());
					bad.setAttributeType(methods[i].getReturnType().toString());

					// setConfigured must run before setProperties, because setProperties branches
					// on the metric class type that setConfigured assigns.
					setConfigured(bad, metrics);
					setProperties(mbean, bad);

					// Keying by attribute name drops getters that map to the same name. The later
					// one wins.
					descriptors.put(bad.getAttributeName(), bad);

				}
			}
			// Attributes are added in HashMap iteration order, not in method declaration order.
			Iterator iter = descriptors.values().iterator();
			while(iter!=null && iter.hasNext()){
				bd.addAttributeDescriptor((BeanAttributeDescriptor)iter.next());
			}
		}

		/**
		 * determine if this attribute is set in the metrics descriptors
		 */
		private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics){
			trace.log( TraceLevel.DEBUG, "enter", new Object[] {"setConfigured", bad.getAttributeName()} );

			List metricDescriptors = metrics.getMetricDescriptors();
			boolean attributeFound = false;

			if (metricDescriptors != null){
				Iterator iter = metricDescriptors.iterator();
				BeanDescriptor parent = bad.getParent();
				MetricDescriptor metric = null;
				String beanName = null;

				while (iter != null && iter.hasNext()){
					metric = (MetricDescriptor)iter.next();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());

					trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"candidate.group",group,"candidate.name",name, "parent.group",parent.getGroupName(),"parent.name", parent.getBeanName()});

					beanName = metric.getProperties().getString("MBeanType");

					// match on the MBean type (bean name) and the metric name (attributeName)
					if (beanName != null && beanName.equals(parent.getBeanName()) && bad.getAttributeName().equals(name)){
						bad.setConfigured(true);
						parent.setGroupName(group);
						trace.log( TraceLevel.DIAGNOSTIC, "metric", new Object[] {"className", metric.getClassName(), "unitType",metric.getUnitType()} );
						bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
						bad.setUnitType(metric.getUnitType());
						attributeFound = true;
						// The first matching metric descriptor wins. Any later matches are
						// ignored.
						break;
					}
				}
				if (!attributeFound){
					trace.log( TraceLevel.DEBUG, "metric.not.configured", new Object[] {"BeanName", parent.getBeanName(), "AttributeName", bad.getAttributeName()} );
					bad.setConfigured(false);
					// if the group hasn't been set yet, then set it
					if (parent.getGroupName() == null){
						parent.setGroupName(parent.getBeanName());
					}
					bad.setMetricClassType(MetricClassType.J2EE_STAT);
					bad.setUnitType("");
				}
			} else {
				trace.log( TraceLevel.WARNING, "No Metric Descriptors found" );
			}
		}

		/**
		 * sets the properties used by fetch to locate the MBean type and attribute
		 */
		private static void setProperties(ObjectName mbean, BeanAttributeDescriptor b){
			HashMap props = new HashMap();
			String mbeanType = mbean.getKeyProperty(RulesEngine.getAggregationKey());
			props.put("MBeanType", mbeanType );
			// For J2EE statistics, fetch-side properties record the "Stats" attribute plus the
			// statistic and getter names. For example, RequestTime_Count gives stat-name
			// RequestTime and method-name getCount.
			if (b.getMetricClassType().equals(MetricClassType.J2EE_STAT)){
				  props.put("attribute", "Stats");
				  // The split happens at the first underscore, so a statistic name that itself
				  // contains an underscore is split inside that name.
				  String statName = b.getAttributeName().substring(0, b.getAttributeName().indexOf("_"));
				  String methodName = b.getAttributeName().substring(b.getAttributeName().indexOf("_") + 1, b.getAttributeName().length());

				  // j2eetype and stat-name act as unique keys to the bean
				  props.put("stat-name",statName);

				  // since a stat-name may appear again, the combination of stat-name and method name acts as
				  // an attribute descriptor name
				  props.put("method-name", "get" + methodName);
			  }
			else
				  props.put("attribute", b.getAttributeName());
			  b.setProperties(props);
		}

		/**
		 * If the name has no dot, lastIndexOf returns -1 and the whole string is returned. For
		 * example, "A.B.c" gives "c".
		 */
		public static String parseMetricName(String s){
			// the part after the last '.'
			int start = s.lastIndexOf('.') + 1;
			return s.substring(start, s.length());
		}

		/**
		 * The name must contain a dot. Without one, end is -1 and substring throws
		 * StringIndexOutOfBoundsException. For example, "A.B.c" gives "A.B".
		 */
		public static String parseGroupName(String s){
			// the part before the last '.'
			int end = s.lastIndexOf('.');
			return s.substring(0, end);
		}
	}
}
