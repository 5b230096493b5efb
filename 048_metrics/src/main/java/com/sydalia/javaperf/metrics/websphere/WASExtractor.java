/*
 * Samples WebSphere PMI performance data over a JMX AdminClient and writes one row per statistic
 * into the current tables of a Database, and also builds BeanDescriptor trees that describe the
 * available metrics for browsing. Collection first queries every MBean of the configured server
 * process, remembers the Perf MBean and groups the other names by their "type" key, then asks the
 * Perf MBean for PMI module configs and for stats arrays, which are walked recursively into
 * sub-stats. The Perf MBean name, the grouped names, the loaded configs and tempType are shared
 * instance state, so name discovery must run before config loading and data retrieval. Two
 * parallel call paths exist: one keeps configs in an array and names tables by data name, the
 * other keeps configs per MBean type and names tables by a composed module.submodule.data name.
 */
package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.CountStatisticImpl;
import com.ibm.websphere.pmi.stat.RangeStatisticImpl;
import com.ibm.websphere.pmi.stat.Stats;
import com.ibm.websphere.pmi.stat.TimeStatisticImpl;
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
 * Not synchronized apart from the two config blocks; one instance holds the per-run state
 * (perfOName, oNamesTable, tempType), so interleaved calls on the same instance would mix runs.
 */
public class WASExtractor {
	
	/**
	 * Connection used for every queryNames and invoke call; execute does nothing while it is null.
	 */
	private AdminClient ac = null;
	private Database db = null;
	/**
	 * Name of the MBean whose "type" key is "Perf"; every getConfigs, getConfig and getStatsArray
	 * invoke targets it.
	 */
	private ObjectName perfOName = null;
	/**
	 * Maps each collected MBean type string to a Vector of its ObjectNames; filled during name
	 * discovery and read by getRequestedData.
	 */
	private Hashtable oNamesTable = new Hashtable();
	/**
	 * True until one execute completes, and reset to true after a failed execute, so that the next
	 * run loads the PMI configs again.
	 */
	private boolean firstExecute = true;
	/**
	 * Configs returned by getConfigs; findConfig and evaluate scan this array and need it to be
	 * loaded first.
	 */
	private PmiModuleConfig[] configs = null;
	/**
	 * Only its keys are consulted: an MBean type is collected only when it is a key here.
	 */
	private Hashtable types = new Hashtable();
	/**
	 * Type currently being processed by getRequestedData; getSubset reads it to decide whether to
	 * descend into sub-stats.
	 */
	private String tempType = "";
	private String serverName = "server1";
		
	// instrumentation
	private static final Trace trace = Trace.getInstance(WASExtractor.class);
	
	/**
	 * The three flags are read once per instance, so a trace level changed later does not alter
	 * what this object logs.
	 */
	private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
	private boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
	private boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
	
	public void setAdminClient(AdminClient adminClient) {
		this.ac = adminClient;
	}
	
	public void setDatabase(Database dbase) {
		this.db = dbase;
	}
	
	public void setServerName(String name) {
		this.serverName = name;
	}
	
	public void setTypes(Hashtable type) {
		this.types = type; 
	}
	
	/**
	 * Holds no setup beyond field initializers; the AdminClient, Database, server name and types
	 * must be supplied through the setters before execute does any work.
	 */
	public WASExtractor() {
		if (verbose)
			trace.log(TraceLevel.VERBOSE,  "In constructor");				
	}// constructor
	
	/**
	 * Every run rebuilds the name table from scratch, but the PMI configs are fetched only on the
	 * first successful run; later runs reuse them.
	 */
	public void execute() throws Throwable {
		if (verbose){
			trace.log(TraceLevel.VERBOSE,  "In execute");				
		}
		
		try{
			if (ac != null){
				// Clearing is needed because getObjectNames appends to existing Vectors, so names
				// from the previous run would otherwise be collected twice.
				oNamesTable.clear();
				getObjectNames();
				if (firstExecute){
					getPMIConfigs();
					getRequestedData();
					firstExecute = false;
				}
				else
					getRequestedData();					
			}
		}catch (Exception ex) {
			// Only an Exception resets the flag; an Error thrown from the helpers passes through
			// without it, leaving firstExecute unchanged.
			firstExecute = true;
			throw ex;
		}
					
	}//execute
			
