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

/**
 * Class that provides access to MBean metrics via JMX within the JVM
 */
public class TC7Connector extends AbstractConnector
{
    private static final Trace trace = Trace.getInstance(TC7Connector.class);
        
    boolean initialized = false;
    private MBeanServer server;
    
    private static HashMap mbeanTypes = new HashMap();
    
    /**
     * Implementation of the Connector initialize method.  This method is used to find and cache the MBeanServer object that  
     * will be use to access MBeanServer information.
     */
    public void initialize( Connector connector, ConnectorContext connectorContext ) throws Exception
    {
        //
        // try to find appropriate MBeanServer object
        //
        server = getMBeanServer( connectorContext );
        // initialize never sets initialized when no MBeanServer is found. The exception propagates
        // to fetch, which wraps it as a CollectorException.
        if (server == null)
            throw new NullPointerException( "MBeanServer lookup failed" );
        
        createMBeanTypes();
            
        //
        // we're done
        //
        initialized = true;
    }

    //===========================================================
    // Implementation of abstract base class methods
    //===========================================================

    /**
     * Implementation of the Connector fetch method.  This method is responsible for collection all the information
     * requested by the MeasurementGroups configured for this connector
     */
	public void fetch(List measurements, Database database) throws CollectorException 
	{
        trace.log( TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"fetch(measurments, database)"} );
        
