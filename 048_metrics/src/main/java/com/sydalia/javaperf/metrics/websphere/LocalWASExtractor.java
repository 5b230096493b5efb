package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.ibm.websphere.management.AdminService;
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

public class LocalWASExtractor {

  private AdminService as = null;
  private Database db = null;
  private ObjectName perfOName = null;
  private Hashtable oNamesTable = new Hashtable();
  private boolean firstExecute = true;
  private PmiModuleConfig[] configs = null;
  private Hashtable types = new Hashtable();
  private String tempType = "";
  private String serverName = "server1";

  private static final Trace trace = Trace.getInstance(LocalWASExtractor.class);
  private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
  private boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
  private boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);  

  public void setAdminService(AdminService adminService) {
    as = adminService;
  }

  public void setDatabase (Database dbase) {
    db = dbase;
  }

  public void setServerName (String name) {
    serverName = name;
  }

  public void setTypes (Hashtable type) {
    types = type;
  }

  public LocalWASExtractor() {
    if (verbose) trace.log(TraceLevel.VERBOSE, "In constructor");
  }

  public void execute()  throws Throwable {
    if (verbose) trace.log(TraceLevel.VERBOSE,"In execute");

    try {
      if (as != null) {
        oNamesTable.clear();

        // First do a query of all the ObjectNames, keeping only those of
        // interest
        getObjectNames();

        // On the first execution, get the PMI configurations and then the counter data.
        // On all later executions just get the counter data.
        if (firstExecute)  {
          getPMIConfigs();
          getRequestedData();
          firstExecute = false;
        } else {
          getRequestedData();
        }
      }
    } catch (Exception ex) {
      // Any failure clears the flag, so the next execute() reloads the PMI configs before reading
      // data again; without this a bad first load would leave configs null or stale for every
      // later call.
      firstExecute = true;
      throw ex;
    }
  }

/*
 * Get the object names from WebSphere of all the types we're interested in.
 * Also get the name of the PerfMBean as that is used for getting most data.
 */
  public void getObjectNames() throws Throwable {
    try {
      // The pattern selects every WebSphere MBean of this process, e.g.
      // "WebSphere:process=server1,*" with the default server name.
      ObjectName on = new ObjectName(new StringBuffer().append("WebSphere:process=").append(serverName).append(",*").toString());
      perfOName = null;

      Set objectNameSet = as.queryNames(on, null);	
      // Check if the names have been found
      if (objectNameSet != null) {
        Iterator i = objectNameSet.iterator();
        while (i.hasNext()) {
	  on = (ObjectName)i.next();
          String type = on.getKeyProperty("type");
          if (type != null) {
            type = type.trim();
          }
          // The last object of type "Perf" seen wins; perfOName is reset per call, so an earlier
          // server's bean is not used when no Perf bean is found this time.
          if (type != null && type.equals("Perf")) {
            perfOName = on;
          }
          // Only types present as keys in the types table are gathered; each type maps to a Vector
          // of every matching ObjectName, in the order the query returned them.
          if (type != null && types.containsKey(type)) {
            Vector oNameList = null;
            if (oNamesTable.containsKey(type)) {
              oNameList = (Vector)oNamesTable.get(type);
            } else {
              oNameList = new Vector();
            }
            oNameList.addElement(on);
            oNamesTable.put(type, oNameList);
          }
        }
      } else {
        trace.log(TraceLevel.ERROR, "No object names found");
      }
      // Check if we've got the PerfMBean ObjectName
      if (perfOName == null) {
        trace.log(TraceLevel.ERROR, new StringBuffer().append("Cannot get PerfMBean. Make sure PMI is enabled for ").append(serverName).toString());
      }
    } catch (Exception ex) {
      trace.log(TraceLevel.ERROR," getObjectNames(): exception", ex );
      throw ex;
    }
  }

  /**
   * Populate the internal PmiModuleConfig array from the PMI PerfMBean that
   * sits in the server.
   */
  public void getPMIConfigs() throws Throwable {
    try {
      // Get the module config by invoking the perfMBean
      configs = (PmiModuleConfig [])as.invoke(perfOName, "getConfigs", null, null );
      if (verbose) trace.log(TraceLevel.VERBOSE, "got pmiconfigs");
    } catch (Throwable th) {
      trace.log(TraceLevel.ERROR," getPMIConfigs(): exception", th);
      throw th;
    }
  }

