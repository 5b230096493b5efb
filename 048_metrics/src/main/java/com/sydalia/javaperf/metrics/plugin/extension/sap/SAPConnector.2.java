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

public class SAPConnector extends AbstractConnector {

    /** Flag to indicate that the connector has been initialized */
    boolean initialized = false;
 
    //static trace facility
    protected static Trace trace = Trace.getInstance(SAPConnector.class);

    //connection to the MBeanServer
    protected MBeanServerConnection mbeanServerConnection;
    
    //flag that indicates whether the cache is dirty
    protected boolean isMBeanCacheDirty = false;

    //maximum number of times allowed to update cache
    private int maxCacheUpdateTries = 10;
    //running count of the number of updates
    private int cacheUpdateTries = 0;
    
    //connection parameters
    private String user = "Administrator";
    private String password = "<password>";
    private String host = "localhost";
    private String portString = "50004";
    private int port = 50004;
    
    public SAPConnector() {
    	trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector()" );
    }
    
    public void initialize(com.sydalia.javaperf.metrics.plugin.connector.Connector connector, ConnectorContext context) {
     	try {
     		trace.log(TraceLevel.VERBOSE, "Initializing connector for SAP7.0 JMX Metrics");
    		initialize(context);
   		}
    	catch (Throwable t) {
    		trace.log(TraceLevel.ERROR, "DefaultConnector connector failed to initialize", t);
    	}
    }
    
    public void initialize(ConnectorContext context) {
        trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.initialize()" );
        connectExternally(context);
        initialized = true;
    }
    
