package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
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
import java.util.Set;
import java.util.Vector;

import javax.management.ObjectName;

public class WASExtractor {
	private AdminClient ac = null;
	/** the dbase connector*/
	private Database db = null;
	private ObjectName perfOName = null; 
	private Hashtable oNamesTable = new Hashtable();
	/** flag indicating where it is first time executing this message*/
	private boolean firstExecute = true;
	private Hashtable configs = new Hashtable();
	/**list of mbeantypes */
	private Hashtable types = new Hashtable();
	private String tempType = "";
	private String serverName = "server1";
	private static final Trace trace = Trace.getInstance(WASExtractor.class);
    private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
    private boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
	
	/**
	 * set the admin clinet
	 * 
	 * @param adminClient 
	 */
	  public void setAdminClient(AdminClient adminClient) {
	    ac = adminClient;
	  }//end setAdminClient
	  
	  /**
	   * set the database
	   * @param dbase 
	   */
	  public void setDatabase( Database dbase ) {
		  db = dbase;
		  
	  }//end setDatabase
	  
	  /**
	   * set the server name
	   * @param name 
	   */
	  public void setServerName(String name   ) {
		  serverName = name;
		  
	  }//end setServerName
	  /**
	   * Set the list of types
	   * @param type 
	   */
	  public void setTypes(Hashtable type   ) {
		  types = type;
		  
	  }//end setTypes
	  
	  /*
	   * contructor
	   */
	  public WASExtractor() {
		  if ( verbose )  trace.log(TraceLevel.VERBOSE,"In constructor");
	  	} // end constructor
	  
	  /**
	   * execute
	   * @throws Exception
	   */
	  public void execute() throws Throwable{	  
		  if ( verbose ) trace.log(TraceLevel.VERBOSE, "In execute");
		  try {
			  if ( ac != null	 ) {
			      Set allObjectNames = getAllObjectNames();
				  // The table is rebuilt from scratch each cycle so object names that have
				  // disappeared from the server are dropped; only the configs cache survives
				  // between cycles.
				  oNamesTable.clear();
			      getObjectNames( allObjectNames );
			      if ( firstExecute ) {		        
			    	  // Configs are fetched only on the first successful cycle and then cached by
			    	  // MBean type; later cycles rely on findConfig to fill in types that appear
			    	  // afterwards.
			    	  getPMIConfigs( allObjectNames );
			    	  getRequestedData();
			    	  firstExecute = false;
			      } 
			      else getRequestedData();
			    } 
	  	  }
		  catch( Exception ex ) { 
			  // A failed cycle re-arms the first-execute path, so the next execute() reloads the
			  // PMI configs before fetching data again.
			  firstExecute = true; 
			  throw ex;
		  }
				 
	  }  // end execute
	  /** 
	   * return all object names.
	   * @return Set
	   * @throws Exception
	   */
	  public Set getAllObjectNames() throws Throwable {
	   	 trace.log(TraceLevel.DIAGNOSTIC,"getAllObjectNames()");
	     Set objectNameSet = null;
	     try {
	    	 ObjectName on = new ObjectName("WebSphere:process=" + serverName +",*");
	    	 objectNameSet = ac.queryNames(on,null);
	    	 return objectNameSet;
	     }
	     catch(Throwable th) { 
	    	 trace.log(TraceLevel.ERROR,"exception in getAllObjectNames");
	    	 throw th; 
    	 }
	  }  // end getAllObjectNames
	  