/*
 * For each of the object types in the hashtable, get the actual ObjectNames of
 * the instances and query the data from the server
 */
  public void getRequestedData() throws Throwable {
    Enumeration keys = oNamesTable.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      // tempType is read by getSubset() during the recursive walk, so it must be set before
      // getData() runs for this key.
      tempType = key;
      // Each key references a vector of the associated object names
      Vector oNameList = (Vector)oNamesTable.get(key);
      getData(oNameList);
    }
  }

  public void getData(Vector oNames) throws Throwable {
    try {
      // Passing a one-element array gives toArray a typed target; when the vector is empty the
      // result keeps that length with a null slot, and findConfig returns null for a null name.
      ObjectName[] onames = (ObjectName[])oNames.toArray(new ObjectName[1]);
      Object[] params = {onames, Boolean.TRUE};
      String[] signature = {"[Ljavax.management.ObjectName;", "java.lang.Boolean"};

      Stats[] statsArray = (Stats[])as.invoke(perfOName, "getStatsArray", params, signature);

      for (int i = 0; i < statsArray.length; i++) {
        if (statsArray[i] == null) {
          if (debug) trace.log(TraceLevel.DEBUG, new StringBuffer().append("getData statsArray[").append(i).append("] == null ").toString());
        } else {
          // The stats array is assumed to line up index for index with the ObjectName array sent
          // in, so onames[i] picks the config for statsArray[i].
          statsArray[i].setConfig(findConfig(onames[i]));
          processStats(statsArray[i]);
        }
      }
    } catch (Throwable th) {
      trace.log(TraceLevel.ERROR," getData(): exception", th);
      throw th;
    }
  }

  private void processStats(Stats stat) {
     processStats(stat,"", "");
  }

  /**
   * Process a statistics object for a single instance, then its sub-stats.
   */

  private void processStats(Stats stat, String indent, String nm) {
  
      if ( stat == null ) {
          return;
      }

      String name = "";
      if (!nm.equalsIgnoreCase("")) {
        // Sub-stat names are built as parent#child, so a module with sub-stat "pool" under "db" is
        // stored as instance "db#pool", and a third level becomes "db#pool#x".
        name = new StringBuffer().append(nm).append("#").append(stat.getName()).toString();
      } else {
        name = stat.getName();
      }

    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append(indent).append("** stats name=").append(name).append("**").toString());
    String instanceName = name;
    stat.getStatisticNames();
    Statistic[] allData = stat.getStatistics();
    com.ibm.websphere.pmi.stat.Statistic[] dataMembers = (com.ibm.websphere.pmi.stat.Statistic[])allData;
    if (dataMembers != null) {
      for (int i=0; i < dataMembers.length; i++) {

        String dataName = dataMembers[i].getDataInfo().getName();
        dataName = dataName.trim();
        int dataType = dataMembers[i].getDataInfo().getType();
        dataMembers[i].getDataInfo().getLevel();
        // Defaults of 1 for count and total are what gets written when the data type is none of 2,
        // 4 or 5; mean, min and max are worked out but only total and count reach the row.
        long count = 1;
        long total = 1;
        double mean = -1;
        long min = -1;
        long max = -1;

        // PMI data types: 2 = count, 4 = time statistic, 5 = range statistic
        if (dataType == 2) {
            total = ((CountStatisticImpl)dataMembers[i]).getCount();
        } else if (dataType == 4) {
            TimeStatisticImpl data = (TimeStatisticImpl)dataMembers[i];
            count = data.getCount();
            total = data.getTotal();
            mean = data.getMean();
            min = data.getMin();
            max = data.getMax();
        } else if (dataType == 5) {
            RangeStatisticImpl data = (RangeStatisticImpl)dataMembers[i];
            total = data.getCurrent();
            mean = data.getMean();
            min = data.getLowWaterMark();
            max = data.getHighWaterMark();
        }
         // Put out data here -->
         Table table = db.getCurrentTable(dataName);
         if (table != null) {
           Row row = table.add(new Object [] {instanceName, "descr here"});
           row.setObject(1, new Long(total));
           // A zero count is stored as 1, so a consumer dividing total by count never divides by
           // zero; count statistics and range statistics keep the default count of 1.
           if (count == 0) count =  1;
           row.setObject(2, new Long(count));
         }
      }
    }

    // Recursion into sub-stats depends on the type of the key being walked, not on the Stats
    // object itself.
    if (getSubset()) {
      Stats[] substats =  stat.getSubStats();
      if (substats == null || substats.length == 0) {
        if (verbose) trace.log(TraceLevel.VERBOSE,"SUBSET is null returning");
       return;
      }

      trace.log(TraceLevel.VERBOSE,new StringBuffer().append("Subsets for: ").append(stat.getName()).toString());

      for(int i=0; i < substats.length; i++) {
        trace.log(TraceLevel.VERBOSE, new StringBuffer().append("SUBSETS").append(substats[i].getName()).toString());
      }

      for(int i=0; i < substats.length; i++) {
        if (verbose) trace.log(TraceLevel.VERBOSE,new StringBuffer().append("getting subsets").append(substats[i].getName()).toString());
        processStats(substats[i], new StringBuffer().append(indent).append("    ").toString(), name);
      }
    }
  }

  public boolean getSubset() {
    // The check ignores case, so "jvm" also matches.
    if (tempType.equalsIgnoreCase("JVM")) { // sub-stats of the JVM stats tree are not processed
      return false;
    } else {
      return true;
    }
  }