    protected  void connectExternally(ConnectorContext context) {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.connectExternally()" );
			Parameters params;
            if (context != null) {
                params = context.getParameters();
                if (params != null) {
                	// Each parameter is required; a missing one makes getString's result null and
                	// trim() throws, which the catch below logs.
                	user = params.getString("username").trim();
                	trace.log(TraceLevel.VERBOSE, "user:"+ user );
                	password = params.getString("password").trim();
	                // The password is masked in the trace; only user, host and port are written
	                // out.
	                trace.log(TraceLevel.VERBOSE, "password:"+ "********" );
                	host = params.getString("host").trim();
	                trace.log(TraceLevel.VERBOSE, "host:"+ host );
	                portString = params.getString("port").trim();
	                trace.log(TraceLevel.VERBOSE, "port:"+ portString );
                
	                // A non-numeric port throws here and is logged by the catch below; the
	                // connection is then left as it was.
	                port = (new Integer(portString)).intValue();
	                mbeanServerConnection = SAPMBeanHelper.getMBeanServerConnection(user, password, host, port);
	                if (mbeanServerConnection == null) {
	                	//we have a problem
	                	trace.log(TraceLevel.ERROR, "mbeanServerConnection is null");
	                }
                }
                else
		        {
		            trace.log(TraceLevel.ERROR, "Null Parameters in Connector context" );
		        }
            }
            else
	        {
	            trace.log(TraceLevel.ERROR, "Null Connector Context" );
	        }	           
        } catch (Throwable t) {
	        // The catch also logs the current connection parameters, which may be partly updated
	        // from the context or still hold the defaults.
	        trace.log(TraceLevel.ERROR, "Unable to connect to the MBeanServer, verify the connection parameters" + t.getMessage(), t );
	        trace.log(TraceLevel.INFO,  "user:"+ user );
            trace.log(TraceLevel.INFO, "host:"+ host );
            trace.log(TraceLevel.INFO, "port:"+ portString );

        }
    }
    
	public void destroy() {
		trace.log(TraceLevel.DIAGNOSTIC, "In SAPConnector.destroy()" );
        //cleanup
        resetState();  
	}
    
    protected void resetState() {
        mbeanServerConnection = null;
        
        /** flag that indicates whether the cache is dirty */
        isMBeanCacheDirty = false;

        /** maximum number of times allowed to update cache */
        maxCacheUpdateTries = 10;
        /** running count of the number of updates */
        cacheUpdateTries = 0;
        
        // Clears the helper's shared state as well; it is static, so this affects every user of
        // SAPMBeanHelper.
        SAPMBeanHelper.destroy();
    }
	
    protected void refreshMBeanCache() throws Exception {
        trace.log(TraceLevel.INFO, "Recreating the MBean Cache");
        SAPMBeanHelper.queryAllMBeans();
        // Each refresh counts toward maxCacheUpdateTries, whether or not the MBeans are found
        // afterwards.
        cacheUpdateTries++;
        isMBeanCacheDirty = false;        
    }
	
    public void fetch(List measurements, Database database) throws CollectorException {        
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] { "fetch(measurments, database)" });
		try {
			// Every failure, including initialization errors, reaches the caller wrapped in a
			// CollectorException.
			fetch(this, getConnectorContext(), getConnectorContext().getParameters(), measurements, database);
		}
		catch (Throwable t) {
			throw new CollectorException("fetch", t);
		}
    }
    
	/**
	 * Fetch method...all of the work happens here
	 */
	public void fetch(com.sydalia.javaperf.metrics.plugin.connector.Connector connector, com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext connectorContext, com.sydalia.javaperf.metrics.plugin.management.Parameters parameters, List measurements, Database results) throws Exception {
                
        // force initialization if it hasn't occurred yet
        if (!initialized) {
            initialize(connector, connectorContext);
            // initialized is set only after connectExternally returns, and connectExternally
            // catches everything itself, so this check passes even when the connection failed; the
            // null connection is then caught below.
            if (!initialized) {
				//we have a problem....
                throw new Exception("Unable to initialize App Server Metrics, the system will try again in the next Aggregation Interval");
			}
         }
       
        //check if the cache is dirty
        if (isMBeanCacheDirty && (cacheUpdateTries < maxCacheUpdateTries)) {
        	//update the cache
        	refreshMBeanCache();          
        }
               
        if (mbeanServerConnection != null) {  
            //extract the metric names; i.e.: Current ThreadsBusy
            Iterator metricsIter = measurements.iterator();
            // iterator() does not return null for a List, so the loop below always runs; an empty
            // list simply reports nothing.
            if (metricsIter == null) {
	            trace.log(TraceLevel.ERROR, "No Metrics defined" );
            }
          	while (metricsIter.hasNext()) {
	            //just pull the metric name
	            Measurement curMeasurment = (Measurement)metricsIter.next();
	            Metric metric = curMeasurment.getMetric();
	            String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
                SAPMBeanWrapper wrapper = null;
                ArrayList mbeans = null;
                Properties props = metric.getMetricDescriptor().getProperties();
                String j2eeType = props.getString("j2eeType"); 
	            if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	                trace.log(TraceLevel.DIAGNOSTIC, "measurement", new Object[] { "metricName" , metricName, "j2eeType", j2eeType } );
                }
                //query the MBeanServer for metrics
                try {
                	//fetch the MBean list from the Cache
                    wrapper = SAPMBeanHelper.getMBeans(j2eeType, metricName);

                    if (wrapper != null) {
                        mbeans = wrapper.getList();
                    }
                }
                catch (Throwable t) {
                    //we should have some cushion here if the MBeans aren't currently found...
                    trace.log(TraceLevel.ERROR, "Error in retrieving MBean from the cache", t);
	                trace.log(TraceLevel.ERROR, "measurement", new Object[] { "metricName" , metricName, "j2eeType", j2eeType } );
                }
                if ((wrapper != null) && (mbeans != null)) {
                    Iterator mbeanIter = mbeans.iterator();
	                //This is the collect point
	                while ((mbeanIter != null) && mbeanIter.hasNext()) {
                        ObjectName objectName = (ObjectName)mbeanIter.next();
	                    String instance = objectName.getKeyProperty("name"); //the name key of this instance
	                    //mbean exists, pull attribute value
	                    Object attributeValue;
	                    if (wrapper.isGroup()) {
		                    // Group beans expose several attributes, so the attribute is chosen by
		                    // the part after the last dot of the metric name; other beans are read
		                    // through their single value.
		                    attributeValue = SAPMBeanHelper.getAttributeByName(objectName, SAPConnector.RulesEngine.parseMetricName(metricName) );
	                    }
	                    else {
                            attributeValue = SAPMBeanHelper.getAttribute(objectName);
	                    }
		                if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	                        trace.log(TraceLevel.DIAGNOSTIC, "name_value", new Object[] { "instance" , instance, "metricName", metricName, "attributeValue", attributeValue } );
                        }
	                    //add values to the table
		                //This only deals with a single table but we should probably
	                    //report metrics against multiple tables per fetch();
	                    Table table = results.getCurrentTable(metricName);

                        // The group and metric come from the dotted metric name, e.g.
                        // "Threads.Busy" gives group "Threads" and metric "Busy", and are matched
                        // against the quoted name key of the object name.
                        instance = parseInstanceName(instance, SAPConnector.RulesEngine.parseGroupName(metricName), SAPConnector.RulesEngine.parseMetricName(metricName));
		                Object [] key = { instance, "default descr" };
		                Row row = table.add(key);
                        // A missing value is reported as 0 so that every found MBean still
                        // produces a row in the table.
                        if (attributeValue == null) {
	                        attributeValue = new Integer(0); 
                        }
                        row.setObject(1, attributeValue);
                    }
	            }
                else {
                    //we failed to find the MBeans, report this...
                    trace.log(TraceLevel.INFO, "MBean(s) not found, can not report metrics...", new Object[] { "Metric", metricName });
                    //set this flag, will trigger an update on the next call to fetch...
                    isMBeanCacheDirty = true;
                }     
	        }
        }
        else {
            //we should schedule an update of the configuration here...
			//for now just throw an exception and wait until an update will happen
			throw new NullPointerException("Unable to fetch JMX Metrics, the system does not appear to be initialized.");
        }
   }
    
    //extracts the part between "/groupName/" and "/metricName" of a quoted instance name
    private String parseInstanceName(String name, String groupName, String metricName) {
        String result = name;
        // Builds the expected wrapper around the instance, e.g. group "A" and metric "B" give
        // prefix "\"/A/" and suffix "/B\"", so "\"/A/node1/B\"" yields "node1". The substring
        // assumes the name starts with the prefix; its start is not checked.
        String prefix = "\"/" + groupName + "/";
        String suffix = "/" + metricName + "\"";
       
        int suffixIndex = name.indexOf(suffix);
        //if the suffix is not found after the prefix, fall back to the metric name
        if (suffixIndex <= prefix.length()) {
            result = metricName;
        }
        else {
            String temp = name.substring(prefix.length(), suffixIndex);
            result = temp;
        }
        return result;
    }

   public void evaluate(String metricName, MetricsExplorer.QueryMBeanServerListener listener) {
       trace.log(TraceLevel.VERBOSE, "in evaluate() version 2 SAP7.0 JMX Metrics");
   
       try {
           evaluate(listener);
       } catch (Throwable t) {
           trace.log(TraceLevel.ERROR, "evaluate.unexpected", t );
       }
   } 
   
   public void evaluate(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
       // Opens a fresh connection with the last known parameters and replaces the one used by
       // fetch.
       mbeanServerConnection = SAPMBeanHelper.getMBeanServerConnection(user, password, host, port);
       if (mbeanServerConnection != null) {
           queryMBeanServer(listener);
       }
   }
  
   /**
    * Builds a bean descriptor for each cached metric and reports it to the listener
    * @param listener
    * @throws Exception
    */
   protected void queryMBeanServer(MetricsExplorer.QueryMBeanServerListener listener) throws Exception {
       Hashtable mBeansByType = SAPMBeanHelper.getAllMBeansByType();
       Enumeration keys = mBeansByType.keys();
       FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
       // Descriptors are read from the file configuration for collector "SAP" version "7.0" and
       // used to mark which attributes are already configured.
       MetricsCollectorDescriptor mcd = engineConfig.getCollectorDescriptor(new CollectorID("SAP","7.0"));
       while (keys.hasMoreElements()) {
           String key = (String)keys.nextElement();
           trace.log(TraceLevel.INFO, "Key:        " + key);
           Hashtable metrics = (Hashtable) mBeansByType.get(key);
           Enumeration metrickeys = metrics.keys();
           while (metrickeys.hasMoreElements()) {
               String metric = (String)metrickeys.nextElement();
               ArrayList onames = (ArrayList) metrics.get(metric);
               Iterator iter = onames.iterator();
               // Only the first object name of each metric is inspected; all MBeans of one metric
               // are taken to share the same attributes.
               if (iter.hasNext()) {
                   ObjectName on = (ObjectName) iter.next();
                   BeanDescriptor bd = generateBeanDescriptor(on,metric, mcd);
                   if (bd != null) {
                       List l = bd.getAttributeDescriptors();
                       // Beans with no attributes that pass the filter are not sent to the
                       // listener.
                       if (l != null && l.size() > 0 && listener != null) {
                           listener.receiveMBeanData(bd);
                       }
                   }
               }
           }
       }
   }
   
   public BeanDescriptor generateBeanDescriptor(ObjectName on, String metricName, MetricsCollectorDescriptor metrics) {
    
       // Only the first schema descriptor is used; an empty list makes get(0) throw.
       MutableSchemaDescriptor schema = (MutableSchemaDescriptor) metrics.getSchemaDescriptors().get(0);
       
       BeanDescriptor bd = new BeanDescriptor();
       bd.setBeanName(RulesEngine.parseMetricName(metricName));
       bd.setSchemaName(schema.getSchemaName());
       bd.setGroupName(SAPConnector.RulesEngine.parseGroupName(metricName));
       
       generateBeanAttributeDescriptors(on, bd, metrics);
       
       // The bean name is set twice on purpose: the attribute descriptors built above read the
       // parent's bean name (the metric part) when naming "value" attributes, and only afterwards
       // is it replaced by the group name.
       bd.setBeanName(SAPConnector.RulesEngine.parseGroupName(metricName));
       return bd;
   }
   
   private void generateBeanAttributeDescriptors(ObjectName on, BeanDescriptor beanDescriptor, MetricsCollectorDescriptor metrics) {
       try {
       MBeanInfo info = mbeanServerConnection.getMBeanInfo(on);
       MBeanAttributeInfo [] attribs = info.getAttributes();
       List list = new ArrayList();
       for (int i = 0; i < attribs.length; i++) {
           if (SAPConnector.RulesEngine.isValidType(attribs[i].getType())) {
               String attrName = attribs[i].getName();
               // Range and state attributes are left out, so they never appear as metrics.
               if (!attrName.equalsIgnoreCase("MinValue") && !attrName.equalsIgnoreCase("MaxValue") && 
                   !attrName.equalsIgnoreCase("Status") && !attrName.equalsIgnoreCase("StartupState") &&
                   !attrName.equalsIgnoreCase("StartupMode")) {
                   trace.log(TraceLevel.INFO, "attrName is: " + attrName);
                   BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
                   
                   RulesEngine.configureAttributeDescriptor(on, bad, attribs[i], metrics);
                   list.add(bad);
               }
           }
       }
           beanDescriptor.setAttributeDescriptors(list);
       }
       catch (Throwable t) {
           // On failure the bean keeps no attribute list, so queryMBeanServer skips it.
           trace.log(TraceLevel.ERROR, "error in generateBeanAttributeDescriptors" + t.getMessage(), t);
           t.printStackTrace();
       }
   }
   
   public static class RulesEngine {

       public static void configureAttributeDescriptor(ObjectName on, BeanAttributeDescriptor bad, MBeanAttributeInfo attribute, MetricsCollectorDescriptor metrics) {
           String name = attribute.getName();
           // getKeyProperty returns null when the object name has no j2eeType key, which makes
           // this test throw; the caller's catch then drops all attributes of the bean.
           if (name.equalsIgnoreCase("value") || on.getKeyProperty("j2eeType").equalsIgnoreCase("SAP_MonitorPerNode")  ) 
               //this doesn't seem to unique
           {
               // A "value" attribute, or any attribute of an SAP_MonitorPerNode bean, takes the
               // parent's current bean name, so several attributes of one bean can end up with the
               // same name.
               bad.setAttributeName(bad.getParent().getBeanName());
           } else {
                bad.setAttributeName(name);
           }
           String descr = attribute.getDescription();
           if (isNull(descr)) {
               descr = on.toString();
           }
           bad.setDescription(descr);
           bad.setAttributeType(attribute.getType());
           SAPConnector.RulesEngine.setProperties(on, bad);
           SAPConnector.RulesEngine.setConfigured(bad, metrics);
       }
       
       /**
        * Treats null, empty and whitespace-only strings alike; used to fall back to the object
        * name as the description.
        */
       public static boolean isNull(String str) {

           // if string is null, it's null
           if (str == null) {
               return true;
           }

           // if string is empty or whitespace, it's null
           if (str.trim().equals("")) {
               return true;
           }

           return false;
       }
       
       
       private static void setConfigured(BeanAttributeDescriptor bad, MetricsCollectorDescriptor metrics) {
           List metricDescriptors = metrics.getMetricDescriptors();
           boolean attributeFound = false;
           if (metricDescriptors != null) {
            Iterator iter = metricDescriptors.iterator();
               BeanDescriptor parent = bad.getParent();
               while (iter != null && iter.hasNext()) {
                   MetricDescriptor metric = (MetricDescriptor) iter.next();
                   String name = SAPConnector.RulesEngine.parseMetricName(metric.getMetricName());
                   String group = SAPConnector.RulesEngine.parseGroupName(metric.getMetricName());
                   // Attribute names match case-sensitively while group names ignore case.
                   if (bad.getAttributeName().equals(name) && parent.getGroupName().equalsIgnoreCase(group)) {
                       bad.setConfigured(true);
                       bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                       bad.setUnitType(metric.getUnitType());
                       attributeFound = true;
                       break;
                   }
               }
           // Unmatched attributes are marked unconfigured and pass-through with no unit; when
           // there are no descriptors at all nothing is set.
           if (!attributeFound) {
               bad.setConfigured(false);
               bad.setMetricClassType(MetricClassType.PASS_THRU);
               bad.setUnitType("");
           }
           }
           else {
               trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
           }
       }

       private static void setProperties(ObjectName on, BeanAttributeDescriptor bad) {
           HashMap props = new HashMap();
           String j2eeType = on.getKeyProperty("j2eeType");
           props.put("j2eeType", j2eeType);
           bad.setProperties(props);
       }
       
       public static String parseMetricName(String metricName) {
           // With no dot, lastIndexOf gives -1 and the whole name is returned, e.g. "Busy" stays
           // "Busy"; "Threads.Busy" gives "Busy".
           int start = metricName.lastIndexOf('.') + 1;
           return metricName.substring(start, metricName.length());
       }

       public static String parseGroupName(String metricName) {
           int end = metricName.lastIndexOf('.');
           // With no dot, or a dot only at position 0, the whole name is returned as the group, so
           // a plain "Busy" is both group and metric.
           if (end > 0) {
               return metricName.substring(0, end);
           }
           return metricName;
       }
       
       /**
        * Only primitive numeric types and their wrappers qualify; candidate must not be null.
        */
       public static boolean isValidType(String candidate) {
           for (int i = 0; i < validTypes.length; i++) {
               if (candidate.equals(validTypes[i])) {
                   return true;
               }
           }
           trace.log(TraceLevel.DIAGNOSTIC, "invalid.attribute", new Object[] { "type", candidate });
           return false;
       }

       private static final String[] validTypes = {
           "int", "long", "short", "float", "double", "byte",
           "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Float", "java.lang.Double", "java.lang.Byte"
       };

   }
}