	  /**
	   * get all the vector with varils object names.
	   * @param objectNameSet 
	   * @throws Exception
	   */
	  public void getObjectNames( Set objectNameSet ) throws Throwable{
		try{
			trace.log(TraceLevel.DIAGNOSTIC,"getObjectNames()");
			if ( objectNameSet != null ) { 
				ObjectName on = null;
				for(Iterator i = objectNameSet.iterator(); i.hasNext() ; ) {
					on = (ObjectName) i.next();
					trace.log(TraceLevel.DIAGNOSTIC,"getObjectNames() - on=" + on.toString() );
					String type = on.getKeyProperty("type");
					trace.log(TraceLevel.DIAGNOSTIC,"getObjectNames() - type=" + type );
					if ( type != null )   type = type.trim();
					// perfOName is never reset, so once a Perf MBean has been seen it stays in use
					// even if a later query does not return it.
					if ( type != null && type.equals("Perf"))  perfOName = on;
					if ( type != null && types.containsKey(type) ) {// get only mbeantype from list 
						Vector oNameList = null;
						// Object names are grouped by their trimmed "type" key property, and only
						// types present in the types table are kept; every other MBean is dropped
						// here.
						if (oNamesTable.containsKey(type) ) {
							oNameList = (Vector) oNamesTable.get(type);
						}
						else {
							oNameList = new Vector();
						}
						trace.log(TraceLevel.DIAGNOSTIC,"getObjectNames()- oNameList.addElement:" + on.toString() );
						oNameList.addElement(on);
						oNamesTable.put(type,oNameList);			
					}
					else {
						trace.log(TraceLevel.DIAGNOSTIC,"getObjectNames()- types.containsKey(" + type + ")=false!!!");
						//ignore the rest 
					}
				}// end for
			}// end if 
			else {
				trace.log(TraceLevel.ERROR,"No object names found");
			}
			if (perfOName == null) {
				trace.log(TraceLevel.ERROR,"Cannot get PerfMBean. Make sure PMI is enabled for " + serverName);
			}
		} catch ( Exception ex ) { 
			trace.log(TraceLevel.ERROR," getObjectNames(): exception", ex ); 
			throw  ex ; 
		}
	  } // end getObjectnames 
	
