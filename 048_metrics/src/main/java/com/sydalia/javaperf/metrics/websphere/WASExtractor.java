package com.sydalia.javaperf.metrics.websphere;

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

public class WASExtractor {
	
	private AdminClient ac = null;
	private Database db = null;
	private ObjectName perfOName = null;
	private Hashtable oNamesTable = new Hashtable();
	private boolean firstExecute = true;
	private PmiModuleConfig[] configs = null;
	private Hashtable types = new Hashtable();
	private String tempType = "";
	private String serverName = "server1";
		
	// instrumentation
	private static final Trace trace = Trace.getInstance(WASExtractor.class);
	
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
	
	public WASExtractor() {
		if (verbose)
			trace.log(TraceLevel.VERBOSE,  "In constructor");				
	}// constructor
	
	public void execute() throws Throwable {
		if (verbose){
			trace.log(TraceLevel.VERBOSE,  "In execute");				
		}
		
		try{
			if (ac != null){
				// The table is rebuilt on every run so MBeans that have gone away are not queried
				// and new ones are picked up.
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
			// Resetting forces the configs to be fetched again on the next run, so a failure
			// partway through the first run is never mistaken for a finished setup.
			firstExecute = true;
			throw ex;
		}
					
	}//execute
			
	//this method will return the required objectnames
	public void getObjectNames() throws Throwable {
		
		try {			
			ObjectName on = new ObjectName("WebSphere:process="+serverName+",*");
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
			// Requires getObjectNames to have set perfOName first; configs stays null if this call
			// fails, and both findConfig methods and evaluate then throw on configs.length.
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
		for(Enumeration keys = oNamesTable.keys(); keys.hasMoreElements();){
			String key = (String)keys.nextElement();
			// getSubset reads tempType, so it must be set before getData for each type; this makes
			// the class unsafe to run from two threads at once.
			tempType = key;
			Vector oNameList = (Vector)oNamesTable.get(key);
			getData(oNameList);
		}
	}//method getRequestedData
	//get the requested data. 
	public void getData(Vector oNames) throws Throwable {
		
		try {
			// The one-element array is only a type hint; toArray returns a new array when the
			// Vector holds more, and a single null slot when it is empty.
			ObjectName[] onames = (ObjectName[]) oNames.toArray(new ObjectName[1]);
			Object params[] = new Object[2];
			params[0] = (Object)onames;
			params[1] = Boolean.TRUE;
			String signature[] = new String[2];
			signature[0] = "[Ljavax.management.ObjectName;";
			signature[1] = "java.lang.Boolean";
            Stats[] statsArray = (Stats[])ac.invoke(perfOName,"getStatsArray",params,signature);
           
			for (int i=0;i<statsArray.length;i++) {
			    
		    	if (statsArray[i] == null) {
		    	    if (debug) {
        				trace.log(TraceLevel.DEBUG, "getData statsArray[" + i + "] == null ");		        	        	        	            
		    	    }
				} else {
				    // Relies on getStatsArray returning results in the same order and length as
				    // onames, so statsArray[i] pairs with onames[i].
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
	private void processStats(Stats stat) {
		processStats(stat, "","");
	}
	private void processStats(Stats stat, String indent, String nm) {
		if(stat == null)
			return;
		String name = "";
		if(!nm.equalsIgnoreCase("")){
			// Nested stats are named parent#child, e.g. "server#web#servlet", so rows from
			// different branches stay apart.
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
				if(table!=null) {
					// Every statistic whose name maps to a current table adds one row keyed by the
					// instance name, which for nested stats is the parent path joined by '#'.
					Row row = table.add(new Object[] {instanceName,"descr here"});
					row.setObject(1,new Long(total));
					// A zero count is stored as 1, so a later division by count cannot divide by
					// zero; count stays 1 for count and range data, where total holds the value.
					if(count == 0){
						count = 1;
					}
					row.setObject(2,new Long(count));											
				}											
			}//for loop
		}
		// JVM stats are not walked into, so only their top-level statistics are recorded.
		if(getSubset()){ 
			Stats[] substats = (Stats[])stat.getSubStats();
			// Stops at a leaf; the recursion ends because each level passes its own substats down.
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
				processStats(substats[i],indent+"    ", name);
			}
		}
	}
	
	// checks whether we have to get the subset
	public boolean getSubset(){	    
		// Compared without regard to case, so "jvm" also skips substats.
		if(tempType.equalsIgnoreCase("JVM")){
			return false;
		}else{
			return true;
		}
	}
	//method that returns the PmiMoudleConfig requested
	public PmiModuleConfig findConfig(ObjectName on) {
		if (on == null)
			return null;
		String type = on.getKeyProperty("type");
		for (int i=0;i<configs.length;i++) {
		    
			String configType = configs[i].getMbeanType();
			if (configType != null) {
				configType = configType.trim();
				// Matching is on the trimmed MBean type; the first matching config wins and a miss
				// returns null after logging.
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
		
		for(int i=0;i<configs.length;i++){
		    
			if(configs[i].getShortName().equals(moduleName))
				return configs[i];	
		}
		
		trace.log(TraceLevel.ERROR, "Error: cannot find the config");
		return null;
	}
	
    //method to be called for browsing during metric creation
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener){
        
        HashMap types = new HashMap();
        
        // create a rules engine
        RulesEngine re = new RulesEngine();
        
        //load the collector configuration
        FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
        MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "5.0"));    
        // initialize the rules engine with what we found
        re.init(metrics);
        
        //get the pmi configs and determine what we have
        synchronized(configs){
            for(int i=0; i<configs.length; i++){
                // get the necessary strings
                PmiModuleConfig pmc = configs[i];
                String mbeanType = pmc.getMbeanType();
                String name = pmc.getShortName();                
                BeanDescriptor bd = null;
                
                if (mbeanType != null && name != null){                
                    //create one BeanDescriptor per type									
        			if(types.containsKey(mbeanType)){
        				bd = (BeanDescriptor) types.get(mbeanType);
        			}else{
        				bd = new BeanDescriptor();
        				bd.setBeanName(mbeanType);
        				bd.setGroupName(name);
        				bd.setSchemaName("fraction");
        				// put it in HashMap
        				types.put(mbeanType, bd);        				
        			}
        			PmiDataInfo[] dataElements = pmc.listAllData();
        			generateBeanAttributeDescriptors(dataElements, bd, re);
        			// send the data if available
        			if(bd != null && bd.getAttributeDescriptors() != null &&
        			        bd.getAttributeDescriptors().size() > 0){
        				if(diagnostic){
        					trace.log(TraceLevel.DIAGNOSTIC,"sending data to listener");
        				}
        				// The listener may receive the same descriptor more than once when types
        				// repeat.
        				listener.receiveMBeanData(bd);
        			}
                }
            }
        }
    }
    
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
        
	    private MetricsCollectorDescriptor metricsColDescr = null; 
	    private Hashtable metricsStateByType = new Hashtable(); 	
	    
	    /**
	     * Our method to configure the BeanAttributeDescriptor objects
	     */
	    public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor){
	        if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"configureAttributeDescriptor"});
	        trace.log(TraceLevel.DIAGNOSTIC,"setting beanAttributeDescriptor: " + pdi.getName());
	        String name = pdi.getName();
	        String groupName = beanAttributeDescriptor.getParent().getGroupName();
	        if(name.startsWith(groupName)){
	            // Drops the group prefix plus one separator character, e.g. group "beanModule" and
	            // "beanModule.createCount" give "createCount"; a name equal to the group would
	            // throw here.
	            name = name.substring(groupName.length()+1);
	        }
	        beanAttributeDescriptor.setAttributeName(name);
	        beanAttributeDescriptor.setDescription(pdi.getDescription());	        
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
		    // Builds type -> (metric name -> descriptor) once, so setConfigured does two hash
		    // lookups per attribute instead of scanning the list.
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
					String name = parseMetricName(metric.getMetricName());				    
					String group = parseGroupName(metric.getMetricName());
					if(diagnostic){
						Object[] params = {"group",group,"name", name};
					    trace.log(TraceLevel.DIAGNOSTIC, "metric", params);
					}
					// Every metric descriptor must carry an MBeanType property, or this line
					// throws on null.
					beanType = metric.getProperties().getString("MBeanType").trim();
					
					if (metricsStateByType.containsKey(beanType)){
						metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
	
					}else{
						metricsInfoByName = new Hashtable();
					} //if
					
					// A later descriptor with the same type and name replaces the earlier one.
					metricsInfoByName.put(name,metric);
					metricsStateByType.put(beanType, metricsInfoByName);					
				}// while
			}// if metricDescriptors != null
			else {
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
			}
		}
		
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
					// A matched metric gives its group name to the whole parent bean, overwriting
					// the name set when the bean was made.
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
			if(!attributeFound){
				if(diagnostic)
					trace.log(TraceLevel.DIAGNOSTIC,"Attribute not found");
				bad.setConfigured(false);
				// Unmatched attributes pass values through unchanged with no unit, and the bean
				// falls back to its type as group only when it has none.
				if(parent.getGroupName() == null){
					parent.setGroupName(parent.getBeanName());
				}
				bad.setMetricClassType(MetricClassType.PASS_THRU);
				bad.setUnitType("");
			}
		}

	    // remember, this is here to modify the properties on the attributes that WE DETECT
	    private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {	        	       
	       	HashMap props = new HashMap();		
    		
    		props.put("InstrumentationLevel", (Object)getLevel(pdi.getLevel()));
    		props.put("MBeanType", (Object) bad.getParent().getBeanName());    		    		    		
			
    		// set the properties
    		bad.setProperties(props);
	    }
	    //return the requested level
	    public String getLevel(int level) {
		    String lvl = "L";
			// Levels 1, 3, 7 and 15 map to L, M, H and X; any other value stays "L".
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
		   	int end = metricName.length();
		   	return metricName.substring(start,end);
		}
		
		//Since for all pmi metrics group is <Group>.<metricname> need to parse string
		public String parseGroupName(String metricName){
//			 parse out the metrics group name
			int start = 0;
		   	int end = metricName.indexOf('.');
		   	// Throws StringIndexOutOfBoundsException when the name has no '.', since indexOf
		   	// returns -1 and substring(0,-1) is illegal.
		   	return metricName.substring(start,end);
		}
	}
}
