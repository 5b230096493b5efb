package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminService;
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

/**
 * This is the Extractor Class that does the work for a standalone server.
 * Basically what we do here is allow an embedded or standalone server to 
 * query PMI at the Server Level. 
 * 
 * For standalone servers this.getAllObjectNames() gets MBean 
 * Object Names, this.getPMIConfigs() gets the configuration data for each of 
 *          the MBeans,  and  this.execute() does the work.
 */
             
public class LocalWASExtractor
{  
	/** True until the first successful call to execute(). */
	private boolean firstExecute;

	/** PMI Configurations (metrics info) for each MBean type
	*   key: Type (String)
	*   value: PmiModuleConfig
	*/                                                                                                                                                                                   
	private Hashtable configs;  
	
	/** MBean types to collect; only the keys are looked at. */
	private Hashtable types;
	
	/** This it the Object Name for the Perf Mbean in WAS. */
	private ObjectName perfOName;
	
	 /** Hashtable containing the Object Name(s) corresponding to the MBeanType
	  *  key: MBeanType String
	  *  value: Vector of Object Names
	  */
	private Hashtable oNamesTable;
	
	/** Reference variable to object that handles Admin Connection. */
	private AdminService as;
	
	/** Database that we will use as a data store. */
	private Database db;
	
	/**  The MBean type currently being processed. */
	private String tempType;
	
	/**  Name of the server process to query. */
	private String serverName;
	
	/** The handle for a trace instance. */
	private static final Trace trace;
	  
	/** True if verbose tracing is enabled. */
	private boolean verbose;
	
	/** True if diagnostic tracing is enabled. */
	private boolean diagnostic;
	/** This class, loaded once for the trace instance. */
	private static Class cachedClass;	
	static  
	{
		// Resolves this class reflectively through loadClass, so a missing class surfaces as
		// NoClassDefFoundError while the class is being initialized.
		cachedClass = (com.sydalia.javaperf.metrics.websphere.LocalWASExtractor.cachedClass==null)?(com.sydalia.javaperf.metrics.websphere.LocalWASExtractor.cachedClass=loadClass("com.sydalia.javaperf.metrics.websphere.LocalWASExtractor")):com.sydalia.javaperf.metrics.websphere.LocalWASExtractor.cachedClass;
		// The trace handle is static and final, so every instance logs through the same channel
		// and the level flags are read from it in the constructor.
		trace = Trace.getInstance(com.sydalia.javaperf.metrics.websphere.LocalWASExtractor.cachedClass);
	}
	
    /** Sets the Admin Service. */
	public void setAdminService(AdminService adminService) {
		as = adminService;
	}
    
    /** Sets a Database. */
	public void setDatabase(Database dbase) {
		db = dbase;
	}
	
	/** Sets a server name. */
	public void setServerName(String name) {
		serverName = name;
	}
	
	/** Sets types. */
	public void setTypes(Hashtable type) {
		types = type;
	}
	
	/** Constructor. */
	public LocalWASExtractor()
	{
		as=null; db=null; 
		perfOName=null;
		oNamesTable = new Hashtable(); 
		firstExecute=true;
		configs = new Hashtable(); 
		types = new Hashtable();  
		tempType="";
		
		// Default process name used in the query pattern until setServerName replaces it;
		// getAllObjectNames matches only MBeans whose process key equals this value.
		serverName = "server1";
		
		// The trace levels are sampled once here, so raising a level later does not turn on
		// verbose or diagnostic output for an existing instance.
		verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
		diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
		if(verbose)
			trace.log(TraceLevel.VERBOSE, "In constructor");
	} 

	/** Executes the extraction. 
	 *
	 * @throws Throwable
	 */
	public void execute() throws Throwable
	{
		if(verbose)
			trace.log(TraceLevel.VERBOSE, "In execute");
		try { 
		    
				if ( as != null ) {
					Set allOnamesSet = getAllObjectNames();
					// The per-type object name lists are rebuilt from scratch on every run, so
					// MBeans that disappeared since the last run are no longer polled.
					oNamesTable.clear();
					getObjectNames(allOnamesSet);
					
					// Configs are fetched only on the first run, or on the run after a failure;
					// later runs reuse the cached configs and only fetch data.
					if (firstExecute==true) {
						//Now do the work.
						getPMIConfigs(allOnamesSet);
						getRequestedData();
						// Cleared only after both steps succeed, so an exception in either one
						// leaves the next run fetching configs again.
						firstExecute=false;
					}
					else {
						// Reads all the mbeans in the hashtable and 
						// polls each of mbeans one by one 
						getRequestedData();
	                }	
			    }
		} 
		catch (Exception ex) {
			// Any failure forces a full reload of configs on the next run before the exception is
			// passed on.
			firstExecute = true;
			throw ex;
		}
	}
    