	//this method will return the required objectnames
	public void getObjectNames() throws Throwable {
		
		try {			
			// The pattern matches every MBean whose process key equals serverName, for example
			// "WebSphere:process=server1,*" with the default name.
			ObjectName on = new ObjectName("WebSphere:process="+serverName+",*");
			// Cleared so that a Perf MBean that vanished since the last run is reported below
			// instead of being reused; if several match, the last one iterated wins.
			perfOName = null;
			Set objectNameSet = ac.queryNames(on,null);
			
			if (objectNameSet != null) {												
				Iterator i = objectNameSet.iterator();
				while (i.hasNext()){					
					on = (ObjectName)i.next();	
					String type = on.getKeyProperty("type");	
					if (type != null)
						type = type.trim();
					if (type != null && type.equals("Perf")){						
						perfOName = on;
					}
					// A name is grouped only when its trimmed type is a key of types; a Perf name
					// is grouped too if "Perf" is such a key.
					if (type != null && types.containsKey(type)){
						Vector oNameList = null;
						if (oNamesTable.containsKey(type)) {
							oNameList = (Vector) oNamesTable.get(type);
						}else{
							oNameList = new Vector();
						}						
						oNameList.addElement(on);
						oNamesTable.put(type,oNameList);
					}				
				}//while
			}
			else {
				trace.log(TraceLevel.ERROR, "No object names found");
			}
			
			if (perfOName == null)
				trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure PMI is enabled for "+serverName);
				
		}//try
		catch(Exception ex) {
		    trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
			throw ex;
		}
	}// method
	
	//get the pmi configs.
	public void getPMIConfigs() throws Throwable {
		try {
			// Requires perfOName from a prior getObjectNames; the whole result array replaces any
			// configs loaded before.
			configs = (PmiModuleConfig[])ac.invoke(perfOName, "getConfigs", null,null);
			if (verbose) {
				trace.log(TraceLevel.VERBOSE, "got pmiconfigs");
			}			
		} 
		catch (Throwable th) {
		    trace.log(TraceLevel.ERROR, " getPMIConfigs(): exception", th);
			throw th;
		}
			
	} //method getPMIConfigs
	
	
	//get the requested data
	public void getRequestedData() throws Throwable {
		// Sets tempType before each getData call because processStats, through getSubset, decides
		// recursion from it; the order of types follows the Hashtable's enumeration.
		for(Enumeration keys = oNamesTable.keys(); keys.hasMoreElements();){
			String key = (String)keys.nextElement();
			tempType = key;
			Vector oNameList = (Vector)oNamesTable.get(key);
			getData(oNameList);
		}
	}//method getRequestedData
	//get the requested data. 
	public void getData(Vector oNames) throws Throwable {
		
		try {
			// An empty Vector yields a one-element array holding null, since toArray keeps the
			// supplied array and nulls the slot after the last element.
			ObjectName[] onames = (ObjectName[]) oNames.toArray(new ObjectName[1]);
			Object params[] = new Object[2];
			params[0] = onames;
			params[1] = Boolean.TRUE;
			String signature[] = new String[2];
			signature[0] = "[Ljavax.management.ObjectName;";
			signature[1] = "java.lang.Boolean";
            // Passes the names plus Boolean.TRUE with a matching signature; the loop treats the
            // result as parallel to onames, so statsArray[i] is matched with onames[i] when
            // attaching its config.
            Stats[] statsArray = (Stats[])ac.invoke(perfOName,"getStatsArray",params,signature);
           
			for (int i=0;i<statsArray.length;i++) {
			    
		    	// A null entry is only logged when debug is on, and the rest of the array is still
		    	// processed.
		    	if (statsArray[i] == null) {
		    	    if (debug) {
        				trace.log(TraceLevel.DEBUG, "getData statsArray[" + i + "] == null ");		        	        	        	            
		    	    }
				} else {
				    // The config is chosen by the ObjectName's type key; findConfig returns null
				    // when no config matches.
				    statsArray[i].setConfig(findConfig(onames[i]));
					processStats(statsArray[i]);				   
				}
			}//for loop	
		}//try	
		catch(Throwable th) {
		    trace.log(TraceLevel.ERROR, " getData(): exception", th);
			
			throw th;
		}
		
	}
	/**
	 * Starts the recursion at the top level with no indent and no parent name.
	 */
	private void processStats(Stats stat) {
		processStats(stat, "","");
	}
	/**
	 * Writes one row per statistic of this Stats into the Database table named after the
	 * statistic's data name, then recurses into sub-stats unless the current type is JVM.
	 */
	private void processStats(Stats stat, String indent, String nm) {
		if(stat == null)
			return;
		String name = "";
		// Nested stats are named by joining parents with "#": a child "b" under "a" becomes "a#b",
		// and its child "c" becomes "a#b#c".
		if(!nm.equalsIgnoreCase("")){
			name = nm + "#" + stat.getName();
		}else{
			name = stat.getName();
		}
		if(diagnostic)
			trace.log(TraceLevel.DIAGNOSTIC, indent + "** stats name="+ name + "**" );
		String instanceName = name;
		stat.getStatisticNames();
		Statistic[] allData = stat.getStatistics();		
		com.ibm.websphere.pmi.stat.Statistic[] dataMembers = (com.ibm.websphere.pmi.stat.Statistic[])allData;		
		if(dataMembers != null){
			for(int i=0; i<dataMembers.length; i++){
				String dataName = dataMembers[i].getDataInfo().getName();
				dataName = dataName.trim();
				int dataType = dataMembers[i].getDataInfo().getType();
				dataMembers[i].getDataInfo().getLevel();
				// Defaults apply to any type not matched below: total and count stay 1, and mean,
				// min and max stay -1.
				long count = 1;
				long total = 1;
				double mean = -1;
				long min = -1;
				long max = -1;
				
				// assign proper values based on the type of data
				if(dataType == 2){ //count obj
					total = ((CountStatisticImpl)dataMembers[i]).getCount();
				}else if(dataType == 4){ //time obj
					TimeStatisticImpl data = (TimeStatisticImpl)dataMembers[i];
					count = data.getCount();
					total = data.getTotal();
					mean = data.getMean();
					min = data.getMin();
					max = data.getMax();
				}else if(dataType == 5){ //range obj
					RangeStatisticImpl data = (RangeStatisticImpl)dataMembers[i];
					total = data.getCurrent();			
					mean = data.getMean();
					min = data.getLowWaterMark();
					max = data.getHighWaterMark();
				}
				
				// add the data to the table.
				Table table = db.getCurrentTable(dataName);								
				// Statistics with no current table are skipped silently; rows are added with the
				// instance name and a placeholder description, then column 1 gets total and column
				// 2 gets count.
				if(table!=null) {
					Row row = table.add(new Object[] {instanceName,"descr here"});
					row.setObject(1,new Long(total));
					// A zero count is written as 1, so a time statistic with no samples stores
					// count 1 next to its total.
					if(count == 0){
						count = 1;
					}
					row.setObject(2,new Long(count));											
				}											
			}//for loop
		}
		if(getSubset()){ 
			Stats[] substats = stat.getSubStats();
			// Returning here ends this call early; it has no data work left after the sub-stats
			// step.
			if(substats == null || substats.length == 0){
				if(verbose)
					trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
				return;
			}
			trace.log(TraceLevel.VERBOSE, "Subsets for: " + stat.getName());
			
			for(int i=0; i < substats.length;i++){
				trace.log(TraceLevel.VERBOSE, "SUBSETS" + substats[i].getName());				
			}
			for(int i=0; i < substats.length;i++){
				if(verbose)
					trace.log(TraceLevel.VERBOSE, "getting subsets" + substats[i].getName());				
				// Each level adds four spaces of trace indent and passes its composed name, which
				// becomes the "#" prefix of the child names.
				processStats(substats[i],indent+"    ", name);
			}
		}
	}
	