//findConfig(ObjectName on) - Find configuration(PmiModuleConfig from 
// on.getKeyProperty("type")
  public PmiModuleConfig findConfig(ObjectName on) {
    if (on == null)  { return null; };

    String type = on.getKeyProperty("type");
    // Matches on the trimmed MBean type of each config against the ObjectName's type key; the
    // first match wins. configs must already be loaded by getPMIConfigs(), or this throws on null.
    for(int i=0; i<configs.length; i++)  {
        String configType = configs[i].getMbeanType();
        if (configType != null) {
          configType = configType.trim();
          if (configType.equals(type)) {
              return configs[i];
          }
        }
    }
    trace.log(TraceLevel.ERROR,"Error: cannot find the config");
    return null;
  }

  public PmiModuleConfig findConfig(String moduleName) {
    if (moduleName == null) {
      return null;
    }

    for (int i=0; i < configs.length; i++) {
      // Matching is exact and case sensitive on the config's short name.
      if (configs[i].getShortName().equals(moduleName)) {
         return configs[i];
      }
    }

    trace.log(TraceLevel.ERROR,"Error: cannot find the config");
    return null;
  }

 public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
     HashMap types = new HashMap();

     RulesEngine re = new RulesEngine();
     FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
     MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "5.0"));
     re.init(metrics);

     // Locks on the configs array itself, so configs must be non-null here, i.e. execute() has
     // loaded it at least once.
     synchronized(configs) {
       for(int i=0; i<configs.length; i++)  {
           PmiModuleConfig pmc = configs[i];
           String mbeanType = pmc.getMbeanType();
           String name = pmc.getShortName();
           if (mbeanType != null && name != null) {
	   
              BeanDescriptor bd;
              // Configs sharing an MBean type feed one BeanDescriptor, and its group name stays
              // that of the first config seen; the attribute list is replaced by each later
              // config's data.
              if (types.containsKey(mbeanType)) { // have a bean
                  bd = (BeanDescriptor)types.get(mbeanType);
              }
              else { // need to create a new bean
                       bd = new BeanDescriptor();
                       bd.setBeanName(mbeanType);
                       bd.setGroupName(name);
	               bd.setSchemaName("fraction");
                       types.put(mbeanType, bd);
              }
	   
	      PmiDataInfo[] dataElements = pmc.listAllData();

	      generateBeanAttributeDescriptors(dataElements, bd, re);
              // Only beans that end up with at least one attribute are passed to the listener; a
              // bean shared by several configs may be sent once per config.
              if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
                       if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
                       listener.receiveMBeanData(bd);
              }
         }
       }
     }
 }

 private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements,
			                       BeanDescriptor bd, RulesEngine re) {
      if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
  
      java.util.List list = new java.util.ArrayList();
      for (int i=0;i<dataElements.length;i++) {
            PmiDataInfo pdi = dataElements[i];
	
            BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
            re.configureAttributeDescriptor(pdi,bad);
            trace.log(TraceLevel.DIAGNOSTIC,new StringBuffer().append("Bad: ").append(bad.toString()).toString());
            list.add(bad);
      }
      bd.setAttributeDescriptors(list);
  }

 public class RulesEngine {
 
    private MetricsCollectorDescriptor metricsColDescr = null;
    private Hashtable metricsStateByType = new Hashtable();
    public void configureAttributeDescriptor (PmiDataInfo pdi,
	                BeanAttributeDescriptor beanAttributeDescriptor) {
        if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[] {"configureAttributeDescriptor"});
        trace.log(TraceLevel.DIAGNOSTIC,new StringBuffer().append("setting beanAttributeDescriptor: ").append(pdi.getName()).toString());

	String name = pdi.getName();
	
	String groupName = beanAttributeDescriptor.getParent().getGroupName();
	// Strips a leading "group." prefix, e.g. group "db" and data name "db.poolSize" give
	// "poolSize". The extra character assumed is a separator; a name equal to the group alone
	// would throw.
	if (name.startsWith(groupName)) {
	    name = name.substring(groupName.length()+1);
	}
	beanAttributeDescriptor.setAttributeName(name);
	
        beanAttributeDescriptor.setDescription(pdi.getDescription());
	
     	setProperties(pdi, beanAttributeDescriptor);
	// Must follow setAttributeName(), since the lookup in setConfigured() uses the stripped
	// attribute name.
	setConfigured(beanAttributeDescriptor);
    }
    public void init(MetricsCollectorDescriptor metricsCol) {
    	
    	metricsColDescr = metricsCol;
    	String beanType=""; // store previous beantype/name
    	// retrieve a hashmap of metrics for this bean
    	Hashtable metricsInfoByName = null;
    	
    	List metricDescriptors = metricsColDescr.getMetricDescriptors();
    	if (metricDescriptors != null) {
    	    Iterator iter = metricDescriptors.iterator();
        	 while (iter != null && iter.hasNext()) {
    	         MetricDescriptor metric = (MetricDescriptor)iter.next();
		 metric.getMetricName().trim();
    	         String name = parseMetricName(metric.getMetricName());
		 String group = parseGroupName(metric.getMetricName());

                 if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {"group", group, "name", name});

            	 beanType = metric.getProperties().getString("MBeanType").trim();
		 // Builds a two-level table: MBean type, then metric name without its group prefix, then
		 // descriptor; a repeated name under one type keeps the last descriptor.
		 if (metricsStateByType.containsKey(beanType)){
                       metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
                 } else {
    			// add to list of beans and create hash of metric 
			 metricsInfoByName = new Hashtable();
    	        	
    	         }
    	       	
    		             // metric descriptors keyed by metric name
                 metricsInfoByName.put(name, metric);
		
		 metricsStateByType.put(beanType, metricsInfoByName);
	     }
         } else {
	    	    trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
         }
    }
  
    private void setConfigured(BeanAttributeDescriptor bad) {

        boolean attributeFound = true;
        BeanDescriptor parent = bad.getParent();
        String badBeanType = (parent.getBeanName()).trim();
	String badMetricName = ( bad.getAttributeName() ).trim(); 
	
        MetricDescriptor metric = null;
        // first lookup the lookup table for the beantype
        if (metricsStateByType.containsKey(badBeanType)) {
           Hashtable lookUpTable =(Hashtable) metricsStateByType.get(badBeanType);
           if (lookUpTable.containsKey(badMetricName)) {
               metric = (MetricDescriptor)lookUpTable.get(badMetricName);
               metric.getMetricName();
    	       parseMetricName(metric.getMetricName());
    	       String group = parseGroupName(metric.getMetricName());
		    // setup bad to be configured.
                    bad.setConfigured(true);
                    // A matched metric sets the bean's group name from the part of the metric name
                    // before the first dot, overriding the PMI short name set earlier.
                    parent.setGroupName(group);

                     if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "metric.classname",
                                                                   new Object[]{metric.getClassName()});
                     bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                     bad.setUnitType(metric.getUnitType());
               } else {
                     attributeFound = false;
               }
        } else {
              attributeFound = false;
        }
        
        // if metric can't be found setup bad to be not configured
        if (!attributeFound) {
            if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
            bad.setConfigured(false);
            // For unmatched attributes the group name falls back to the bean name only when none
            // is set yet.
            if (parent.getGroupName() == null) {
                parent.setGroupName(parent.getBeanName());
            }
            bad.setMetricClassType(MetricClassType.PASS_THRU);
            bad.setUnitType("");
        }
    	
    }

	 private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
        HashMap props = new HashMap();
        props.put( "InstrumentationLevel", getLevel(pdi.getLevel()) );
        props.put( "MBeanType", bad.getParent().getBeanName() );
   		bad.setProperties(props);
    }
	
	// Maps a PMI instrumentation level to its letter code
	public String getLevel(int level) {
		String lvl = "L";
    	
		switch (level) {
		    case 7:
		        lvl = "H";
	        	break;
   	        case 1:
	            lvl = "L";
            	break;
	        case 15:
        	    lvl = "X";
            	break;
	        case 3:
        	    lvl = "M";
            	break;
	    }
	    return lvl;
    	
	}
	
    public String parseMetricName(String metricName) {
    	// Everything after the first dot, e.g. "db.poolSize" gives "poolSize"; with no dot the
    	// whole name is returned.
    	int start = metricName.indexOf('.') + 1;
    	return metricName.substring(start, metricName.length());
    }
	
    public String parseGroupName(String metricName) {
	   	// Everything before the first dot, e.g. "db.poolSize" gives "db"; a name with no dot makes
	   	// end -1 and substring throws.
	   	int end = metricName.indexOf('.');
	   	 return metricName.substring(0, end);
    }
}

	  private boolean failed=false;


    private Hashtable configsByType = new Hashtable();
	/** This class, loaded once for the trace instance. */
	private static Class cachedClass;
    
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
					String mBeanType = oName.getKeyProperty("type");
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
        
		// Holds the configsByType lock while filling the cache, so evaluate never walks the table while
		// it is only partly filled.
		synchronized (configsByType)
		{
			try {                                  

	            
					Iterator i_val1=null;
					i_val1=allObjectNames.iterator();
					ObjectName oName=null;
					PmiModuleConfig config=null;
					while(( i_val1 != null ) && i_val1.hasNext() )
					{
						oName=(ObjectName)i_val1.next();
						String mBeanType = oName.getKeyProperty("type");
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
							configsByType.put(mBeanType, config);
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
	        
			// configsByType is created in the constructor and never reassigned, so only the else branch
			// runs.
			if (configsByType == null) {
					trace.log(TraceLevel.ERROR, "config is null");
			}
			else { 
			    if(verbose)
			        trace.log(TraceLevel.VERBOSE, "get configsByType" );
			}
		} // end synchronized block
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
					// A type with no cached config gives null here, which makes the next
					// line throw; the exception is logged and rethrown below.
					PmiModuleConfig theConfig =(PmiModuleConfig)configsByType.get(mbeanType);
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
					WSStats[] subset = stat.getSubStats();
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