	/** Retrieves MBean Object Names from the Admin Service. 
	 * 
	 * @return A Set of Names.
	 * @throws Throwable
	 */
	public Set getAllObjectNames() throws Throwable
	{
		Set oNameSet = null;   
		try {   
              
				// Pattern query for every WebSphere MBean of this server process, for example
				// "WebSphere:process=server1,*"; the null query expression applies no further
				// filter.
				ObjectName oNameToFilter = new ObjectName("WebSphere:process="+serverName+",*");
				oNameSet = as.queryNames(oNameToFilter, null);
				return oNameSet;
		}
		catch (Throwable th) {
				trace.log(TraceLevel.ERROR,"exception in getAllObjectNames");
				throw th;
		}

	}
	
	/** 
	 * Groups the object names whose type is to be polled by type, and
	 * remembers the Perf MBean.
	 * 
	 * @param oNameSet Set of Object Names that identify each of the WebSphere
	 * 					Mbeans that will be checked for data.   
	 * @throws Throwable
	 */
	public void getObjectNames(Set oNameSet) throws Throwable { 
		try {                                                  
			if ( oNameSet != null) {      
				ObjectName oName=null;
				Iterator i_val = oNameSet.iterator();
				while(i_val.hasNext())
				{
					oName=(ObjectName)i_val.next();
					String mBeanType = (String)oName.getKeyProperty("type");
					if (mBeanType != null)
						mBeanType=mBeanType.trim();
               
			        // either add or set to PerfOname
					if ((mBeanType!=null) && mBeanType.equals("Perf")) {
						// perfOName is never reset between runs, so a Perf MBean found earlier
						// stays in use when a later query does not return one.
						perfOName=oName;
					}

					// Only types that are keys in the types table are grouped; each type maps to a
					// Vector of all its object names in the order the set iterates.
					if ((mBeanType!=null) && types.containsKey(mBeanType)) { //If the type is one of those 
						Vector oNameList = null;                             //we want to check.
						if (oNamesTable.containsKey(mBeanType)) {
							oNameList = (Vector)oNamesTable.get(mBeanType); 
						}
						else
							oNameList = new Vector();
						oNameList.addElement(oName);
						oNamesTable.put(mBeanType, oNameList);
					}
				
				}
			}
			else { 
				trace.log(TraceLevel.ERROR, "No object names found");
			}

			// The getConfig and getStatsArray calls all go through the Perf MBean, so without it
			// no data can be read; this is only logged here and the run goes on.
			if (perfOName==null) {
				trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure PMI is enabled for "+
						serverName);
			}


		}
		catch (Exception ex) {
			trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
			throw ex;
		}                            
	}
	
	
	/**  
	 * 
	 * Get Configs for the Objects we want to poll data for. The PMIModuleConfig
	 * object contains a short and long description of the category of metrics
	 * that are available for these MBeans.
	 * @param allObjectNames Object Names from which we will be interested in
	 *                       the PMIModuleConfig information.
	 * @throws Throwable
	 */
	public void getPMIConfigs(Set allObjectNames) throws Throwable { 
        
		// Holds the configs lock while filling the cache, so evaluate never walks the table while
		// it is only partly filled.
		synchronized (configs)
		{
			try {                                  

	            
					Iterator i_val1=null;
					i_val1=allObjectNames.iterator();
					ObjectName oName=null;
					PmiModuleConfig config=null;
					while(( i_val1 != null ) && i_val1.hasNext() )
					{
						oName=(ObjectName)i_val1.next();
						String mBeanType = (String)oName.getKeyProperty("type");
						if (mBeanType != null)
							mBeanType=mBeanType.trim();
						else {
							// Names without a type key cannot be cached by type, so they are
							// skipped.
							continue;
						}
						Object params[] = {oName};
						String signature[] = {"javax.management.ObjectName"};
						// Asks the Perf MBean for the config of each object name; the last
						// non-null result for a type overwrites earlier ones, one config per type.
						config = (PmiModuleConfig)as.invoke(perfOName, "getConfig",
								params, signature);

						if (config != null) {
							configs.put(mBeanType, config);
							if(diagnostic)
								trace.log(TraceLevel.DIAGNOSTIC,"config.MbeanType: " + mBeanType);
							if(diagnostic)
								trace.log(TraceLevel.DIAGNOSTIC,"config.shortName "+  config.getShortName());
							if(diagnostic)
								trace.log(TraceLevel.DIAGNOSTIC,"config.toString "+  config.toString());
						}

					}
					
			}
			catch(Throwable th) {                                         
				trace.log(TraceLevel.ERROR," getPMIConfigs(): exception", th);
				throw th;
			}
	        
			// configs is created in the constructor and never reassigned, so only the else branch
			// runs.
			if (configs == null) {
					trace.log(TraceLevel.ERROR, "config is null");
			}
			else { 
			    if(verbose)
			        trace.log(TraceLevel.VERBOSE, "get configs" );
			}
		} // end synchronized block
	}
	
	/** 
	 * 
	 * Collect all of the requested data so it can be
	 * saved to the database.
	 * @throws Throwable
	 */
	public void getRequestedData() throws Throwable
	{
		// for each type in the type hashtable
		Enumeration enum_keys = oNamesTable.keys();
			while (enum_keys.hasMoreElements()){
				String key=(String)enum_keys.nextElement();
				// tempType holds the type currently being processed while the loop runs.
				tempType=key;
				// Retrieve the instance oNames for the type key
				Vector oNameList = (Vector) oNamesTable.get(key);
				getData(oNameList, key);
			} // for each type
	}
	
	
	/** 
	 * 
	 * Loop through the various stats for each of the Object Names contained inside
	 * the Vector and process each of those statistics (and possibly further stats 
	 * if they exist. 
	 *
	 * @param oNames A vector containing ONames for Mbeans that are of the same mBeanType
	 * @param mbeanType The WebSphere MBean Type that we are collecting data for.
	 * @throws Throwable
	 */
	public void getData(java.util.Vector oNames, String mbeanType)throws Throwable
	{
		try {
			// toArray gets a one-element array as a template; it returns a new array of the right
			// length when there is more than one name.
			ObjectName oNamesA[] = (ObjectName[]) oNames.toArray(new ObjectName[1]);
			// Passes true as the second argument of getStatsArray, matching the Boolean in the
			// signature below.
			Object[] params2 = {oNamesA, 
					new Boolean(true)
			};                                             
			String[] signature2 = {"[Ljavax.management.ObjectName;", 
					"java.lang.Boolean"};
			// The returned array lines up with the object names passed in, and entries may be
			// null; those are skipped below.
			WSStats[] statsArray = (WSStats[])
			as.invoke(perfOName, "getStatsArray", 
					params2, signature2);

			for (int i=0; i < statsArray.length; i++) {
				if (statsArray[i] != null) {
					String statsType = statsArray[i].getStatsType();
					if(diagnostic)
						trace.log(TraceLevel.DIAGNOSTIC,"MBean: "+mbeanType+" statsArray["+i+"].statsType = " + statsType);
					// findConfig returns null when no config can be found, which makes the next
					// line throw; the exception is logged and rethrown below.
					PmiModuleConfig theConfig =findConfig(mbeanType);
					String moduleName = theConfig.getShortName();
					// The config is attached to the stats before they are walked, so the
					// statistics below can return their data info.
					statsArray[i].setConfig(theConfig);

					// process all the groups (dataMembers) and subgroups (recursive call to process)
					processStats(statsArray[i], moduleName);
				}
			}
		}  
		catch (Throwable th) {
			trace.log(TraceLevel.ERROR," getData(): exception", th);
			throw th;   
		}

	}
	
	/**
	 * Method to process WSStats recursively.
	 * 
	 * @param stat
	 * @param moduleName
	 */
	private void processStats(WSStats stat, String moduleName){
    	// Top-level call: an empty indent and an empty parent name, so the instance name is the
    	// stats name alone.
    	processStats(stat,  moduleName, "",   "");
    }
	
	/**
	 * Method to process WSStats recursively.
	 * The indentation grows by four spaces for each level of sub stats.
	 * 
	 * @param stat - stats to process
	 * @param moduleName
	 * @param indent - string to use for indentation
	 * @param nm - parent stats name(if present); should be ""
	 */
    private void processStats(WSStats stat, String moduleName, String indent, String nm){
	
	    
		if(stat == null) return;
	
		String name="";
		// Nested stats are named by their parent path joined with '#', for example
		// "pool#conn1#sub".
		if( !nm.equalsIgnoreCase("")){
		    name = nm + "#" + stat.getName();
		} else {
		    name = stat.getName();
		}
		// Every row written for this stats object carries this path as the instance column.
		String instanceName = name;

		WSStatistic[] dataMembers = stat.getStatistics();
		if (dataMembers != null) {
		        
		        // Goes through each of the dataMembers and stores its values
			    for (int i=0; i< dataMembers.length; i++) {
				/*
				 * Data types handled: 2 count, 4 time, 5 and 7 range, 6 average.
				 */
					
					PmiDataInfo di = dataMembers[i].getDataInfo();
					String dataName = di.getName();
					if(diagnostic)
					     trace.log(TraceLevel.DIAGNOSTIC,"dataname is "+ dataName);
					
					// the name may have trailing spaces
					dataName=dataName.trim();
					
					int type = di.getType();
					String submoduleName = di.getSubmoduleName();
					if (submoduleName != null)
						submoduleName=submoduleName.trim();
					
					if(diagnostic)
					    trace.log(TraceLevel.DIAGNOSTIC,"datamember[" + i + "] -- " +
							    ", moduleName: " + moduleName +
							    ", subModuleName: " + submoduleName +
							    ", dataName: " + dataName +
							    ", id: " + dataMembers[i].getId());
				
					
					// Defaults for types that are not handled: a row is still written with total 1
					// and count 1.
					long count =1;
					long total =1;
					double mean=-1;
					long min=-1;
					long max=-1;
					
					// Type codes: 2 count, 4 time, 5 and 7 range, 6 average. Each code must match
					// the statistic class cast below, or the cast fails.
					if (type == 2) {
						//COUNT
						WSCountStatistic stats = (WSCountStatistic) dataMembers[i];
						// For count statistics only total is set; count stays 1.
						total = stats.getCount();
						if(diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC," TYPE_LONG: count = " + total);
					} else
					if (type == 4) {
						//STAT	
						WSTimeStatistic stats =
							(WSTimeStatistic) dataMembers[i];
						count = stats.getCount();
						total = stats.getTotal();
						mean = stats.getMean();
						min = stats.getMin();
						max = stats.getMax();
						if(diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC," TYPE_STAT: count = " +
								count + ", total = " +
								total + ", mean = " +
								mean + ", min = " + min +
								", max = " + max);
					} else
					if ((type == 5) || (type == 7)) {
						WSRangeStatistic stats =
							(WSRangeStatistic) dataMembers[i];
						// For range statistics the current value is stored as the total and count
						// stays 1.
						total = stats.getCurrent();
						mean = stats.getMean();
						min = stats.getLowWaterMark();
						max = stats.getHighWaterMark();
						if(diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC," TYPE_LOAD, total = " +
								total + ", mean = " +
								mean + ", min = " + min +
								", max  = " + max);
					} else
					if (type == 6) {
						WSAverageStatistic stats = (WSAverageStatistic)dataMembers[i];
						count = stats.getCount();
						total= stats.getTotal();
						mean = stats.getMean();
						min = stats.getMin();
						max = stats.getMax();
						if(diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC," TYPE = 6, count = " +
								count + ", total = " +
								total + ", mean = " +
								mean + ", min = " + min +
								", max = " + max);
					}
					else {
						if(diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC,"Unsupported Data Type: " + type);
					}
			    
					
					
					// Grab the table for the full metric name. If it exists, the
					// data is added to it.
					
					String fullMetricName="";
					// Rows go to a table only when the database already knows this full metric
					// name; otherwise the value is dropped with a debug message.
					fullMetricName = getFullMetricName(moduleName, submoduleName, dataName);
					
					
					Table currentTable = db.getCurrentTable(fullMetricName);
					
					if (currentTable != null) {
						if (diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC,"get table for dataName = "+fullMetricName);
						
						// add row of data with a placeholder description.
						Row row = currentTable.add(new Object[] {
								instanceName, "descr here"});
						
						// populate table with data
						row.setObject(1, new Long(total));		
					// Count is never written as zero, so a zero from the statistic becomes 1; this
					// keeps later total/count division from dividing by zero.
					if (count==0) count =1;
						row.setObject(2, new Long( count) );
					}
					else {
						trace.log(TraceLevel.DEBUG, "Could not get table for "+ fullMetricName);
					}
		
		
			    } // for loop
		} else {
		    if(verbose)
				trace.log(TraceLevel.VERBOSE, "data member is null ");
		}

		// if a subset exists then run through recursively so that the
	    // subsets will be included.
		if (getSubset()) {   
					// An empty or null subset ends the recursion for this branch.
					WSStats[] subset = (WSStats[])stat.getSubStats();
					if ((subset == null) || (subset.length == 0)) {
						if (verbose)
							trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
						return;
					}
					if (verbose)
					    trace.log(TraceLevel.VERBOSE, " Subsets for: " +  stat.getName());
					for (int i = 0; i < subset.length; i ++) {
					    if (verbose)
							trace.log(TraceLevel.VERBOSE, " SUBSETS " + subset[i].getName());
					}

					for (int i = 0; i < subset.length; i ++) {
					    if (verbose)
					        trace.log(TraceLevel.VERBOSE, "getting subsets " + subset[i].getName());
					    // Recurses with this stats' full path as the parent name; the indent grows
					    // by four spaces for each level.
					    processStats(subset[i], moduleName, indent + "    " ,name);
					}
		}
	}
	
   
	/** Used in the processStats method; sub stats are always processed. */
    public boolean getSubset(){
    	    // Always true, so substats are always walked.
    	    return true;
    }
	
    	
	/**
	 * Finds the PmiModuleConfig information for an ObjectName, 
	 * or in our case the relevent information for each of the 
	 * MBeans that we may need. Here we perform lookups on the 
	 * oname or the mbeantype to grab the PmiModuleConfig information
	 * that contains the description information for the categories
	 * of metrics that are tracked.
	 *
	 */
	public PmiModuleConfig findConfig(ObjectName oName)	{
		
		if (oName == null)
			return null;
		String mBeanType = (String)oName.getKeyProperty("type");
		if (mBeanType!=null)
			mBeanType=mBeanType.trim();
		
		if (mBeanType == null || mBeanType.length()==0)
			return null;
		                                                                                                      
		// The cache is checked first; the Perf MBean is asked only when nothing is cached for this
		// type.
		PmiModuleConfig config=(PmiModuleConfig)configs.get(mBeanType);  

		try {
      
			if (config== null) {
				Object params[] = {oName};
				String[] signature = {"javax.management.ObjectName"}; 
				config = (PmiModuleConfig)
				as.invoke(perfOName, "getConfig",
						params, signature);

			} 
			if (config!=null)
				configs.put(mBeanType,config);
			else
				trace.log(TraceLevel.ERROR,"Error: cannot find the config for "+
						mBeanType);
		}
		catch (Throwable th) {
			// Failures here are only logged and a null config is returned, so callers must check
			// for null.
			trace.log(TraceLevel.ERROR,"Exception in findConfig "+
					mBeanType);              
        }
		return config;
	}
	    
    
	public PmiModuleConfig findConfig(String mBeanType) {
		if (mBeanType == null)
			return null;
		String type=mBeanType.trim();                                                     
		// If not cached, grab the first oname of the type and use that.
        PmiModuleConfig config = (PmiModuleConfig)configs.get(type);
        if (config == null) {
        		// The lookup uses the untrimmed type while the cache uses the trimmed one; the
        		// list must exist and not be empty, or this throws.
        		Vector oNameList = (Vector) oNamesTable.get(mBeanType); 
        		ObjectName oName = (ObjectName)oNameList.firstElement();
        		config = findConfig(oName);
        }
		return config;
	}
	
	/** Builds the full metric name from the parts of the name. 
	 * 
	 * @param moduleName
	 * @param subModuleName
	 * @param name
	 * @return Full metric name.
	 */
	private String getFullMetricName(String moduleName, String subModuleName, String name)
	{
		if (moduleName.equals("beanModule")) {
			if(diagnostic)
			    trace.log(TraceLevel.DIAGNOSTIC,"moduleName: "
					+moduleName
					+", submModuleName: "
					+subModuleName
					+", name: "
					+name);
		}

		String result="";
	
		// a name that already contains a period is returned unchanged.
		if ( name.indexOf(".") >= 0 ) {
				result=name;
				return result;
		}

		if (subModuleName != null) {
			// Avoids repeating the module: module "m" with submodule "mX" and name "n" gives
			// "mX.n"; submodule "s" gives "m.s.n".
			if ( subModuleName.startsWith(moduleName) ) {
				result=subModuleName+"."+name;
			}
			else {
				result=moduleName+"."+subModuleName+"."+name;
			}
			return result;
	}

	// Without a submodule the result is "module.name", for example "m.n".
	result=moduleName+"."+name;
		return result;
	}
	