	// checks whether we have to get the subset
	public boolean getSubset(){	    
		// The comparison ignores case, so "jvm" also disables sub-stats; any other value of
		// tempType, including the initial empty string, enables them.
		if(tempType.equalsIgnoreCase("JVM")){
			return false;
		}else{
			return true;
		}
	}
	//method that returns the PmiMoudleConfig requested
	public PmiModuleConfig findConfig(ObjectName on) {
		// A null name yields null without scanning; otherwise configs must already be loaded by
		// getPMIConfigs.
		if (on == null)
			return null;
		String type = on.getKeyProperty("type");
		// Returns the first config whose trimmed MBean type equals the name's type key exactly;
		// when none matches, an error is traced and null returned.
		for (int i=0;i<configs.length;i++) {
		    
			String configType = configs[i].getMbeanType();
			if (configType != null) {
				configType = configType.trim();
				if (configType.equals(type))
					return configs[i];
			}
			
		}
		trace.log(TraceLevel.ERROR, "Error: cannot find the config");
		return null;
	} 
	
	//method that returns the PmiModuleConfig requested
	public PmiModuleConfig findConfig(String moduleName){
		
		if(moduleName == null)
			return null;
		
		// Matches the module short name exactly and case-sensitively, returning the first hit;
		// unlike the other overload, the short name is not trimmed.
		for(int i=0;i<configs.length;i++){
		    
			if(configs[i].getShortName().equals(moduleName))
				return configs[i];	
		}
		
		trace.log(TraceLevel.ERROR, "Error: cannot find the config");
		return null;
	}
	
