/*
 * Collects Tomcat MBean attribute values as metric rows, and describes the server's MBeans for a
 * metrics explorer. The connector is initialized lazily on the first fetch: it takes the first
 * MBeanServer found in the JVM and fills the shared static type map. Each fetch reads three
 * properties from each measurement's metric descriptor: the MBean type, the attribute and the key
 * properties. It then scans all registered MBeans of that type, reads the attribute, and adds one
 * row per MBean to the metric's current table. The nested RulesEngine supplies the type filters
 * and matching rules, and builds attribute descriptors for the explorer path that starts in
 * evaluate.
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

/**
 * Tomcat 6.0 connector.
 * It connects to the Tomcat's Mbean Server and gathers the selected attribute
 * data.
 */
public class TC6Connector extends AbstractConnector {
	
	/**
	 * One trace instance for the class, shared by every connector and by the static RulesEngine
	 * methods.
	 */
	private static final Trace trace = Trace.getInstance(TC6Connector.class);
    
    /**
     * Set only at the end of initialize, after a server has been found and the type map filled;
     * fetch checks it to decide whether to initialize first.
     */
    boolean initialized= false;
    
    /**
     * Assigned inside getMBeanServer itself as well as by initialize, so it can be non-null even
     * when initialize later throws.
     */
    private MBeanServer server;
    
    /**
     * Static and shared across instances, so every initialize rewrites the same six entries;
     * RulesEngine reads it, and isValidMBeanType returns false for every name until some connector
     * has been initialized.
     */
    private static HashMap mbeanTypes = new HashMap();
    
    /**
     * Responsible for initializing the Connector.
     * 
     * @param connector - a reference to the Connector descriptor.
     * @param context - a reference to the ConnectorContext (has connection properties, id, owner. etc.).
     */
    public void initialize(Connector connector, ConnectorContext context) throws Exception {
        // Looks up and stores the first MBeanServer registered in this JVM; a null result means
        // none was found.
        this.server = getMBeanServer(context);
       
        if (this.server == null) {
            throw new NullPointerException("MBeanServer lookup failed"); //$NON-NLS-1$
        }
        
        // Must run before any RulesEngine lookup that depends on known types, such as
        // setProperties and isValidMBeanType.
        createMBeanTypes();
        
        this.initialized = true;
    }