//---------------------------------------------------------------
	/** Builds a bean descriptor for each configured MBean type and
	 * sends those with attributes to the listener.
	 * @param evalString not used.
	 * @param listener receives the bean descriptors.
	 */  
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		
		// This local map hides the types field and keeps one descriptor per MBean type within this
		// call.
		HashMap types = new HashMap();
		RulesEngine re = new RulesEngine();
		FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
		// Loads the metric descriptors under the collector id "WEBSPHERE" "6.1"; they decide which
		// attributes count as configured.
		MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "6.1"));
		
		re.init(metrics);
		
		// Locks against getPMIConfigs refilling the cache while it is being read.
		synchronized (configs) {
			Enumeration sortEnum=null;
			for (sortEnum=configs.keys(); sortEnum.hasMoreElements();) {
				
				
				
				String mbeanType = (String) sortEnum.nextElement();
				
					PmiModuleConfig pmc = (PmiModuleConfig)configs.get(mbeanType);
					// A type cached with a null config cannot reach here, because put would have
					// refused the null value.
					String name = pmc.getShortName();
					
					
					if (mbeanType==null || name==null) {
						// bad case, no name or type
						continue;
					}
					BeanDescriptor bd;
					if (types.containsKey(mbeanType)){
						bd = (BeanDescriptor)types.get(mbeanType);
					} else {
						bd = new BeanDescriptor();
						bd.setBeanName(mbeanType);
						bd.setGroupName(name);  // may be replaced when the attributes are configured.
						// Every descriptor gets the schema name "fraction".
						bd.setSchemaName("fraction");
						types.put(mbeanType, bd);
					}
					PmiDataInfo dataElements[] = pmc.listAllData();
					
					generateBeanAttributeDescriptors(dataElements, bd, re);
					
					// if BeanDescriptor with BeanAttributeDescriptors exists, then send to listener
					if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
						if (diagnostic)
						    trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
				        listener.receiveMBeanData(bd);
				    }
					
			}
			
		} //synchronized(configs)
	
	} // end method



	/* For each PmiDataInfo, create a BeanAttributeDescriptor and add it to the provided bean descriptor.
	 * 
	 */
	private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re) {
		if (diagnostic)
			trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[] {"generateBeanAttributeDescriptors"});
		
		List list = new ArrayList();
		
		for (int i=0; i < dataElements.length; i++) {
			PmiDataInfo pdi = dataElements[i];
			
			BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
					                    

				re.configureAttributeDescriptor(pdi, bad);
			
			if (diagnostic)
				trace.log(TraceLevel.DIAGNOSTIC, "Bad: "+bad.toString());
			list.add(bad);
		} // for
		
		// Replaces the descriptor's attribute list with one entry for each data element,
		// configured or not.
		bd.setAttributeDescriptors(list);
 	}


	/**
	 * class used with the evaluate piece to configure the
	 * attribute descriptors
	 */

	public class RulesEngine {

		private MetricsCollectorDescriptor metricsColDescr = null;
		private Hashtable metricsStateByType = new Hashtable();
		
		/**
		 * Applies a set of configuration rules to the provided PmiDataInfo object and it's corresponding BeanAttributeDescriptor
		 * based upon the configured metric descriptors.
		 */
		public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor) {
			
			if (diagnostic)
				trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[] {"configureAttributeDescriptor"});

			if (diagnostic)
				trace.log(TraceLevel.DIAGNOSTIC, "setting beanAttributeDescriptor: "+pdi.getName());

			String name = pdi.getName();
			
			// adjust name to remove beanGroupName if found. This is the parent of the beanAttribute by definition.
			String groupName = beanAttributeDescriptor.getParent().getGroupName();
			// Removes the group prefix and the one separator that follows it, so "grp.x" with
			// group "grp" becomes "x". A name equal to the group itself would throw here.
			if (name.startsWith(groupName)) {
				// skip the group name and the separator after it.
				name = name.substring(groupName.length()+1); 
			}

			beanAttributeDescriptor.setAttributeName(name);

			beanAttributeDescriptor.setDescription(pdi.getDescription());

			setProperties(pdi, beanAttributeDescriptor);
			
			// if a BeanAttribute matches, set configured to true and set the groupname in the
			// parent to the group of the metric name.
			setConfigured(beanAttributeDescriptor);

			
		}

		public void init(MetricsCollectorDescriptor metricsCol) {
			// Index the metric descriptors by MBean type, then by metric name.

			metricsColDescr = metricsCol;
			String metricName = "";
			String name = "";
			String group="";
			String beanType="";
			Hashtable metricsInfoByName = null;
			
			List metricDescriptors = metricsColDescr.getMetricDescriptors();
			
			// quick return if nothing is found...
			if ( metricDescriptors==null ) {
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			} 
			else {
				Iterator iter = metricDescriptors.iterator();
				while (iter!=null && iter.hasNext()) {
					MetricDescriptor metric = (MetricDescriptor)iter.next();
					// metricName is trimmed but never used; the name and group are parsed from the
					// untrimmed metric name.
					metricName = metric.getMetricName().trim();
					name = parseMetricName(metric.getMetricName());
					group = parseGroupName(metric.getMetricName());

					if(diagnostic)
					    trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"group", group, "name", name});
					
					// Each descriptor must carry an MBeanType property; a missing one throws here.
					beanType = metric.getProperties().getString("MBeanType").trim();
					
					if (metricsStateByType.containsKey(beanType)) {
						metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
					} else {
						metricsInfoByName = new Hashtable();
					}
					// The key is the part after the first period; a later descriptor with the same
					// type and key replaces an earlier one.
					metricsInfoByName.put(name, metric);
					metricsStateByType.put(beanType, metricsInfoByName);
				}

			}
		}

		private void setConfigured(BeanAttributeDescriptor bad) {
			boolean attributeFound = true;
			
			BeanDescriptor parent = bad.getParent();
			String badBeanType = parent.getBeanName().trim();
			String badMetricName = bad.getAttributeName().trim();
			
			if (metricsStateByType.containsKey(badBeanType)) {
				Hashtable lookUpTable = (Hashtable)metricsStateByType.get(badBeanType);
				
				if (lookUpTable.containsKey(badMetricName)) {	
					
					// update bad parent to use the group name in the metric name...
					MetricDescriptor metric = (MetricDescriptor)lookUpTable.get(badMetricName);
					
					String metricName = metric.getMetricName();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());
					
					bad.setConfigured(true);
					// The parent's group becomes the part before the first period of the matched
					// metric name, so the last matching attribute decides it.
					parent.setGroupName(group);
				
					if(diagnostic)
					    trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] {metric.getClassName()});
					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
					bad.setUnitType(metric.getUnitType());
					
				} else {
					attributeFound = false;
				}
			} else {
				attributeFound = false;
			}
			
			if (attributeFound == false) {
				if (diagnostic)
					trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
				// it's not configured
				bad.setConfigured(false);
				
				// fall back to the bean name as group name
				if (parent.getGroupName()==null)
					parent.setGroupName(parent.getBeanName());
				// set class name to pass thru
				bad.setMetricClassType(MetricClassType.PASS_THRU);
				//set unit type to empty
				bad.setUnitType("");
				
			}

		
		}

		private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {

			HashMap props = new HashMap();

			// StatisticId links the attribute back to its PMI data id, for example id 4 is stored
			// as "4".
			props.put("StatisticId", String.valueOf(pdi.getId()));
			props.put("MBeanType", bad.getParent().getBeanName());
			
			bad.setProperties(props);
			
		}



		/* Returns the part of the metric name after the first period. */
		public String parseMetricName(String metricName) {

			// With no period indexOf gives -1, so start is 0 and the whole name comes back.
			int start = metricName.indexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}

		// Returns the part of the metric name before the first period.
		public String parseGroupName(String metricName) {
			int end = metricName.indexOf('.');
			// Throws StringIndexOutOfBoundsException when the name has no period, because end is
			// -1.
			return metricName.substring(0,end);

		}
		
	}

	/** Loads the specified class with Class.forName.
	 * 
	 * @param className
	 * @return the loaded class.
	 * @throws NoClassDefFoundError if the class is not found.
	 */
	static Class loadClass(final String className) {
    	
    	try { 
    		// Uses the class loader of this class; a missing class is rethrown as
    		// NoClassDefFoundError with the original exception as its cause.
    		return Class.forName(className);
    	}
    	catch (ClassNotFoundException ex) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);	}
    }
}