    //method to be called for browsing during metric creation
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener){
        
        // This local map shadows the types field; it keeps one BeanDescriptor per MBean type for
        // this call only.
        HashMap types = new HashMap();
        
        // create a rules engine
        RulesEngine re = new RulesEngine();
        
        //load the collector configuration
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        // Reads the collector description for the WEBSPHERE collector from file-based
        // configuration; the rules engine turns it into lookup tables used to mark attributes as
        // configured.
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "5.0"));    
        // initialize the rules engine with what we found
        re.init(metrics);
        
        //get the pmi configs and determine what we have
        synchronized(configs){
            // Requires configs to be loaded already, since it synchronizes on and iterates the
            // array.
            for(int i=0; i<configs.length; i++){
                // get the necessary strings
                PmiModuleConfig pmc = configs[i];
                String mbeanType = pmc.getMbeanType();
                String name = pmc.getShortName();                
                BeanDescriptor bd = null;
                
                // Configs missing either an MBean type or a short name produce no descriptor.
                if (mbeanType != null && name != null){                
                    //create one BeanDescriptor per type									
        			if(types.containsKey(mbeanType)){
        				bd = (BeanDescriptor) types.get(mbeanType);
        			}else{
        				// A new descriptor starts with the config's short name as its group;
        				// setConfigured may later replace that group with the one from a matching
        				// metric.
        				bd = new BeanDescriptor();
        				bd.setBeanName(mbeanType);
        				bd.setGroupName(name);
        				bd.setSchemaName("fraction");
        				// put it in HashMap
        				types.put(mbeanType, bd);        				
        			}
        			PmiDataInfo[] dataElements = pmc.listAllData();
        			// When two configs share an MBean type, the second call replaces the attribute
        			// list built for the first, and the listener receives the same descriptor
        			// again.
        			generateBeanAttributeDescriptors(dataElements, bd, re);
        			// send the data if available
        			if(bd != null && bd.getAttributeDescriptors() != null &&
        			        bd.getAttributeDescriptors().size() > 0){
        				if(diagnostic){
        					trace.log(TraceLevel.DIAGNOSTIC,"sending data to listener");
        				}
        				listener.receiveMBeanData(bd);
        			}
                }
            }
        }
    }
    
    /**
     * Builds one BeanAttributeDescriptor per PMI data element, in array order, and sets the
     * resulting list on the descriptor, replacing any list it had.
     */
    private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re){
        if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
        
        List list = new ArrayList();
        for(int i=0; i<dataElements.length; i++){            
            PmiDataInfo pdi = dataElements[i];
            BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
            re.configureAttributeDescriptor(pdi, bad);              
            trace.log(TraceLevel.DIAGNOSTIC,"Bad: " + bad.toString());
            list.add(bad);
        }
        // set the attr descriptors
        bd.setAttributeDescriptors(list);        
    }

    //rules engine
    public class RulesEngine{
        
	    /**
	     * Collector description kept by init; all lookups go through metricsStateByType instead.
	     */
	    private MetricsCollectorDescriptor metricsColDescr = null; 
	    /**
	     * Maps an MBean type to a Hashtable that maps a short metric name (the part after the
	     * first dot) to its MetricDescriptor.
	     */
	    private Hashtable metricsStateByType = new Hashtable(); 	
	    
	    /**
	     * Our method to configure the BeanAttributeDescriptor objects
	     */
	    public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor){
	        if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"configureAttributeDescriptor"});
	        trace.log(TraceLevel.DIAGNOSTIC,"setting beanAttributeDescriptor: " + pdi.getName());
	        // The prefix check uses the parent's current group, which an earlier attribute's
	        // setConfigured may already have changed for this bean.
	        String name = pdi.getName();
	        String groupName = beanAttributeDescriptor.getParent().getGroupName();
	        // Strips the group and one following character, for example "grp.count" with group
	        // "grp" gives "count"; the character after the prefix is not checked.
	        if(name.startsWith(groupName)){
	            name = name.substring(groupName.length()+1);
	        }
	        beanAttributeDescriptor.setAttributeName(name);
	        beanAttributeDescriptor.setDescription(pdi.getDescription());	        
	        // Properties are set before setConfigured, which then keys its lookup on the stripped
	        // attribute name and the parent's bean name.
	        setProperties(pdi, beanAttributeDescriptor);
	        setConfigured(beanAttributeDescriptor);
	    } 
		
	    /**
		 * Initialization takes the metricsCollectorDescriptor and builds a hash table
		 *  keyed by MBean type, each holding a table of metric descriptors keyed by metric name;
		 *  for performance reasons, it's more efficient to do this once
		 *
		 * @param metricsCol MetricsCollectorDescriptor
		 */
		public void init(MetricsCollectorDescriptor metricsCol){
		    // Must be called before configureAttributeDescriptor, since setConfigured looks
		    // attributes up in the tables built here.
		    metricsColDescr = metricsCol;
		    
		    // record the stuff in HashMap so we can find it later
			String beanType = "";		
		
			Hashtable metricsInfoByName = null;
					
			List metricDescriptors = metricsColDescr.getMetricDescriptors();			
			if (metricDescriptors != null){
				Iterator iter = metricDescriptors.iterator();
	
				while (iter != null && iter.hasNext()){
					MetricDescriptor metric = (MetricDescriptor)iter.next();
					metric.getMetricName().trim();
					// For a metric "A.B.c" the name is "B.c" and the group is "A", since both
					// helpers split at the first dot.
					String name = parseMetricName(metric.getMetricName());				    
					String group = parseGroupName(metric.getMetricName());
					if(diagnostic){
						Object[] params = {"group",group,"name", name};
					    trace.log(TraceLevel.DIAGNOSTIC, "metric", params);
					}
					// Each metric descriptor needs an "MBeanType" property; the trimmed value
					// becomes the outer key.
					beanType = metric.getProperties().getString("MBeanType").trim();
					
					if (metricsStateByType.containsKey(beanType)){
						metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
	
					}else{
						metricsInfoByName = new Hashtable();
					} //if
					
					// A duplicate short name under the same type replaces the earlier descriptor.
					metricsInfoByName.put(name,metric);
					metricsStateByType.put(beanType, metricsInfoByName);					
				}// while
			}// if metricDescriptors != null
			else {
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}
		
		/**
		 * A match needs both the bean's type and the attribute's short name in the tables built by
		 * init; a match marks the attribute configured and copies the group, metric class type and
		 * unit from the descriptor.
		 */
		private void setConfigured(BeanAttributeDescriptor bad) {
//			MetricDescriptors contains information about properties and attribute names
			boolean attributeFound = true;			
			BeanDescriptor parent = bad.getParent();
			String badBeanType = parent.getBeanName().trim();
			String badMetricName = bad.getAttributeName().trim();
			if (metricsStateByType.containsKey(badBeanType)){
				Hashtable lookUpTable = (Hashtable)metricsStateByType.get(badBeanType);
				if (lookUpTable.containsKey(badMetricName)){									
					MetricDescriptor metric = (MetricDescriptor)lookUpTable.get(badMetricName);
					metric.getMetricName();
					parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());
					bad.setConfigured(true);
					// Changing the parent's group here affects the prefix stripping of later
					// attributes of the same bean.
					parent.setGroupName(group);
					if(diagnostic)
				    		trace.log(TraceLevel.DIAGNOSTIC,"metric.classname", new Object[]{metric.getClassName()});
					bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
					bad.setUnitType(metric.getUnitType());
				}else{
					attributeFound = false;
				}// if-else
			}// if
			else {
				attributeFound = false;
			}
			// Unmatched attributes are marked unconfigured, pass values through unchanged and have
			// an empty unit; the bean name becomes the group only if no group was set.
			if(!attributeFound){
				if(diagnostic)
					trace.log(TraceLevel.DIAGNOSTIC,"Attribute not found");
				bad.setConfigured(false);
				if(parent.getGroupName() == null){
					parent.setGroupName(parent.getBeanName());
				}
				bad.setMetricClassType(MetricClassType.PASS_THRU);
				bad.setUnitType("");
			}
		}

	    // remember, this is here to modify the properties on the attributes that WE DETECT
	    private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {	        	       
	       	// Each attribute gets a fresh map holding its instrumentation level code and its
	       	// parent's MBean type.
	       	HashMap props = new HashMap();		
    		
    		props.put("InstrumentationLevel", getLevel(pdi.getLevel()));
    		props.put("MBeanType", bad.getParent().getBeanName());    		    		    		
			
    		// set the properties
    		bad.setProperties(props);
	    }
	    //return the requested level
	    public String getLevel(int level) {
		    String lvl = "L";
			// Maps the PMI level to a letter, for example 7 gives "H"; any value not listed, such
			// as 2, falls through to the default "L".
			switch(level){
				case 1: // low
					lvl = "L";
					break;
				case 3: // medium
					lvl = "M";
					break;
				case 7: // high
					lvl = "H";
					break;
				case 15: // max
					lvl = "X";
					break; 
				default:
					break;
			}
			return lvl;
		}
		
		//Since for all pmi metrics name is <Group>.<metricname> need to parse string
		public String parseMetricName(String metricName){
//			 parse out the metric name
			int start = metricName.indexOf('.') + 1;
		   	// Takes everything after the first dot, so "Group.metric" gives "metric"; with no dot
		   	// indexOf returns -1, start becomes 0 and the whole string is returned.
		   	int end = metricName.length();
		   	return metricName.substring(start,end);
		}
		
		//Since for all pmi metrics group is <Group>.<metricname> need to parse string
		public String parseGroupName(String metricName){
//			 parse out the metrics group name
			int start = 0;
		   	// Takes everything before the first dot; the name must contain one, since an end index
		   	// of -1 makes substring throw StringIndexOutOfBoundsException.
		   	int end = metricName.indexOf('.');
		   	return metricName.substring(start,end);
		}
	}

    private ObjectName tempOName = null;
    private boolean failed = false;


    private Hashtable configsByType = new Hashtable();


    /**
     * Returns the raw result of the same server-scoped query that getObjectNames uses, so a caller
     * can pass it to getObjectNames(Set) and getPMIConfigs(Set).
     */
    public Set getAllObjectNames() throws Throwable {
        trace.log(TraceLevel.DIAGNOSTIC, "getAllObjectNames()");
        Set objectNameSet = null;

        try {
            ObjectName on = new ObjectName((new StringBuffer()).append("WebSphere:process=").append(this.serverName).append(",*").toString());
            objectNameSet = this.ac.queryNames(on, null);
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "exception in getAllObjectNames");
            throw th;
        }

        return objectNameSet;
    }

    /**
     * Groups the given names like the no-argument version, but does not clear perfOName or
     * oNamesTable first, so results of an earlier call are kept and extended.
     */
    public void getObjectNames(Set objectNameSet) throws Throwable {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, "getObjectNames()");
            if(objectNameSet != null) {
                ObjectName on = null;
                Iterator i = objectNameSet.iterator();

                while(i.hasNext()) {
                    on = (ObjectName)i.next();
                    trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames() - on=").append(on.toString()).toString());
                    String type = on.getKeyProperty("type");
                    trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames() - type=").append(type).toString());
                    if(type != null) {
                        type = type.trim();
                    }

                    if(type != null && type.equals("Perf")) {
                        this.perfOName = on;
                    }

                    // Names whose type is not a key of types are skipped, with a trace entry when
                    // diagnostic logging is on.
                    if(type != null && this.types.containsKey(type)) {
                        Vector oNameList = null;
                        if(this.oNamesTable.containsKey(type)) {
                            oNameList = (Vector)this.oNamesTable.get(type);
                        } else {
                            oNameList = new Vector();
                        }

                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames()- oNameList.addElement:").append(on.toString()).toString());
                        oNameList.addElement(on);
                        this.oNamesTable.put(type, oNameList);
                    } else {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames()- types.containsKey(").append(type).append(")=false!!!").toString());
                    }
                }
            } else {
                trace.log(TraceLevel.ERROR, "No object names found");
            }

            if(this.perfOName == null) {
                trace.log(TraceLevel.ERROR, (new StringBuffer()).append("Cannot get PerfMBean. Make sure PMI is enabled for ").append(this.serverName).toString());
            }
        } catch (Exception ex) {
            trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
            throw ex;
        }
    }

    /**
     * Fetches one config per ObjectName through the Perf MBean's getConfig operation and files it
     * under the name's trimmed type; a later name of the same type overwrites the earlier entry,
     * and a null result is not stored.
     */
    public void getPMIConfigs(Set objectNameSet) throws Throwable {
        // Holding the map's lock keeps the whole fill step in one block against other code that
        // also locks on configsByType.
        synchronized(this.configsByType) {
            try {
                Iterator mBeanTypesIter = objectNameSet.iterator();
                PmiModuleConfig config = null;

                while(mBeanTypesIter.hasNext()) {
                    ObjectName on = (ObjectName)mBeanTypesIter.next();
                    String mBeanType = on.getKeyProperty("type");
                    if(mBeanType != null) {
                        mBeanType = mBeanType.trim();
                        Object[] key = new Object[]{on};
                        String[] signature = new String[]{"javax.management.ObjectName"};
                        // Needs perfOName set by a prior name discovery; any failure is traced and
                        // rethrown, leaving the entries stored so far in place.
                        config = (PmiModuleConfig)this.ac.invoke(this.perfOName, "getConfig", key, signature);
                        if(config != null) {
                            this.configsByType.put(mBeanType, config);
                            if(this.diagnostic)
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.MbeanType: ").append(mBeanType).toString());
                            if(this.diagnostic) {
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.shortName ").append(config.getShortName()).toString());
                            }

                            if(this.diagnostic) {
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.toString ").append(config.toString()).toString());
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                trace.log(TraceLevel.ERROR, " getPMIConfigs(): exception", th);
                throw th;
            }

            // This check can never be true because configsByType is created at construction and never
            // reassigned, so only the verbose branch can run.
            if(this.configsByType == null) {
                trace.log(TraceLevel.ERROR, "config is null");
            } else if(this.verbose) {
                trace.log(TraceLevel.VERBOSE, "get configsByType");
            }

        }
    }


    /**
     * Like getData(Vector), but every returned stats object gets the config stored for mbeanType,
     * which getPMIConfigs(Set) must have loaded, and the module short name is carried down to
     * build table names.
     */
    public void getData(Vector oNames, String mbeanType) throws Throwable {
        try {
            trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("in getData(),mbeanType= ").append(mbeanType).toString());
            ObjectName[] onames = (ObjectName[])oNames.toArray(new ObjectName[1]);
            Object[] key = new Object[]{onames, Boolean.TRUE};
            String[] signature = new String[]{"[Ljavax.management.ObjectName;", "java.lang.Boolean"};
            // The result is read as WSStats rather than Stats, which gives access to getStatsType
            // and the WSStatistic subtypes used below.
            WSStats[] statsArray = (WSStats[])this.ac.invoke(this.perfOName, "getStatsArray", key, signature);
            for(int i = 0; i < statsArray.length; ++i) {
                if(statsArray[i] == null) {
                    trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("getData statsArray[").append(i).append("] == null ").toString());
                } else {
                    String statsType = statsArray[i].getStatsType();
                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("MBean: ").append(mbeanType).append(" statsArray[").append(i).append("].statsType = ").append(statsType).toString());
                    }

                    // The same config is used for every element, since all names in the Vector
                    // share mbeanType.
                    PmiModuleConfig theConfig = (PmiModuleConfig)this.configsByType.get(mbeanType);
                    String moduleName = theConfig.getShortName();
                    statsArray[i].setConfig(theConfig);
                    this.processStats(statsArray[i], moduleName);
                }
            }
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, " getData(): exception", th);
            throw th;
        }
    }

    /**
     * Starts recursion with the module short name, which stays the same at every level.
     */
    private void processStats(WSStats stat, String moduleName) {
        this.processStats(stat, moduleName, "", "");
    }

    /**
     * Works like processStats(Stats), but also handles type 6 and type 7 data and writes to the
     * table named by getFullMetricName instead of the bare data name.
     */
    private void processStats(WSStats stat, String moduleName, String indent, String nm) {
        if(stat == null) {
            return;
        }

        String name = "";
        if(!nm.equalsIgnoreCase("")) {
            name = (new StringBuffer()).append(nm).append("#").append(stat.getName()).toString();
        } else {
            name = stat.getName();
        }

        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(indent).append("** stats name=").append(name).append("**").toString());

        String instanceName = name;
        WSStatistic[] dataMembers = stat.getStatistics();
        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(indent).append("** processStats: getStatistics **").toString());
        if(dataMembers != null) {
            if(dataMembers.length > 0) {
                for(int i = 0; i < dataMembers.length; ++i) {
                    PmiDataInfo dataInfo = dataMembers[i].getDataInfo();
                    String dataName = dataInfo.getName();
                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("dataname is ").append(dataName).toString());
                    }

                    dataName = dataName.trim();
                    int dataType = dataInfo.getType();
                    // The submodule name feeds getFullMetricName; it is trimmed only when present.
                    String subModuleName = dataInfo.getSubmoduleName();
                    if(subModuleName != null) {
                        subModuleName = subModuleName.trim();
                    }

                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("datamember[").append(i).append("] -- ").append(", moduleName: ").append(moduleName).append(", subModuleName: ").append(subModuleName).append(", dataName: ").append(dataName).append(", id: ").append(dataMembers[i].getId()).toString());
                    }

                    // Unrecognised types keep these defaults and are still written if a table
                    // exists, so such a row gets total 1 and count 1.
                    long count = 1L;
                    long total = 1L;
                    double mean = -1.0D;
                    long min = -1L;
                    long max = -1L;
                    if(dataType == 2) { //TYPE_LONG
                        WSCountStatistic data = (WSCountStatistic)dataMembers[i];
                        total = data.getCount();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_LONG: count = ").append(total).toString());
                        }
                    } else if(dataType == 4) { //TYPE_STAT
                        WSTimeStatistic data1 = (WSTimeStatistic)dataMembers[i];
                        count = data1.getCount();
                        total = data1.getTotal();
                        mean = data1.getMean();
                        min = data1.getMin();
                        max = data1.getMax();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_STAT: count = ").append(count).append(", total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max = ").append(max).toString());
                        }
                    } else if(dataType == 5 || dataType == 7) { //range statistics
                        WSRangeStatistic data2 = (WSRangeStatistic)dataMembers[i];
                        total = data2.getCurrent();
                        mean = data2.getMean();
                        min = data2.getLowWaterMark();
                        max = data2.getHighWaterMark();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_LOAD, total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max  = ").append(max).toString());
                        }
                    } else if(dataType == 6) { //average statistic
                        WSAverageStatistic dmAverage = (WSAverageStatistic)dataMembers[i];
                        count = dmAverage.getCount();
                        total = dmAverage.getTotal();
                        mean = dmAverage.getMean();
                        min = dmAverage.getMin();
                        max = dmAverage.getMax();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE = 6, count = ").append(count).append(", total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max = ").append(max).toString());
                        }
                    } else if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Unsupported Data Type: ").append(dataType).toString());
                    }

                    String descr = null;
                    String fullMetricName = this.getFullMetricName(moduleName, subModuleName, dataName);
                    // The lookup uses the composed name, for example "mod.count" when the data
                    // name has no dot and there is no submodule.
                    Table table = this.db.getCurrentTable(fullMetricName);
                    if(table != null) {
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("get table for dataName = ").append(fullMetricName).toString());
                        }

                        descr = "descr here";
                        Row row = table.add(new Object[]{instanceName, descr});
                        row.setObject(1, new Long(total));
                        // As in the other path, a count of zero is stored as 1.
                        if(count == 0L) {
                            count = 1L;
                        }

                        row.setObject(2, new Long(count));
                    } else {
                        trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Could not get table for ").append(fullMetricName).toString());
                    }
                }
            } else {
                trace.log(TraceLevel.VERBOSE, "data member is 0 ");
            }
        } else if(this.verbose) {
            trace.log(TraceLevel.VERBOSE, "data member is null ");
        }

        // Recursion still depends on tempType, which only getRequestedData sets.
        if(this.getSubset()) {
            WSStats[] substats = stat.getSubStats();
            if(substats == null || substats.length == 0) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
                }

                return;
            }

            if(this.verbose) {
                trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append(" Subsets for: ").append(stat.getName()).toString());
            }

            for(int i = 0; i < substats.length; ++i) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append(" SUBSETS ").append(substats[i].getName()).toString());
                }
            }

            for(int i = 0; i < substats.length; ++i) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append("getting subsets ").append(substats[i].getName()).toString());
                }

                // Passes moduleName unchanged, so sub-stats are looked up under the same module
                // prefix.
                this.processStats(substats[i], moduleName, (new StringBuffer()).append(indent).append("    ").toString(), name);
            }
        }

    }

    /**
     * Builds the table name from module, submodule and data name; trace output is produced only
     * for "beanModule" with diagnostic on.
     */
    private String getFullMetricName(String moduleName, String subModuleName, String name) {
        if(moduleName.equals("beanModule") && this.diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("moduleName: ").append(moduleName).append(", submModuleName: ").append(subModuleName).append(", name: ").append(name).toString());
        }

        String result = "";
        // A data name that already contains a dot is taken as already qualified and returned
        // unchanged.
        if(name.indexOf(".") >= 0) {
            result = name;

        } else if(subModuleName != null) {
            // Avoids repeating the module: with module "mod" and name "count", submodule "modSub"
            // gives "modSub.count", while submodule "other" gives "mod.other.count".
            if(subModuleName.startsWith(moduleName)) {
                result = (new StringBuffer()).append(subModuleName).append(".").append(name).toString();
            } else {
                result = (new StringBuffer()).append(moduleName).append(".").append(subModuleName).append(".").append(name).toString();
            }

        } else {
            // Without a submodule, module "mod" and name "count" give "mod.count".
            result = (new StringBuffer()).append(moduleName).append(".").append(name).toString();
        }

        return result;
    }
}