    /**
      * Responsible for defining the Metrics, and will store data points in a
      * Table.
      */
      public void fetch(List measurements, Database database) throws CollectorException {
        
        // Both fetch overloads wrap their work so that any Throwable, including Errors, reaches
        // the caller as a CollectorException named "fetch".
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "fetch(measurments, database)"});
        
        try{
            // Delegates with this connector's stored context and its parameters; the parameters
            // argument is not read by the overload.
            fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
        }
        catch(Throwable unexpected) {
          throw new CollectorException("fetch", unexpected); //$NON-NLS-1$
          
        }
    }
  
     /**
      * Fetches the metrics for this Connector. To create a Table use
      * database.getCurrentTable(MetricName). The rows will then be
      * added to this table. The row must match the Table's schema.
      *
      * @see Table
      */

    public void fetch(final Connector connector,
                      final ConnectorContext context,
                      final Parameters parameters,
                      final List measurements,
                      final Database database)  throws Exception {

      // ensure that the connector has been initialized.
      if( !initialized ) {
          // Lazy initialization, so a connector that was never explicitly initialized still works
          // on its first fetch; a failed lookup throws and is retried on the next fetch.
          initialize(connector, context);
          if( !initialized) {
              throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval"); //$NON-NLS-1$
          }
      }
      
      // the MBeanServer must be available
      if( this.server != null ) {
          
          // Declared outside the loop and reassigned for each measurement.
          String metricName = null;
    
          Measurement curMeasurment = null;
          Metric metric = null;
          
          Iterator metricsIter = measurements.iterator();
          if( metricsIter == null ) {
        	  throw new NullPointerException("No Metrics defined");
          }
          
          while( metricsIter.hasNext() ) {
          
            curMeasurment = (Measurement)metricsIter.next();
           
            metric=curMeasurment.getMetric();
            // The table name comes from the measurement descriptor, while type, attribute and key
            // properties come from the metric descriptor's properties.
            metricName=curMeasurment.getMeasurementDescriptor().getMetricName();
            Set mbeans = null;
            
            Properties props = metric.getMetricDescriptor().getProperties();
            // These keys are the ones setProperties writes, so descriptors built by the explorer
            // path can be used here directly.
            String beanType = props.getString(RulesEngine.MBEAN_TYPE);
            String attribute = props.getString(RulesEngine.ATTRIBUTE);
            // Comma-separated names whose values on each ObjectName form the row's instance name,
            // in the listed order.
            List keyProperties = props.getDelimitedProperty(RulesEngine.KEY_PROPERTY, ",");
            
            trace.log(TraceLevel.VERBOSE, "measurement", new Object[] { "metricName", metricName, 
            		"MBeanType", beanType, 
            		"attribute", attribute });
           
            try {
            	// A failed lookup is only logged; mbeans stays null and the measurement is skipped
            	// by the check below.
            	mbeans = getMBeans(beanType);
            } catch(Exception e) {
            	trace.log(TraceLevel.ERROR, "unexpected", e);
            }
           
            // Skipping instead of throwing lets the remaining measurements still produce rows.
            if( mbeans == null || mbeans.size() < 1 ) {
            	trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", 
            			new Object[]{"MBean",beanType,"Metric",metricName});
    
              // Moves on to the next measurement; no table is touched for this one.
              continue;
            } else {
            	trace.log(TraceLevel.VERBOSE, "MBean(s) found", new Object[] {"count", new Integer(mbeans.size()) });
            }
            
            Iterator mbeanIter = mbeans.iterator();
            while( mbeanIter != null && mbeanIter.hasNext() ) {
                   // For key properties "host,path", an ObjectName with host=localhost and
                   // path=/app yields the instance "localhost_/app"; a missing key adds the text
                   // "null".
                   ObjectName objectName = (ObjectName)mbeanIter.next();
                   
                   // build the instance name from the key properties
                   String instance = "";
                   Iterator propsIter = keyProperties.iterator();
                   while( propsIter != null && propsIter.hasNext() ) {
                	   // getKeyProperty returns null for an absent key, and string concatenation
                	   // turns that into "null".
                	   instance = instance + objectName.getKeyProperty((String)propsIter.next());
                	   if( propsIter.hasNext() ) {
                		   instance = instance + "_"; 
                	   }
                   }
                    
                   // grab the value 
                   Object attributeValue = server.getAttribute(objectName, attribute);
                   
                   trace.log(TraceLevel.VERBOSE, "name_value", 
                		   new Object[] { "instance", instance,
                		   "attribute", attribute, "attributeValue", attributeValue });
    
                   // Fetched per MBean; the key array pairs the instance name with the bean type,
                   // and the value goes in column 1.
                   Table table = database.getCurrentTable(metricName);
                   Object[] key = {instance, beanType};
                   Row row = table.add(key);
                   row.setObject(1, attributeValue);
            }
        }
      }
      else {
      	// Reached only when initialization finished without leaving a server.
      	throw new NullPointerException("Unable to fetch Application Server Metrics, the system does not appear to be initialized.");
      }
    }
  
    /**
     * Nothing is opened by this connector: the server is found through MBeanServerFactory, not
     * created here.
     */
    public void destroy() { 
        // no resources to release
    }
     

    
    /**
     * Registers the six MBean types this connector knows, keyed by the same name that MBeans carry
     * as j2eeType or type.
     */
    private void createMBeanTypes() {
    	mbeanTypes.put("Servlet", new MBeanType("Servlet"));
        mbeanTypes.put("ThreadPool", new MBeanType("ThreadPool"));
        mbeanTypes.put("Manager", new MBeanType("Manager"));
        mbeanTypes.put("RequestProcessor", new MBeanType("RequestProcessor"));
        mbeanTypes.put("GlobalRequestProcessor", new MBeanType("GlobalRequestProcessor"));
        mbeanTypes.put("DataSource", new MBeanType("DataSource"));
    }
    
    /**
     * Scans every registered name on each call, so each measurement pays a full query. A name
     * matches when j2eeType equals the type; otherwise the type key property is tried. A name with
     * j2eeType=Servlet and type=Manager therefore matches both "Servlet" and "Manager". An empty
     * set means no match.
     */
    private Set getMBeans(String type) {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null,null);
        trace.log(TraceLevel.DEBUG,this, "mbeans.by.type", new Object[] { "type", type, "count",new Integer(allBeans.size())});
        
        Iterator iter = allBeans.iterator();
        for(;iter.hasNext();) {
            ObjectName name = (ObjectName)iter.next();
            trace.log(TraceLevel.DIAGNOSTIC,this, "mbean.objectname", new Object[] { "ON", name});      
            // Checking j2eeType before type matches the order in RulesEngine's aggregationKeys.
            String keyProp = name.getKeyProperty("j2eeType");
            trace.log(TraceLevel.DIAGNOSTIC,this, "mbean.j2eeType", new Object[] { "j2eeType",keyProp});
            if(keyProp != null && type.equals(keyProp)) beans.add(name);
            else {
              keyProp = name.getKeyProperty("type");
              trace.log(TraceLevel.DIAGNOSTIC,this, "mbean.type", new Object[] { "type",keyProp});
              if(keyProp != null && type.equals(keyProp)) beans.add(name);
            }            
        }
        return beans;
    }
    
    /**
     * Keeps every MBean that has a j2eeType or a type key property. Because this check uses the
     * same order as getAggregationKey, every name returned here has a non-null aggregation key.
     */
    private Set getAllMBeans() {
        Set beans = new HashSet();
        Set allBeans = server.queryNames(null,null);
        Iterator iter = allBeans.iterator();
        for(;iter.hasNext();) {
            ObjectName name = (ObjectName)iter.next();
            String keyProp = name.getKeyProperty("j2eeType");
            trace.log(TraceLevel.DIAGNOSTIC,this, "mbean.j2eeType", new Object[] { "j2eeType",keyProp});
            if(keyProp != null) beans.add(name);
            else {
              keyProp = name.getKeyProperty("type");
              trace.log(TraceLevel.DIAGNOSTIC,this, "mbean.type", new Object[] { "type",keyProp});
              if(keyProp != null) beans.add(name);
            }            
        }
        return beans;
    }
    
    /**
     * Finds the first MBeanServer registered in this JVM, stores it in the field and returns it.
     * When one is found, its MBeanServerId is traced through the delegate MBean.
     */
    private MBeanServer getMBeanServer(ConnectorContext context)
        throws AttributeNotFoundException, InstanceNotFoundException,
    MBeanException, ReflectionException {
    	
        // if an MBean Server cannot be found, the MBeanServer will be null
        List servers = MBeanServerFactory.findMBeanServer(null);
        
        // if any servers are found, use the first MBeanServer returned
        if (servers != null && servers.size() > 0) {
            // Passing null to findMBeanServer returns all registered servers, and the order of the
            // list decides which one is used.
            this.server = (MBeanServer)servers.get(0); // directly connect to the server
            
            // success
            if (this.server != null) {
                trace.log(TraceLevel.INFO,this, "MBeanServer Found");
            }
        }
        
        if(this.server == null) {
        	trace.log(TraceLevel.INFO,this, "MBeanServer NOT Found");
        } else { //trace the MBeanServerID
        	// Selects the delegate by its type key property, then reads its server id only for
        	// tracing.
        	Set delegateBeans = getMBeans("MBeanServerDelegate");
        	if(delegateBeans != null) {
        		Iterator iter = delegateBeans.iterator();
        		ObjectName objectName = (ObjectName)iter.next();
        		Object id = server.getAttribute(objectName, "MBeanServerId");
        		trace.log(TraceLevel.INFO,this, "mbean.server.id", new Object[] { id});
        	}
        }
        
        return this.server;
    }

    /**
     * Only the exact command "queryMBeanServer(1)" does anything; null and other strings are
     * ignored. Any Throwable is logged, not thrown, so the caller never sees a failure.
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
    	try{
    		trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"evaluate"});
	    	if (evalString != null && "queryMBeanServer(1)".equals(evalString)) {
	    		queryMBeanServer(listener);
	    	}
    	}catch(Throwable unexpected){
    		trace.log(TraceLevel.ERROR, "evaluate.unexpected", unexpected);
    	}
    }
    
    /**
     * Builds one BeanDescriptor per aggregation key and passes it to the listener when it has at
     * least one numeric attribute. Configured state comes from the TOMCAT 6.0 collector descriptor
     * in the file-based engine configuration.
     */
    private void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
    	trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"queryMBeanServer"});
    	Set allMBeans = getAllMBeans();
    	HashMap types = new HashMap();
    	FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
    	// Loaded on every query, so each listener call reflects the current configuration file.
    	MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("TOMCAT","6.0"));
        if(allMBeans != null) {
        	Iterator iter = allMBeans.iterator();
        	for(;iter.hasNext();) {
        		ObjectName mbean = (ObjectName)iter.next();
        		// Never null here, because getAllMBeans keeps only names with j2eeType or type.
        		String currentKey = RulesEngine.getAggregationKey(mbean);
        		trace.log(TraceLevel.DIAGNOSTIC,"mbean.keyproperty", new Object[]{currentKey});
        		
        		// only the first MBean found for each key property is described
        		if(types.get(currentKey) == null) {
        			// Marks the key before describing the bean, so later MBeans sharing the key
        			// are skipped even if this one produces no descriptor; set iteration order
        			// decides which one is kept.
        			types.put(currentKey, mbean);	
        			BeanDescriptor bd = generateBeanDescriptor(mbean,currentKey,metrics);
        			if( bd != null
        			&& 	bd.getAttributeDescriptors() != null
        			&& 	bd.getAttributeDescriptors().size() > 0) {
	        			// Beans with only non-numeric attributes are not reported.
	        			listener.receiveMBeanData(bd); 	
	        		}
        		}        		
        	}
        } 
    }
    
    private BeanDescriptor generateBeanDescriptor(ObjectName mbean,String currentKey, MetricsCollectorDescriptor metrics) throws InstanceNotFoundException,IntrospectionException, ReflectionException {
    	trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanDescriptor"});
    	// The schema name is always taken from the first schema descriptor, so the collector
    	// descriptor must have at least one.
    	MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);
    	BeanDescriptor bd = new BeanDescriptor();
    	bd.setBeanName(currentKey);
    	bd.setSchemaName(schema.getSchemaName());
    	generateBeanAttributeDescriptors(mbean,bd,metrics);
    	return bd;
    }
    
    private void generateBeanAttributeDescriptors(ObjectName mbean, BeanDescriptor beanDescriptor,MetricsCollectorDescriptor metrics) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
    	trace.log(TraceLevel.DEBUG, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
    	// Reads attribute metadata from the live server, so the result depends on the MBean still
    	// being registered.
    	MBeanInfo info = server.getMBeanInfo(mbean);
    	MBeanAttributeInfo[] attribs = info.getAttributes();
    	List list = new ArrayList();
    	for(int i=0;i<attribs.length;i++) {
    		// Only attributes whose declared type is a listed primitive are kept; boxed types such
    		// as java.lang.Long are dropped.
    		if(RulesEngine.isValidType(attribs[i].getType())) {
    			BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
    			RulesEngine.configureAttributeDescriptor(mbean,bad,attribs[i],metrics);
    			list.add(bad);
    		}
    	}
    	beanDescriptor.setAttributeDescriptors(list);
    }
    	
    	/**
    	 * Static helpers shared by fetch and by the explorer path: key selection, type filtering
    	 * and building the properties and configured state of each attribute descriptor.
    	 */
    	public static class RulesEngine {
    		public static String getAggregationKey(ObjectName mbean) {
    			trace.log(TraceLevel.DEBUG, "enter", new Object[]{"getAggregationKey"});
    			String aggregationKey = null;
    			// Returns the j2eeType value when present, else the type value, else null.
    			for(int i=0;i<aggregationKeys.length;i++) {
    				aggregationKey = mbean.getKeyProperty(aggregationKeys[i]);
    				if (aggregationKey != null) break;
    			}
    			return aggregationKey;
    		}
    		
    		/**
    		 * The candidate must not be null, since equals is called on it.
    		 */
    		public static boolean isValidType(String candidate) {
    			for(int i = 0; i< validTypes.length;i++) {
    				if(candidate.equals(validTypes[i])) {
    					return true;
    				}
    			}
    			trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[]{"type", candidate});
    			return false;
    		}
    		
    		public static boolean isValidMBeanType(String mbeanTypeName) {
    			return mbeanTypes.get(mbeanTypeName) != null;
    		}
    		
    		/**
    		 * Order matters: setConfigured looks up the attribute name set here and the parent's
    		 * bean name.
    		 */
    		public static void configureAttributeDescriptor(ObjectName mbean, BeanAttributeDescriptor beanAttributeDescriptor, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {
    			beanAttributeDescriptor.setAttributeName(attribute.getName()); 
    			beanAttributeDescriptor.setDescription(attribute.getDescription());
    			beanAttributeDescriptor.setAttributeType(attribute.getType());
    			setProperties(mbean,beanAttributeDescriptor);
    			setConfigured(beanAttributeDescriptor,metrics);
    		}
    		
    		/**
    		 * Marks the attribute as configured when a metric descriptor matches
    		 * its bean and attribute name, otherwise as an unconfigured pass-through.
    		 */
    		private static void setConfigured(BeanAttributeDescriptor bad,MetricsCollectorDescriptor metrics) {
    			trace.log(TraceLevel.DEBUG, "enter", new Object[]{"setConfigured"});
    			List metricDescriptors = metrics.getMetricDescriptors();
    			boolean attributeFound = false;
    			if(metricDescriptors != null) {
    				Iterator iter = metricDescriptors.iterator();
    				BeanDescriptor parent = bad.getParent();
    				for(;iter != null && iter.hasNext();) {
    					MetricDescriptor metric = (MetricDescriptor)iter.next();
    					// For "Servlet.requestCount" the name is "requestCount" and the group is
    					// "Servlet".
    					String name = parseMetricName(metric.getMetricName());
    					String group = parseGroupName(metric.getMetricName());
    					
    					trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] { "group", group, "name", name});
    					
    					String beanName = metric.getProperties().getString(MBEAN_TYPE);
    					
    					// A match needs both the metric's MBean type property to equal the bean
    					// name and the parsed metric name to equal the attribute name; the first
    					// match wins.
    					if(beanName != null
							&& beanName.equals(parent.getBeanName())
							&& bad.getAttributeName().equals(name)
							) 
						{ 
						bad.setConfigured(true);
    					// The matching metric's group becomes the whole bean's group, so a later
    					// configured attribute can overwrite it.
    					parent.setGroupName(group);
    					trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] {metric.getClassName()});
    					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
    					bad.setUnitType(metric.getUnitType());
    					attributeFound = true;
    					break;
    				}
    			}
    			if( !attributeFound ) {
    				bad.setConfigured(false);
    				// An unconfigured attribute falls back to the bean name as its group, but only
    				// when no group is set, so a group set by an earlier match is kept.
    				if(bad.getParent().getGroupName() == null)bad.getParent().setGroupName(bad.getParent().getBeanName());
    				bad.setMetricClassType(MetricClassType.PASS_THRU);
    				bad.setUnitType("");
    			}
    		} else {
    			// When the collector descriptor has no metric descriptors, the attribute's
    			// configured state, group, class type and unit are left unset.
    			trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
    		}
    	}
    	
    	/**
    	 * Writes the MBean type, attribute and key-property entries that fetch later reads from a
    	 * metric descriptor. Key properties are stored comma-joined, which is the delimiter fetch
    	 * splits on.
    	 */
    	private static void setProperties(ObjectName mbean, BeanAttributeDescriptor bad) {
    		HashMap props = new HashMap();
    		String mbeanTypeName = getAggregationKey(mbean);
    		props.put(MBEAN_TYPE,mbeanTypeName);
    		props.put(ATTRIBUTE,bad.getAttributeName());
    		
    		trace.log(TraceLevel.DIAGNOSTIC, 
					new StringBuffer().append("findingType: ")
					.append(mbeanTypeName)
					.toString());
    		
    		// Unknown types, or any type when the static map is still empty, get no key-property
    		// entry.
    		MBeanType mbeanType = (MBeanType)mbeanTypes.get(mbeanTypeName);
    		if(mbeanType != null) {
    			List keyProps = mbeanType.getKeyProperties();
    			if(keyProps != null) {
    				StringBuffer keyBuffer = new StringBuffer();
    				Iterator iter = keyProps.iterator();
					for(;iter != null && iter.hasNext();) {
						String keyProperty = (String)iter.next();
						keyBuffer.append(keyProperty);
						if(iter.hasNext()) {
							keyBuffer.append(",");
						}
					}
					props.put(KEY_PROPERTY,keyBuffer.toString());
    			}
    		}
    		bad.setProperties(props);
    	}
    	
    	public static String parseMetricName(String metricName) {
		// With no dot, lastIndexOf gives -1, so start is 0 and the whole string is returned.
		int start = metricName.lastIndexOf('.')+1;
		
		return metricName.substring(start, metricName.length());
	}
	
	public static String parseGroupName(String metricName) {
		int end = metricName.lastIndexOf('.');
		
		// For "a.b.c" end is 3 and the result is "a.b"; with no dot the result is the empty
		// string.
		return metricName.substring(0, Math.max(end, 0));
	}
	
	/**
	 * Java primitive numeric type names as MBeanAttributeInfo.getType reports them; boolean and
	 * char are not included.
	 */
	private static final String validTypes[]
		              	       		= { 
	                                    "int", 
	                                    "long",
	                            		"short",
	                            		"float",
	                            		"double",
	                            		"byte"
	                            		};
                                    
  /**
   * Key-property names tried in this order when grouping MBeans.
   */
  private static final String aggregationKeys[]
		  							= {
				  						"j2eeType",
				  						"type"
		  							};
		
  /**
   * Property keys shared by setProperties, which writes them, and fetch, which reads them from
   * metric descriptors.
   */
  private static final String KEY_PROPERTY = "key-property"; //$NON-NLS-1$
  private static final String MBEAN_TYPE = "MBeanType"; //$NON-NLS-1$
  private static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$
  }
}