	  /**
	   * get all PMIConfigs.
	   * @param objectNameSet 
	   * @throws Exception
	   */
	  public void getPMIConfigs( Set objectNameSet )  throws Throwable{
		synchronized ( configs ) { 
		try{
			ObjectName on;
			PmiModuleConfig config = null;
			String mBeanType;   
		  	// This walks every queried object name, not just the requested types, so the configs
		  	// table can hold types that getObjectNames discarded; evaluate later walks all of
		  	// them.
		  	for(Iterator i = objectNameSet.iterator(); i.hasNext() ; ) {		      
					on   = (ObjectName) i.next();
					mBeanType = on.getKeyProperty("type");
					if ( mBeanType == null ) continue;
					mBeanType = mBeanType.trim();
					// ask the Perf MBean for the config of each object name
					Object[] params = new Object[] { on };
					String[] signature = new String[] { "javax.management.ObjectName"};
					// Every getConfig call goes through perfOName; if no Perf MBean was found it
					// is still null and the invoke is expected to fail, which execute turns into a
					// retry on the next cycle.
					config = (PmiModuleConfig)ac.invoke(perfOName, "getConfig", params, signature); 
					if ( config != null ) {	
						// Configs are keyed by trimmed MBean type, so a later object name of the
						// same type replaces the earlier config.
						configs.put( mBeanType, config );
						if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"config.MbeanType: "+ mBeanType);
						if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"config.shortName "+config.getShortName());
			   			if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"config.toString "+config.toString());
					}//end  if 	  
		  	} // end for

		} catch ( Throwable th ) { 
			trace.log(TraceLevel.ERROR," getPMIConfigs(): exception", th ); 
			throw th ;
		}
		if (configs == null ) trace.log(TraceLevel.ERROR,"config is null");
		else 	if ( verbose )  trace.log(TraceLevel.VERBOSE,"get configs");
	  } // end synch 
	  } //end getPMIConfigs
	  /**
	   * get requested information from WPM
	   * @throws Exception
	   */
	  public void getRequestedData( ) throws Throwable{
		  trace.log(TraceLevel.VERBOSE, "in getRequestedData()");
		   String key;
		   for(Enumeration keys = oNamesTable.keys(); keys.hasMoreElements() ; ) {
			   key  = (String) keys.nextElement();
			   // tempType mirrors the type currently being fetched and is overwritten on every
			   // pass of the loop.
			   tempType = key;
			   Vector oNameList = (Vector) oNamesTable.get(key);		   
			   getData( oNameList, key);
		   }
	  }
	  
	 
	  /** 
	   * 
	   * get peformance management data from server for specified type.
	   * @param oNames - list of object names
	   * @param mbeanType
	   * @throws Exception
	   */
	  public void getData( Vector oNames,  String mbeanType) 
	    throws Throwable{		
		try { 
			trace.log(TraceLevel.DEBUG, "in getData(),mbeanType= " + mbeanType);
			// All object names of one type go out in a single getStatsArray call; the array passed
			// to toArray only fixes the element type, since the list is never empty here.
			ObjectName[] onames	=	(ObjectName[])oNames.toArray(new ObjectName[1]);		
			// The Boolean.TRUE argument is the second parameter of getStatsArray, and its position
			// must match the signature array on the next line.
			Object[] params = new Object[] { onames, Boolean.TRUE };
			String[] signature = new String[] { "[Ljavax.management.ObjectName;", "java.lang.Boolean" };
			WSStats[] statsArray = (WSStats[])ac.invoke(perfOName, "getStatsArray", params, signature);
			for (int i = 0; i < statsArray.length; i++) {
				if ( statsArray[i] == null ) {
					trace.log(TraceLevel.DEBUG,"getData statsArray["+i+"] == null " );
					continue;
				}
				String statsType = statsArray[i].getStatsType();
				if ( diagnostic )  trace.log(TraceLevel.DIAGNOSTIC,"MBean: "+mbeanType + " statsArray["+i+"].statsType = " + statsType);
				// The config is found by type, not by the individual object name, so every stats
				// entry of one type shares one config and one module short name.
				PmiModuleConfig theConfig=findConfig( mbeanType );
				String moduleName = theConfig.getShortName(); // e.g., may return "WebGroup", "JVM",etc.
				// The config is attached before processing so the statistics can resolve their
				// PmiDataInfo; processStats reads getDataInfo() from every member.
				statsArray[i].setConfig(theConfig);
				processStats(statsArray[i], moduleName);
			} //end for 
		} catch( Throwable th ) { 
			trace.log(TraceLevel.ERROR," getData(): exception", th ); 
			throw  th; 
		}
	  }; //end getData;
	  
	  // recursive  routine!
	  private void processStats(WSStats stat, String moduleName) {
			processStats(stat,moduleName,"","");
	  }
		private void processStats(WSStats stat, String moduleName, String indent, String nm) {
			if ( stat == null ) return;
			// sub-statistics are named after their parent: parent#child
			String name = "";
			// Nested stats get names joined with '#', for example a parent "Pool" with child "ds1"
			// gives "Pool#ds1"; the top level keeps its own name.
			if ( !nm.equalsIgnoreCase("") )  name = nm +"#"+stat.getName();
			else name =  stat.getName(); 
			trace.log(TraceLevel.DIAGNOSTIC,indent + "** stats name=" + name +"**");
			String instanceName = name;
	    	WSStatistic[] dataMembers = stat.getStatistics();
	    	trace.log(TraceLevel.DIAGNOSTIC,indent + "** processStats: getStatistics **");
	    	if (dataMembers != null) {
	    	 if (dataMembers.length > 0) {
	    		for (int i = 0; i < dataMembers.length; i++) {
		    		PmiDataInfo dataInfo = dataMembers[i].getDataInfo();
		    		String dataName = dataInfo.getName(); // e.g. ActiveCount
		        	if ( diagnostic )  trace.log(TraceLevel.DIAGNOSTIC,"dataname is "+ dataName);
		        	dataName = dataName.trim();
		    		int dataType = dataInfo.getType();
				   	String subModuleName = dataInfo.getSubmoduleName();
				   	if ( subModuleName != null)    subModuleName = subModuleName.trim();
					
				   	if ( diagnostic )  trace.log(TraceLevel.DIAGNOSTIC, "datamember["+i+"] -- " 
		    			  	+ ", moduleName: " + moduleName
		    			  	+ ", subModuleName: " + subModuleName 
		   		     		+ ", dataName: " + dataName
		   		     		+ ", id: "+ dataMembers[i].getId());
    
		    	      // These defaults stand when a type sets no value: count 1 and total 1 for
		    	      // unsupported types, mean, min and max -1.
		    	      long count = 1;
		    	      long total = 1;
		    	      double mean = -1.0;
		    	      long min = -1;
		    	      long max = -1;
		    	      // For type 2 only total is taken from the count, so count keeps its default
		    	      // of 1.
		    	      if (  dataType == 2) { // TYPE_LONG
		    	    	  //total - accumulated value
		    	    	  WSCountStatistic data = (WSCountStatistic) dataMembers[i];
		    	    	  total = ((WSCountStatistic)data).getCount();
		    	    	  if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC," TYPE_LONG: count = " + total );
		    	      } 
		    	      else if ( dataType == 4) { // TYPE_STAT
		    	    	  WSTimeStatistic data = (WSTimeStatistic)dataMembers[i];
		    	    	  count = data.getCount();
		    	    	  total = data.getTotal();
		    	    	  mean  = data.getMean();
		    	    	  min   = data.getMin();
		    	    	  max   = data.getMax();
		    	    	  if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC," TYPE_STAT: count = " + count + ", total = " + total + ", mean = " + mean + ", min = " + min + ", max = " + max );
		    	      } 
		    	      else if ( dataType == 7 || dataType == 5) { // range and load statistics
			    	   	  WSRangeStatistic data = (WSRangeStatistic)dataMembers[i];
			    	   	  total  = data.getCurrent();
			    	   	  mean   = data.getMean();
			    	   	  min    = data.getLowWaterMark();
			    	   	  max    = data.getHighWaterMark();
			    	   	  if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC," TYPE_LOAD, total = " + total + ", mean = " + mean + ", min = " + min + ", max  = " + max);
		    	      }  
		    	      else if ( dataType == 6) {  	    	    	  
			    	   	  WSAverageStatistic data = (WSAverageStatistic)dataMembers[i];
			    	   	  count = data.getCount();		
			    	   	  total = data.getTotal();
			    	   	  mean   = data.getMean();
			    	   	  min    = data.getMin();
			    	   	  max    = data.getMax();
			    	   	  if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC," TYPE = 6, count = " + count + ", total = " + total +", mean = " + mean + ", min = " + min + ", max = " + max);
		    	      }
		    	      else {
			    	      	if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"Unsupported Data Type: " + dataType);
		    	      }   // if--end   		    
		    	      
		    	      // The name built here must match a table name in the database, otherwise the
		    	      // row is skipped and only a DEBUG line is written.
		    	      String fullMetricName = getFullMetricName(moduleName, subModuleName, dataName);
		    	      Table table = db.getCurrentTable(fullMetricName);
		    	      if ( table != null ) {
		    	    	  if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"get table for " + "dataName = " + fullMetricName);
		    	    	  // Column 0 holds the instance name and column 1 starts as a fixed
		    	    	  // description string; the next lines overwrite column 1 with the total
		    	    	  // and set column 2 to the count.
		    	    	  Row row = table.add( new Object[]{instanceName,"descr here"});
	    	    		  row.setObject(1, new Long(total));   	    		   	    		  
	    	    		  // A zero count is stored as 1, so column 2 is never 0; for example an
	    	    		  // average statistic with count 0 and total 0 is written as total 0,
	    	    		  // count 1.
	    	    		  if (count == 0) count = 1;
	    	    		  row.setObject(2, new Long(count));
		    	      }
		    	      else {
		    	    	  trace.log(TraceLevel.DEBUG,"Could not get table for " + fullMetricName);
		    	      }
	    		} //end for
	    	 }
	    	 else {
	    		trace.log(TraceLevel.VERBOSE,"data member is 0 ");
	    	 }
	    	}
	    	else {
	    		if ( verbose ) trace.log(TraceLevel.VERBOSE,"data member is null ");
	    	}
	   		// get subsets
	    	if(getSubset()) {
	    		WSStats[] substats = (WSStats[])stat.getSubStats();
	    		if ( substats == null || substats.length == 0 )    {
	   			 	if ( verbose ) trace.log(TraceLevel.VERBOSE,"SUBSET is null returning");
	   			 	return;
	    		}
	    		if ( verbose ) trace.log(TraceLevel.VERBOSE," Subsets for: "+stat.getName());
	    		// print subset names
	    		 for (int i = 0; i < substats.length; i++)    { 
	    			 if ( verbose ) trace.log(TraceLevel.VERBOSE," SUBSETS "+ substats[i].getName());
	    		 } 
	    		 for (int i = 0; i < substats.length; i++)    { 
	    			 if ( verbose ) trace.log(TraceLevel.VERBOSE,"getting subsets " + substats[i].getName());
	    			 processStats(substats[i], moduleName,indent+"    ",name);
	    		 }
	    	} // end subset
		
		} //end  //end process Stats
		// Whether sub-statistics are processed; subclasses may override.
		public boolean getSubset() {
			// Returning false stops the recursion after the top-level statistics.
			return true;
		}
		
		/**
		 * Looks up the config for an object name, first in the cache by trimmed type and then
		 * through the Perf MBean; the result is cached. Any failure of the invoke is logged and
		 * swallowed, and null comes back instead.
		 */
		public PmiModuleConfig findConfig(ObjectName on) {
			if ( on == null) return null;
			PmiModuleConfig config = null;
			// if config is not found, find config from the server --- which should work if
			// traversal is done from the top level-- ie. children are not traversed before parents
		    String type = on.getKeyProperty("type"); 
			if ( type != null )  type = type.trim();  
	        // An object name with no type, or only blanks, gets no config and nothing is cached.
	        if ( type == null || type.length() == 0)  return null; 
	  	    config = (PmiModuleConfig) configs.get( type );
	        try{
	        	if (config == null) { 	
	        		Object[] params = new Object[] { on  };
	        		String[] signature = new String[] { "javax.management.ObjectName"};
	        		config = (PmiModuleConfig)ac.invoke(perfOName, "getConfig", params, signature);
	        	}
	        	if ( config != null ) {
	        		configs.put( type, config);
	        	}
	        	else {
	        		trace.log(TraceLevel.ERROR,"Error: cannot find the config for " + type);
	        	}
	        }  catch( Throwable th ) { 
	        	trace.log(TraceLevel.ERROR,"Exception in findConfig "+type);
	        }
	        return config;
		} // end findConfig
		
		// need to make sure that the config for the parent is found first!
		public PmiModuleConfig findConfig(String mBeanType) {
			if ( mBeanType == null) return null;
			PmiModuleConfig config = null;
			String type = mBeanType.trim();  
	  	    config = (PmiModuleConfig) configs.get( type );
	  	    // This assumes oNamesTable still holds a list for this type; with none, oNameList is
	  	    // null and a NullPointerException follows. Note the cache uses the trimmed type while
	  	    // the table is read with the raw one.
	  	    if ( config == null ) {// not cached: look it up through the first object name of this type
	        	Vector oNameList = (Vector) oNamesTable.get(mBeanType);
	        	ObjectName on = (ObjectName) oNameList.firstElement();
	        	config = findConfig(on);
	  	    }
	        // This may still be null when the Perf MBean has no config; getData then calls
	        // getShortName on it.
	        return config;
		} // end findConfig
		/**
		 * 
		 * @param moduleName
		 * @param subModuleName
		 * @param name
		 * @return
		 */
		private String getFullMetricName( String moduleName, String subModuleName, String name ) {
			if (moduleName.equals("beanModule"))    
				if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC,"moduleName: " + moduleName + ", submModuleName: "+subModuleName + ", name: " + name  );
			String result = "";
			// A data name that already contains a dot is used as it stands, with no module prefix.
			if ( name.indexOf(".")  >= 0 ) {
				result = name;
				return result;
			}
			if (subModuleName != null)    {	
				// When the submodule name already starts with the module name, the module is not
				// prefixed again: module "beanModule" with submodule "beanModule.x" and name "c"
				// gives "beanModule.x.c", while submodule "y" gives "beanModule.y.c".
				if (subModuleName.startsWith(moduleName))  
					result =  subModuleName+"."+ name; //e.g. beanModule.beanModule.createCount -
				else result = moduleName+"."+subModuleName+"."+name;
				return result;
			} 
			// With no submodule the name is module plus data name, for example module
			// "servletSessions" and name "CreateCount" give "servletSessions.CreateCount".
			result =  moduleName+"."+name;  //e.g. servletSessions.CreateCount		
			return result;
		}
		/**
		 * Generate the metric descriptors.  This engine is dependent on the metricsColDescr object
		 * to get the collector metrics.
		 */
		public class RulesEngine  {
			private MetricsCollectorDescriptor metricsColDescr = null;
			/** 
			 * holds the state of the current metrics & their respective groups.
			 * holds the descriptors per group.
			 */
			private Hashtable metricsStateByType = new Hashtable();
			/**
			 * Configures the attribute based on metricName settings.
			 * @param pdi PmiDataInfo
			 * @param bad BeanAttributeDescriptor
			 */
			public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
				if ( diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter",
			    				new Object[] { "configureAttributeDescriptor"});
			    
			    if ( diagnostic ) {
			    	trace.log(TraceLevel.DIAGNOSTIC, "setting beanAttributeDescriptor: " + pdi.getName());			    	
			    }
			    String name = pdi.getName();
			    String groupName = bad.getParent().getGroupName();
			    // A leading group prefix is removed along with the one character after it: group
			    // "jvm" and name "jvm.heap" give "heap". The attribute name must be set before
			    // setConfigured, which looks it up.
			    if ( name.startsWith(groupName) ) {
			    	name = name.substring( groupName.length() + 1 );
			    }
				bad.setAttributeName( name );
				bad.setDescription( pdi.getDescription()); 
				setProperties(pdi,bad);
				setConfigured(bad);
			  
			}  // end setupAttr
			/**
			 * Initialize the metrics descriptor immutable properties.
			 */
			public void init(MetricsCollectorDescriptor metricsCol) {
				metricsColDescr = metricsCol;
				// initialize mutables to perform lookups
				String beanType = "";
				Hashtable metricsInfoByName = null;
				List metricDescriptors =  metricsColDescr.getMetricDescriptors();
				if ( metricDescriptors != null) {
				   	Iterator iter = metricDescriptors.iterator();
				   	while( iter != null && iter.hasNext()) {
				   		MetricDescriptor metric = (MetricDescriptor) iter.next();
				   		String name = parseMetricName( metric.getMetricName());
				   		String group = parseGroupName(( metric.getMetricName()));
				   		if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC, "metric",
								new Object[] { "group", group, "name",name });
				   		
				   		// Every metric descriptor must carry an MBeanType property; when it is
				   		// missing, trim throws.
				   		beanType = (String)metric.getProperties().getString("MBeanType");
				   		beanType = beanType.trim();
					    
					    // The lookup tables are keyed by trimmed MBeanType, and inside each by the
					    // attribute part of the metric name; a later descriptor with the same name
					    // replaces the earlier one.
					    if (metricsStateByType.containsKey(beanType)) {
					    	metricsInfoByName = (Hashtable) metricsStateByType.get(beanType);
					    }
					    else metricsInfoByName = new Hashtable();
					    
	                    metricsInfoByName.put(name, metric);
					    metricsStateByType.put(beanType,metricsInfoByName);
				   }  // end while
				} 
				else {
					trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
				}
				
			}  // init
			/**
			 * Determine whether the attribute is configured by looking for matching metrics names. 
			 * @param bad BeanAttributeDescriptor
			 */
			private void setConfigured(BeanAttributeDescriptor bad) {
				// A match needs both the bean name and the attribute name to be found in the
				// tables built by init; when either is missing, the attribute becomes an
				// unconfigured pass-through.
				boolean attributeFound = true;
				BeanDescriptor parent = bad.getParent();
				// parse names out of parms
				String badBeanType = parent.getBeanName().trim();
				String badMetricName = bad.getAttributeName().trim();
				Hashtable lookUpTable;
				if (metricsStateByType.containsKey(badBeanType)) {
					lookUpTable = (Hashtable) metricsStateByType.get(badBeanType);
					if  (lookUpTable.containsKey(badMetricName)) {
					    MetricDescriptor metric = (MetricDescriptor) lookUpTable.get(badMetricName);
					    String group = parseGroupName((metric.getMetricName()));
					    // retrieve information
					    bad.setConfigured(true);
					    // The group of the matching metric replaces the bean's group name, so a
					    // bean's group is set by whichever of its attributes was matched last.
					    parent.setGroupName(group);
					    if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC, "metric.classname",
									new Object[] { metric.getClassName() });
					    bad.setMetricClassType( 
								MetricClassType.findByClassName( metric.getClassName()));
					    bad.setUnitType( metric.getUnitType());
					}
					else {
						attributeFound = false;
					}
				} // bean found
				else {
					attributeFound = false;
				}
				if (!attributeFound) {
					if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
					bad.setConfigured(false);
					// The bean name is used as the group only when no group has been set yet, so
					// an earlier group is kept.
					if ( parent.getGroupName() == null) {
						parent.setGroupName(parent.getBeanName());
					}
					bad.setMetricClassType( MetricClassType.PASS_THRU);
					bad.setUnitType("");
				} 
				
				
			} // setConfigured
			/**
			 * Set the properties for the BeanDescriptor based on the PMI object.
			 * @param pdi PmiDataInfo - the performance monitoring metric
			 * @param bad BeanAttributeDescriptor
			 */
			private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
				HashMap props = new HashMap();
				props.put("StatisticId",String.valueOf(pdi.getId()));
				props.put("MBeanType",bad.getParent().getBeanName());
				bad.setProperties(props);
			}
			/**
			 * Parses the attribute name from the passed in metricName which has format group.attribute.
			 */
			public String parseMetricName( String metricName  ) {
				// With no dot, indexOf returns -1, so start is 0 and the whole name is returned.
				int start = metricName.indexOf('.') + 1;
				return metricName.substring( start, metricName.length());
			}
			/**
			 * Parses the group name from the passed in metricName
			 */
			public String parseGroupName( String metricName  ) {
				int end = metricName.indexOf('.');
				// With no dot, end is -1 and substring throws StringIndexOutOfBoundsException, so
				// every metric name must have the form group.attribute.
				return metricName.substring( 0 , end );
			}
			
		} // end RulesEngine

		/**
		 * evaluate and register all of the metrics
		 * @param evalString String
		 */
		public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
			//types contains the MBeanTypes of the BeanDescriptors	
			HashMap types = new HashMap();
			// Initialize the rules engine each time
    		RulesEngine re = new RulesEngine();
    		// The rules engine is built anew and reloaded from the file configuration on every
    		// call.
    		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
			MetricsCollectorDescriptor metrics = 
	  			engineConfig.getCollectorDescriptor( new CollectorID("WEBSPHERE","7.0" ));
	  		re.init(metrics);
			// generate ordered iteration through beans
			synchronized ( configs ) {
		    	for( Enumeration mbeanTypeEnum = configs.keys(); mbeanTypeEnum.hasMoreElements();
					) {
					String mbeanType = (String)mbeanTypeEnum.nextElement();
					PmiModuleConfig pmc = (PmiModuleConfig) configs.get(mbeanType);
					String name = pmc.getShortName();
					if ( mbeanType != null && name != null )  {
						BeanDescriptor bd;
						if ( types.containsKey(mbeanType) ) {
							bd = (BeanDescriptor) types.get(mbeanType);		
						} 
						else {
							bd = new BeanDescriptor();
							bd.setBeanName( mbeanType );
							bd.setGroupName( name );
							bd.setSchemaName( "fraction" );
							types.put( mbeanType, bd );			
						}
	
		     			PmiDataInfo[] dataElements = pmc.listAllData(); 		
						generateBeanAttributeDescriptors( dataElements, bd , re);
						// Only beans that ended up with at least one attribute descriptor are sent
						// to the listener.
						if ( bd != null && bd.getAttributeDescriptors() != null 
									&& bd.getAttributeDescriptors().size() > 0) {
							if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener"); 
							listener.receiveMBeanData( bd );
						}         
				   	} // if groupname is not null       
				} // for       
		   	} // synchronize
		}  
		
		/**
		 * generate the attribute descriptors
		 *  
		 * @param dataElements PmiDataInfo[]
		 * @param bd BeanDescription
		 * @param re RulesEngine
		 */
		private void generateBeanAttributeDescriptors( PmiDataInfo[] dataElements, BeanDescriptor bd,
				RulesEngine re ) {
			if ( diagnostic ) trace.log(TraceLevel.DIAGNOSTIC, "method.enter",
											new Object[] { "generateBeanAttributeDescriptors"});
			// generate the attribute descriptors based on each stat
			List list = new ArrayList();
	   		for( int i=0;i<dataElements.length;i++) {
	   			PmiDataInfo pdi = dataElements[i];
	   			BeanAttributeDescriptor bad = new BeanAttributeDescriptor( bd);
	   			re.configureAttributeDescriptor(pdi,bad);
	   			if ( diagnostic ) {
	   				trace.log(TraceLevel.DIAGNOSTIC, "Bad: "+bad.toString() );
	   			}
	   			list.add( bad);
	   		} 
	  	   	// This replaces the whole attribute list rather than adding to it.
	  	   	bd.setAttributeDescriptors( list );
		}
		
		
}// end className