		try {
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		} catch (Throwable unexpected) {
			// Every failure, including Errors, is wrapped into a CollectorException so the caller
			// sees a single exception type.
			throw new CollectorException("fetch", unexpected );
		}
	}

	public void fetch(Connector newConnector, ConnectorContext newConnectorContext, Parameters parameters, List measurements, Database results) throws Exception
	{
        //
        // sanity check to insure we're properly initialized
        //
        if (false == initialized)
        {
            //
            // try to initialize the connector
            //
            initialize( newConnector, newConnectorContext );
        
            // This is reached only if initialize returned without throwing, and in that case
            // initialized is already true.
            if (false == initialized)
                throw new Exception( "Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval" );  
        }
    
        if (null != server)
        {
            Iterator metricsIter = measurements.iterator();
            if (null == metricsIter)
                throw new NullPointerException( "No Metrics defined" );
            
            //
            // iterate over Metrics requested by caller
            //
            while (metricsIter.hasNext())
            {
                Measurement curMeasurment = (Measurement)metricsIter.next();
                Metric metric = curMeasurment.getMetric();
                String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                
                //
                // get all MBeans of the same type the current metric was mapped to
                //
                Set mbeans = null;
                
                MetricDescriptor metricDescriptor = metric.getMetricDescriptor();
                Properties props = metricDescriptor.getProperties();
                String beanType = props.getString( RulesEngine.MBEAN_TYPE );
                String attribute = props.getString( RulesEngine.ATTRIBUTE );
                
                // This is split on commas to match the comma-joined key-property string that
                // setProperties builds.
                List keyProperties = props.getDelimitedProperty( RulesEngine.KEY_PROPERTY, "," );
                
                trace.log( TraceLevel.VERBOSE, "measurement", new Object[] {"metricName", metricName,
                                                                            "MBeanType", beanType,
                                                                            "attribute", attribute} );
                
                // A failure to list MBeans is only logged. mbeans stays null and the measurement
                // is reported as not found instead of aborting the fetch.
                try {
                	mbeans = getMBeans( beanType );
                    
                } catch (Exception e) {
                	
                	trace.log( TraceLevel.ERROR, "unexpected", e );
                } // try to aquire MBeans...
                
                //
                // if we had some success, we will now retrieve the uaseful data from the MBeans in this category...
                //
                if ( mbeans != null && mbeans.size() >= 1) {
                    trace.log( TraceLevel.VERBOSE, "MBean(s) found", new Object[] {"count", new Integer(mbeans.size())}  );
                    
                    //
                    // iterate over list of mbeans retrieved for the current MBeanType associated with this Metric
                    //
                    Iterator mbeanIter = mbeans.iterator();
                    while ((null != mbeanIter) && mbeanIter.hasNext())
                    {
                        ObjectName objectName = (ObjectName)mbeanIter.next();
                        
                        //
                        // we need to calculate a unique instance name for the attribute
                        //
                        String instance = "";
                        Iterator propsIter = keyProperties.iterator();
                        while( (propsIter != null) && propsIter.hasNext())
                        {
                            // getKeyProperty returns null when the ObjectName lacks that key, and
                            // string concatenation then appends "null". With key properties
                            // "j2eeType,name" and Catalina:j2eeType=Servlet,name=default, the
                            // instance becomes "Servlet_default".
                            instance = instance + objectName.getKeyProperty( (String)propsIter.next() );
                            // The separator is added only between values, so a single key property
                            // yields no trailing underscore. An empty key property list leaves the
                            // instance as "".
                            if (propsIter.hasNext())
                                instance = instance + "_";
                        }
                        //
                        // read the attribute value from the MBean
                        //
                        Object attributeValue = server.getAttribute( objectName, attribute );
                        
                        trace.log( TraceLevel.VERBOSE, "name_value", new Object[] {"instance", instance,
                                                                                   "attribute", attribute,
                                                                                   "attributeValue", attributeValue} );
                        
                        //
                        // get the table associated with this metric from the Database object
                        //
                        Table table = null;
                        // The table is looked up by metric name for every MBean, so all instances
                        // of one metric go into the same table.
                        table = results.getCurrentTable( metricName );
                        //
                        // add a new row of data to the table data structure for this iteration
                        //
                        Object key[] = new Object[] {instance, beanType};
                        Row row = table.add( key );
                        //
                        // set the data value for the current column at the index
                        //
                        row.setObject(1, attributeValue);
                    }
                }
                else
                {
                    trace.log( TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] {"MBean", beanType,
                                                                                                   "Metric", metricName} );
                }
            }
        }
        else
            throw new NullPointerException( "Unable to fetch Application Server Metrics, the system does not appear to be initialized." );
        
	}

    //===========================================================
    // Implementation of abstract base class methods
    //===========================================================
	public void destroy() {
	}

	
	//===========================================================
	// internal methods to support connector
	//===========================================================
	
	/**
	 * Creates an MBeanType metadata object for each of the MBeanType names and adds it to an internal HashMap
	 */
	private void createMBeanTypes()
	{
        // mbeanTypes is static, so every connector instance shares these entries. Repeated
        // initialization replaces each entry under the same name.
        mbeanTypes.put( "Servlet", new MBeanType("Servlet") );
        mbeanTypes.put( "ThreadPool", new MBeanType("ThreadPool") );
        mbeanTypes.put( "Manager", new MBeanType("Manager") );
        mbeanTypes.put( "RequestProcessor", new MBeanType("RequestProcessor") );
        mbeanTypes.put( "GlobalRequestProcessor", new MBeanType("GlobalRequestProcessor") );
        mbeanTypes.put( "DataSource", new MBeanType("DataSource") );
	}
	
	/**
	 * This method returns the set of ObjectName associated with MBeans of the specified type that can be found within this JVM
	 * 
	 * @param type name for MBeanType instance (retrieved from metadata)
	 * @return Set of labels of instances of MBeans for the MBeanType known to exist in this JVM
	 */
	private Set getMBeans(String type) {
        Set beans = new HashSet();
        
        // Null name and query select every registered MBean, so each call scans the full server.
        // fetch calls this once per measurement.
        Set allBeans = server.queryNames(null, null);
        trace.log( TraceLevel.DEBUG, this, "mbeans.by.type", new Object[] {"type", type, "count", new Integer(allBeans.size())} );
        
        //
        // Iterate over all of the MBeans we're able to uncover in the current JVM
        //
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName)iter.next();
            
            trace.log( TraceLevel.DIAGNOSTIC, this, "mbean.objectname", new Object[] {"ON", name} );
            //
            // query the current MBean to determine it's "type" 
            //
            String keyProp = name.getKeyProperty( "j2eeType" );
            
            trace.log( TraceLevel.DIAGNOSTIC, this, "mbean.j2eeType", new Object[] {"j2eeType", keyProp} );
            
            //
            // if this is an object of the type identified by the user, then append it to the current set
            //
            if ((keyProp != null) && type.equals( keyProp)) {
                beans.add( name );
            }
            else
            {
                keyProp = name.getKeyProperty( "type" );
                
                trace.log( TraceLevel.DIAGNOSTIC, this, "mbean.type", new Object[] {"type", keyProp} );
                
                //
                // if this is an object of the type identified by the user, then append it to the current set
                //
                if ((keyProp != null) && type.equals( keyProp)) {
                    beans.add( name );
                }
            }
        }
        
        return beans;
    }
    
    /**
     * Unlike getMBeans, this keeps any MBean that carries either a j2eeType or a type key,
     * whatever its value. Those are the same keys getAggregationKey relies on, so every returned
     * name has a non-null aggregation key.
     */
    private Set getAllMBeans() {
        Set beans = new HashSet();
        
        Set allBeans = server.queryNames(null, null);
        
        //
        // Iterate over all of the MBeans we're able to uncover in the current JVM
        //
        Iterator iter = allBeans.iterator();
        while (iter.hasNext()) {
            ObjectName name = (ObjectName)iter.next();
            //
            // query the current MBean to determine it's "type" 
            //
            String keyProp = name.getKeyProperty( "j2eeType" );
            
            trace.log( TraceLevel.DIAGNOSTIC, this, "mbean.j2eeType", new Object[] {"j2eeType", keyProp} );
            
            //
            // any MBean that has a type key property is appended to the current set
            //
            if (keyProp != null) {
                beans.add( name );
            }
            else
            {
                keyProp = name.getKeyProperty( "type" );
                
                trace.log( TraceLevel.DIAGNOSTIC, this, "mbean.type", new Object[] {"type", keyProp} );
                
                //
                // any MBean that has a type key property is appended to the current set
                //
                if (keyProp != null) {
                    beans.add( name );
                }
            }
        }
        
        return beans;
    }
    
    /** 
     * This routine retrieves the first MBeanServer instance known to exist in this JVM
     */
	@SuppressWarnings("unchecked")
	private MBeanServer getMBeanServer(ConnectorContext context) throws javax.management.AttributeNotFoundException, javax.management.InstanceNotFoundException, javax.management.MBeanException, javax.management.ReflectionException  {
        List servers = MBeanServerFactory.findMBeanServer( null );
        //
        // take the first server in the list if there is one
        //
        if ((servers != null) && (servers.size() > 0))
        {
            // The result is assigned directly to the server field, not only returned. Later calls
            // such as getMBeans rely on that field being set.
            server = (MBeanServer)servers.get( 0 );
            if (null != server)
                trace.log( TraceLevel.INFO, this, "MBeanServer Found" );
        }
        //
        // if we did not find a server, then we just stop
        //
        if (null == server)
        {
            trace.log( TraceLevel.INFO, this, "MBeanServer NOT Found" );
        } 
        else
        {
            // Logging the server id is informational only. Its result does not affect which server
            // is returned.
            Set delegateBeans = getMBeans( "MBeanServerDelegate" );
            if (delegateBeans != null)
            {
                Iterator iter = delegateBeans.iterator();
                ObjectName objectName = (ObjectName)iter.next();
                Object id = server.getAttribute( objectName, "MBeanServerId" );
                trace.log( TraceLevel.INFO, this, "mbean.server.id", new Object[] {id} );
            }
        }
        
        return server;
    }
    
    public void evaluate(String input, MetricsExplorer.QueryMBeanServerListener listener)
    {
        try {
            trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"evaluate"} ); 
            
            //
            // Check for command to query MBeanServer
            //
            if ((null != input) && "queryMBeanServer(1)".equals( input ))
                queryMBeanServer( listener );
            
        } catch (Throwable unexpected) {
            // Every failure is logged and swallowed, so the listener simply receives no further
            // data.
            trace.log( TraceLevel.ERROR, "evaluate.unexpected", unexpected );
        }
    }
    
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws javax.management.InstanceNotFoundException, javax.management.IntrospectionException, javax.management.ReflectionException  
    {
        trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"queryMBeanServer"} );
        
        Set allMBeans = getAllMBeans();
        HashMap types = new HashMap();
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        // The descriptor is read from the file-based configuration for collector TOMCAT 7.0 on
        // every query. It is used to mark which attributes are already configured for collection.
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor( new CollectorID("TOMCAT", "7.0" ) );
        
        //
        // retrieve the name of all MBeans from this JVM
        //
        if (null != allMBeans)
        {
            //
            // iterate over each MBean name
            //
            Iterator iter  = allMBeans.iterator();
            while (iter.hasNext())
            {
                ObjectName mbean = (ObjectName)iter.next();
                //
                // This is used to give us a bind key for the data from this MBean
                //
                String currentKey = RulesEngine.getAggregationKey( mbean );
                        
                trace.log( TraceLevel.DIAGNOSTIC, "mbean.keyproperty", new Object[] {currentKey} );
                        
                // Only the first MBean seen for each aggregation key is described, so one
                // descriptor stands for all MBeans of that type. Which MBean comes first depends
                // on the iteration order of the queried set.
                if (null == types.get( currentKey ))
                {
                    types.put( currentKey, mbean );
                    
                    //
                    // create a BeanDescriptor for this MBean and its metadata 
                    //
                    BeanDescriptor bd = generateBeanDescriptor( mbean, currentKey, metrics );
                    
                    // MBeans with no numeric attributes are not passed to the listener at all.
                    if ((null != bd) && (bd.getAttributeDescriptors() != null) && (bd.getAttributeDescriptors().size() > 0))
                    {
                        //
                        // if we found some bean attributes, we will return the BeanDescriptor to the caller so it can
                        // bind the view of the data back to an appropriate GUI element
                        //
                        listener.receiveMBeanData( bd );
                    }
                }
            }
        }
    }

    /**
     * Creates a BeanDescriptor object (and child objects) for the specified MBean in the current JVM
     * 
     * @param mbean - the ObjectName instance that identifies the JMX MBean in this JVM
     * @param currentKey - the aggregation key used for this instance
     * @param metrics - the metrics descriptor used for this plugin 
     * @return - the BeanDescriptor object for this JMX MBean
     * @throws javax.management.InstanceNotFoundException
     * @throws javax.management.IntrospectionException
     * @throws javax.management.ReflectionException
     */
    private BeanDescriptor generateBeanDescriptor(ObjectName mbean, String currentKey, MetricsCollectorDescriptor metrics) throws javax.management.InstanceNotFoundException, javax.management.IntrospectionException, javax.management.ReflectionException
    {
        trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"generateBeanDescriptor"} );
        
        // Only the first schema descriptor of the collector is used for the schema name.
        MutableSchemaDescriptor schema = (MutableSchemaDescriptor )metrics.getSchemaDescriptors().get( 0 );
        BeanDescriptor bd = new BeanDescriptor();
        bd.setBeanName( currentKey );
        bd.setSchemaName( schema.getSchemaName() );

        //
        // Call the code that uses JMX to query the attribute metadata of the MBean
        //
        generateBeanAttributeDescriptors( mbean, bd, metrics );
            
        return bd;
    }
    
    /*
     * This method is responsible for retrieving all of the attribute metadata information about the specified JMX MBean
     * in the current JVM
     */
    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics) throws javax.management.InstanceNotFoundException, javax.management.IntrospectionException, javax.management.ReflectionException
    {
        trace.log( TraceLevel.DEBUG, "method.enter", new Object[] {"generateBeanAttributeDescriptors"} );
        
        //
        // Use the MBeanServer object to retrieve the MBeanInfo instance for the specified MBean
        //
        MBeanInfo info = server.getMBeanInfo( mbean );
        
        MBeanAttributeInfo[] attribs = info.getAttributes();
        
        //
        // create a list to hold the BeanAttributeDescriptor objects
        //
        List list = new ArrayList();
        
        for (int i=0; i<attribs.length; i++)
        {
            //
            // check the current attribute type to ensure that it's a numeric type
            //
            if (true == RulesEngine.isValidType( attribs[i].getType() ))
            {
                //
                // create a new BeanAttributeDescriptor for the current attribute
                //
                BeanAttributeDescriptor bad = new BeanAttributeDescriptor( beanDescriptor );
                //
                // Perform callback to set up BeanAttributeDescriptor with helpful information about the attribute
                //
                RulesEngine.configureAttributeDescriptor( mbean, bad, attribs[i], metrics );
                
                //
                // add the attribute descriptors to the list
                //
                list.add( bad );
            }
        }
        
        // The list can be empty when no attribute has a numeric type. queryMBeanServer then skips
        // the bean.
        beanDescriptor.setAttributeDescriptors( list );
    }
    
    /**
     * RulesEngine is an internal class that encapsulates all of the rules for MBeanServer valid types...
     */
    public static class RulesEngine
    {
        /**
         * getAggregationKey...determine that appropriate key property name to use for aggregating MBean data for the
         * current MBean
         */
        public static String getAggregationKey(ObjectName mbean)
        {
            trace.log( TraceLevel.DEBUG, "enter", new Object[] {"getAggregationKey"} ) ;
            
            String aggregationKey = null;
            //
            // try all candidate aggregation keys 
            //
            for (int i=0; i<aggregationKeys.length; i++)
            {
                aggregationKey = mbean.getKeyProperty( aggregationKeys[i] );
                //
                // if the property is NOT null, we've found the correct key name (which object is pointing to)
                // so we're done.
                //
                if (null != aggregationKey)
                    break;
            }
            
            return aggregationKey;
        }
        
        /**
         * isVAlidType...local method to determine if the specific attribute type is appropriate for display
         * 
         * This implementation assumes that any numeric type is appropriate
         */
        public static boolean isValidType(String candidate)
        {
            for (int i=0; i<validTypes.length; i++)
            {
                // The candidate must be non-null, since equals is called on it.
                if (candidate.equals( validTypes[i]))
                    return true;
            }
            
            trace.log( TraceLevel.DEBUG, "invalid.attribute", new Object[] {"type", candidate} );
            
            return false;
        }
        
        public static boolean isValidMBeanType(String mbeanTypeName)
        {
            return (mbeanTypes.get( mbeanTypeName ) != null);
        }
        
        public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics)
        {
            //
            // initial the BeanAttributeDescriptor with bean information
            //
            beanAttributeDescriptor.setAttributeName( attribute.getName() );
            beanAttributeDescriptor.setDescription( attribute.getDescription() );
            beanAttributeDescriptor.setAttributeType( attribute.getType() );
            
            //
            // set the properties necessary to find attributes and decide which to collect...
            //
            setProperties( mbean, beanAttributeDescriptor );
            
            //
            // test to see if this bean attribute is configured for collection
            //
            setConfigured( beanAttributeDescriptor, metrics );
        }
        
        private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics)
        {
        	boolean attributeFound = false;
            trace.log( TraceLevel.DEBUG, "enter", new Object[] {"setConfigured"} );
            
            List metricDescriptors = metrics.getMetricDescriptors();
            if (null != metricDescriptors)
            {
                Iterator iter = metricDescriptors.iterator();
                
                //
                // this is a potentially inneficient design, we may need to use a more searchable
                // data structure...
                //
                BeanDescriptor parent = bad.getParent();
                while ((null != iter) && iter.hasNext())
                {
                    MetricDescriptor metric = (MetricDescriptor)iter.next();
                    String name = parseMetricName( metric.getMetricName() );
                    String group = parseGroupName( metric.getMetricName() );
                    trace.log( TraceLevel.DIAGNOSTIC, "metric", new Object[] {"group", group, 
                    		                                                  "name", name} );
                    
                    //
                    // if we can't find either the 'Metric', or the MBeanType (/etc/MBeanType[] node) then we will simply
                    // assume we're not collecting this attribute
                    //
                    String beanName = metric.getProperties().getString( MBEAN_TYPE );
                    // An attribute counts as configured only when the metric's MBeanType property
                    // equals this bean's aggregation key and the part after the last dot of the
                    // metric name equals the attribute name.
                    if ((beanName != null) && 
                    	beanName.equals( parent.getBeanName() ) &&  
                    	bad.getAttributeName().equals( name ) )
                    {
                        bad.setConfigured( true );
                        parent.setGroupName( group );
                        
                        trace.log( TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] {metric.getClassName()} );
                        bad.setMetricClassType( MetricClassType.findByClassName( metric.getClassName() ));
        				bad.setUnitType( metric.getUnitType() );
        				attributeFound = true;
        				// The first matching metric wins, so the group, class type and unit come
        				// from that one descriptor.
        				break;
                    }
                }
        	
        		if (!attributeFound)
        		{
        			bad.setConfigured( false );
        			
        			// An unconfigured attribute sets the group to the bean name only if no earlier
        			// attribute of the same bean already set a group.
        			if (parent.getGroupName() == null)
        				parent.setGroupName( bad.getParent().getBeanName() );					
        			// Unmatched attributes are reported as pass-through with an empty unit.
        			bad.setMetricClassType( MetricClassType.PASS_THRU );
        			bad.setUnitType( "" );
        		}
            } 
            else
            {
            	trace.log( TraceLevel.WARNING, "No Metric Descriptors found" );
            }
        }
        
        private static void setProperties( ObjectName mbean, BeanAttributeDescriptor bad )
        {
            HashMap props = new HashMap();
            
            //
            // get the type for the MBean that we're setting this attribute for
            //
            String mbeanTypeName = getAggregationKey( mbean );
            props.put( MBEAN_TYPE, mbeanTypeName );
            
            //
            // put the attribute name that we're setting this attribute for
            //
            props.put( ATTRIBUTE, bad.getAttributeName() );
           	
            trace.log( TraceLevel.DIAGNOSTIC, "findingType: " + mbeanTypeName );
            // The lookup succeeds only for the six names registered in createMBeanTypes. Other
            // types get no key-property entry.
            MBeanType mbeanType = (MBeanType)mbeanTypes.get( mbeanTypeName );
            
            //
            // if we find a MBeanType instance, then we need to use it at fill out the key-property attribute
            // and add it to the set of properties
            //
            if (mbeanType != null)
            {
                List keyProps = mbeanType.getKeyProperties(); 
                if (null != keyProps)
                {
                	StringBuffer keyBuffer = new StringBuffer();
                	Iterator iter = keyProps.iterator();
                	while ((null != iter) && iter.hasNext())
                	{
                		String keyProperty = (String)iter.next();
                		// The key properties are joined with commas. fetch later splits on the
                		// same delimiter through getDelimitedProperty.
                		keyBuffer.append( keyProperty );
                		if (iter.hasNext())
                			keyBuffer.append( "," );
                	}
                        
                	//
                	// create the key-property property (delimited if necessary)
                	//
                	props.put( KEY_PROPERTY, keyBuffer.toString() );
                }
            }

            bad.setProperties( props );
        }
        
        /**
         * Parse the metric name to find the name of the metric (i.e. last token in the MetricName string
         */
        public static String parseMetricName( String metricName )
        {
            // The +1 skips the dot itself. For "Servlet.requestCount" the start is 8 and the
            // result is "requestCount". A name with no dot gives -1 + 1 = 0, so the whole string
            // comes back.
            int start = metricName.lastIndexOf( '.') + 1;
            return metricName.substring( start, metricName.length() );
        }
        
        /**
         * Parse the metric name to find the group name (i.e. everything up to the last token in the MetricName string
         */
        public static String parseGroupName( String metricName )
        {
            int end = metricName.lastIndexOf( '.' );
            // For "Tomcat.Servlet.requestCount" the end is 14 and the result is "Tomcat.Servlet".
            // Everything before the last dot is the group, matching how parseMetricName takes what
            // follows it.
            return (end < 0) ? "" : metricName.substring( 0, end );
        }
        
        private static final String[] validTypes = {
            "int",
            "long",
            "short",
            "float",
            "double",
            "byte"
        };
        
        private static final String[] aggregationKeys = {
            "j2eeType",
            "type"
        };
        
        private static final String KEY_PROPERTY = "key-property";
        private static final String MBEAN_TYPE = "MBeanType";
        private static final String ATTRIBUTE = "attribute";
    }
}
