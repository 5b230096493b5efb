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
    private ObjectName tempOName = null;
    private Hashtable oNamesTable = new Hashtable();
    private boolean failed = false;
    private boolean firstExecute = true;
    private PmiModuleConfig[] configs = null;    
    private Hashtable types = new Hashtable();
    private String tempType = "";
    private String serverName = "server1";
   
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

    public WASExtractor(){
		if (verbose)
			trace.log(TraceLevel.VERBOSE, "In constructor");
    }

    public void execute() throws Throwable {
		if (verbose)
			trace.log(TraceLevel.VERBOSE, "In execute");
        try{
            if ( ac != null ){
                // oNamesTable.clear() ensures we do not query old object names
                // previously stored in the vectors.
                oNamesTable.clear();
                getObjectNames();
                // Configs are fetched only once per successful run, after getObjectNames has set
                // perfOName, which getPMIConfigs needs as its invoke target.
                if ( firstExecute ) {
                    getPMIConfigs();
                    getRequestedData();
                    firstExecute = false;
                } else { 
                    getRequestedData();
                }
            }
        } 
        catch ( Exception ex ) {
            // Forces the next execute to fetch the PMI configs again, so a failed pass never
            // leaves configs from a broken session in use.
            firstExecute = true; //to collect from the very beginning
            throw ex;
        }
    }
    public void getObjectNames() throws Throwable {
        try{
            // Gets ObjectNames for all objects of any type for the configured server process
            ObjectName on = new ObjectName("WebSphere:process="+serverName+",*"); 
            //NOTE: this single query should be used only by clients who are interested in finding out all of the MBeans available on a server.
            Set objectNameSet = ac.queryNames(on,null);
            
            if (objectNameSet != null) {
				Iterator i = objectNameSet.iterator();
				while(i.hasNext()){
					on = (ObjectName)i.next();
					String type = on.getKeyProperty("type");
                    if ( type != null ) {
                        type = type.trim();
                    }
                    // perfOName is never reset, so once found it stays set even if a later query
                    // does not return it.
                    if ( type != null && type.equals("Perf")) {
                        perfOName = on;
                    }
                    // Only types listed in the types table are collected; each type maps to a
                    // vector of all its object names.
                    if ( type != null && types.containsKey(type) ) {
                    
                        Vector oNameList = null;
                        if ( oNamesTable.containsKey(type) ) {
                            // get vector from hashtable in case we add object names to vector
                            oNameList = (Vector) oNamesTable.get(type);
                        } else {
                            oNameList = new Vector();
                        }
                        oNameList.addElement(on);
                        // Putting the vector back is harmless for an existing key and required for
                        // a new one.
                        oNamesTable.put(type, oNameList);
                    }
                }
            }
            else {
				trace.log(TraceLevel.ERROR, "No object names found");
            }
            if ( perfOName == null) {
				trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure PMI is enabled for " +serverName);
            }
        }
        catch ( Exception ex ){
			trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
            throw ex;
        }
    }
    public void getPMIConfigs() throws Throwable {
        try{
            configs = 
                (PmiModuleConfig[])ac.invoke( perfOName, "getConfigs", null,null); 
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "got pmiconfigs");
        }
        catch ( Throwable th ){
			trace.log(TraceLevel.ERROR, " getPMIConfigs(): exception", th);
            throw th;
        }
    }
    public void getRequestedData() throws Throwable {
        String key = "";
        Vector oNameList = null;
        for (Enumeration keys = oNamesTable.keys(); keys.hasMoreElements(); ) {
            key = (String) keys.nextElement();

            // processStats reads tempType through getSubset, so it must be set before getData runs
            // for this key.
            tempType = key;
            oNameList = (Vector) oNamesTable.get(key);
            // here is where we do the query for the data, plus put in the database
            getData(oNameList);
        }
    }

    public void getData(Vector oNames) throws Throwable {
        try{
            // The array type only fixes the result type; toArray returns a new array sized to the
            // vector when it holds more than one name. The i-th Stats returned is matched to
            // onames[i] below, so order matters.
            ObjectName[] onames = (ObjectName[]) oNames.toArray( new ObjectName[1]);
            Object[] params   = {onames, new Boolean(true)};
            String[] signature = {"[Ljavax.management.ObjectName;",  "java.lang.Boolean"};
            Stats[] statsArray = (Stats[])ac.invoke( perfOName, "getStatsArray", params,signature);
            for (int i=0; i < statsArray.length; i++) {
                if (statsArray[i] == null) {
					if (debug)
						trace.log(TraceLevel.DEBUG, "getData statsArray[" + i+ "] == null ");
                }
                else {
                    // Relies on the returned array being index-aligned with onames; findConfig
                    // reads configs, which is only filled by getPMIConfigs on a first execute.
                    statsArray[i].setConfig(findConfig(onames[i]));
                    processStats(statsArray[i]);
                }
            }
        }
        catch ( Throwable th ){
			trace.log(TraceLevel.ERROR, " getData(): exception", th);
            throw th;
        }
    }
    private void processStats(Stats stat) {
        processStats(stat, "", "");
    }
    private void processStats(Stats stat, String indent, String nm) {
        if ( stat == null )
            return;

        // The names for PMI attributes are not unique, so the instance
        // names are concat with the parent name to get a unique name.
        String name = "";
        if ( ! nm.equalsIgnoreCase("") )
            name = nm + "#" + stat.getName();
        else 
            name = stat.getName();
		if (diagnostic)
			trace.log(TraceLevel.DIAGNOSTIC, indent + "** stats name=" + name + "**");

        String instanceName = name;


        stat.getStatisticNames();
        Statistic[] allData = stat.getStatistics();
    	com.ibm.websphere.pmi.stat.Statistic dataMembers[] = (com.ibm.websphere.pmi.stat.Statistic[]) allData;
        if ( dataMembers != null ) {
            for (int i=0; i < dataMembers.length; i++){
                String dataName = dataMembers[i].getDataInfo().getName();
                dataName = dataName.trim();
                int dataType = dataMembers[i].getDataInfo().getType();
                // count starts at 1 so count-type and range-type statistics, which do not set it,
                // store 1; total starts at 1 for types other than 2, 4 and 5.
                long count = 1;
                long total = 1;
                double mean = -1;
                long min = -1;
                long max = -1;
                // PMI data types: 2 = count, 4 = time, 5 = range statistic
                if (dataType == 2) {
                    CountStatisticImpl data = ((CountStatisticImpl)dataMembers[i]);
                    total = data.getCount();
                }
                else if (dataType == 4) {
                    TimeStatisticImpl data = ((TimeStatisticImpl)dataMembers[i]);
                    count = data.getCount();
                    total = data.getTotal();
                    mean = data.getMean();
                    min = data.getMin();
                    max = data.getMax();
                
                }
                else if (dataType == 5) {
                    RangeStatisticImpl data = ((RangeStatisticImpl)dataMembers[i]);
                    total = data.getCurrent();
                    mean = data.getMean();
                    min = data.getLowWaterMark();
                    max = data.getHighWaterMark();
                
                }
                // A statistic is stored only when the database has a current table with its data
                // name; others are skipped.
                Table table = db.getCurrentTable(dataName);
                if ( table != null ) {
                    Row row = table.add(new Object[]{ instanceName, "descr here"});
                    row.setObject(1, new Long(total));
                    // A zero count is stored as 1, so a reader dividing total by count never
                    // divides by zero.
                    if ( count == 0) count = 1;
                    row.setObject(2, new Long(count));
                }
            }
        }
        // JVM stats are read at top level only; every other type recurses into sub-stats with the
        // name of this level as prefix.
        if ( getSubset() ){
            Stats[] substats = (Stats[])stat.getSubStats();
            if (substats == null || substats.length == 0){
                if (verbose)
                    trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
                return;
            }
            trace.log(TraceLevel.VERBOSE, "Subsets for: " + stat.getName());
            for (int i=0; i< substats.length; i++){
                if (verbose)
                    trace.log(TraceLevel.VERBOSE, "SUBSETS" + substats[i].getName());
            }
            for (int i=0; i< substats.length; i++){
                if (verbose)
                    trace.log(TraceLevel.VERBOSE, "getting subsets" + substats[i].getName());
                // Each level adds four spaces of indent to the diagnostic trace and passes its
                // full name down as the prefix.
                processStats(substats[i], indent+"    ", name);
            }
        }
    }
    public boolean getSubset(){
        // dont want to get substats for Jvm type
        if ( tempType.equalsIgnoreCase("JVM") ) {
            return false;
        }
        else {
            return true;
        }
    }
    public PmiModuleConfig findConfig(ObjectName on) {
        if (on == null)
            return null;
        String type = on.getKeyProperty("type");
        // configs must be loaded before this is called, or this throws NullPointerException. The
        // first config with a matching trimmed MBean type wins.
        for (int i=0; i< configs.length; i++){
            String configType = configs[i].getMbeanType();
            if (configType != null) {
                configType = configType.trim();
                if (configType.equals(type)){
                    return configs[i];
                }
            }
      }
      trace.log(TraceLevel.ERROR, "Error: cannot find the config");
      return null;
    }
    public PmiModuleConfig findConfig(String moduleName) {
        if (moduleName == null) {
            return null; 
        }
        for (int i=0; i < configs.length; i++) {
            // Assumes every config has a short name; a null one throws here.
            if ((configs[i].getShortName()).equals(moduleName)) {
                 return configs[i];
            }
        }
        trace.log(TraceLevel.ERROR, "Error: cannot find the config");
        return null;    
    }

    /****************************************
     * evaluate builds a bean descriptor for each PMI module config
     * and passes it to the listener.
     *****************************************/
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener ) {
       // evalString is not used for WebSphere
       HashMap types = new HashMap();
       RulesEngine re = new RulesEngine();
       FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
       // The rules come from the file-based collector descriptor for the WEBSPHERE collector ID.
       MetricsCollectorDescriptor metrics =  engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "5.1"));
       re.init(metrics);

       // configs must be non-null here, since synchronizing on null throws NullPointerException.
       synchronized (configs) {
           for ( int i = 0; i < configs.length; i++ )
           {
               PmiModuleConfig pmc = configs[i];
               String mbeanType = pmc.getMbeanType();
               String name = pmc.getShortName();
               BeanDescriptor bd;
               if ( mbeanType != null && name != null )
               {
                   // build the list of all the attributes of the bean
                   if (types.containsKey(mbeanType)) {
                       bd = (BeanDescriptor) types.get(mbeanType);
                   } else  {
                       bd = new BeanDescriptor();
                       bd.setBeanName(mbeanType);
                       bd.setGroupName(name);
                       bd.setSchemaName("fraction");
                       types.put(mbeanType, bd);
                   }
                   PmiDataInfo[] dataElements = pmc.listAllData();
                   generateBeanAttributeDescriptors(dataElements, bd, re);
                   // Only descriptors with at least one attribute reach the listener.
                   if ((bd != null)
                           && (bd.getAttributeDescriptors() != null)
                           && (bd.getAttributeDescriptors().size() > 0)) {
						if (diagnostic)
							trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
                       listener.receiveMBeanData(bd);
                   }
               } 
           }
       }
    }

    private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re) {
		if (diagnostic)
			trace.log(TraceLevel.DIAGNOSTIC, "method.enter",
				new Object[] { "generateBeanAttributeDescriptors" });

        List list = new ArrayList();

        for (int i = 0; i < dataElements.length; i++) {
            PmiDataInfo pdi = dataElements[i];
            BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
            re.configureAttributeDescriptor(pdi, bad);
			if (diagnostic)
				trace.log(TraceLevel.DIAGNOSTIC, "Bad: " + bad.toString());

            list.add(bad);
        }
        // Replaces the whole attribute list, so for a descriptor shared by several configs only
        // the last config's attributes remain.
        bd.setAttributeDescriptors(list);
    }
    public class RulesEngine
    {
       private MetricsCollectorDescriptor metricsColDescr = null;
       private Hashtable metricsStateByType = new Hashtable();
       
       public RulesEngine()
       {
   
       }
   
       public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor )
       {
		   if (diagnostic)
			   trace.log(TraceLevel.DIAGNOSTIC, "method.enter",
				   new Object[] { "configureAttributeDescriptor" });

		   if (diagnostic)
			   trace.log(TraceLevel.DIAGNOSTIC, "setting beanAttributeDescriptor: " + pdi.getName());

           String name = pdi.getName();
           String groupName = beanAttributeDescriptor.getParent().getGroupName();
           // Make sure we don't have a name with the group prepended, if so strip it off
           if(name.startsWith(groupName)) {
               // Skips the group name plus one separator character, e.g. group "jvm" and name
               // "jvm.heapSize" give "heapSize". A name equal to the group name alone would throw
               // here, since the substring start would pass the end.
               name = name.substring(groupName.length()+1); // Group name, dot and name
           }
           beanAttributeDescriptor.setAttributeName(name);
           beanAttributeDescriptor.setDescription(pdi.getDescription());
           setProperties(pdi, beanAttributeDescriptor);
           setConfigured(beanAttributeDescriptor);
       }

		/********************************************************************
		 * The init method iterates through the metric descriptors to build an 
		 * internal table that can be used for fast look up.  The internal data
		 * structure is a hashtable with a key of the MBeanType.
		 *******************************************************************/
		public void init(MetricsCollectorDescriptor metricsCol) {
			metricsColDescr = metricsCol;
			String beanType = "";
			Hashtable metricsInfoByName = null;

			List metricDescriptors = metricsColDescr.getMetricDescriptors();
			if (metricDescriptors != null) {
				Iterator iter = metricDescriptors.iterator();
				while (iter != null && iter.hasNext()) {
					MetricDescriptor metric = (MetricDescriptor) iter.next();
					// The trimmed value is discarded; the name parsed below is untrimmed.
					metric.getMetricName().trim();
					String name = parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());

					if (diagnostic)
						trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[] {
							"group", group, "name", name });

					// Every metric descriptor must carry an MBeanType property, or this line
					// throws.
					beanType = metric.getProperties().getString("MBeanType").trim();

					if (metricsStateByType.containsKey(beanType)) {
						metricsInfoByName = (Hashtable) metricsStateByType.get(beanType);
					} else {
						metricsInfoByName = new Hashtable();
					}

					// Within a bean type, a later metric with the same name replaces the earlier
					// one.
					metricsInfoByName.put(name, metric);

					metricsStateByType.put(beanType, metricsInfoByName);

				}
			} else
				trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
		}



		/**The setConfigured method takes in a bean attribute descriptor that is being built and tries to find a metric.
		 * If a metric is found, set config to true and set the group name, metric class type and unit type.
		 * If no metric is found then set the config to false.
		 */
		private void setConfigured(BeanAttributeDescriptor bad) {
			// Stays true only when both the bean type and the attribute name are found in the
			// table built by init.
			boolean attributeFound = true;
			BeanDescriptor parent = bad.getParent();
			String badBeanType = parent.getBeanName().trim();
			String badMetricName = bad.getAttributeName().trim();
			// check to see if the same type is in the model
			if (metricsStateByType.containsKey(badBeanType)) {
				Hashtable lookUpTable = (Hashtable) metricsStateByType
						.get(badBeanType);
				// check for the Metric Name
				if (lookUpTable.containsKey(badMetricName)) {
					// get the value out of the hashmap
					MetricDescriptor metric = (MetricDescriptor) lookUpTable
							.get(badMetricName);
					metric.getMetricName();
					parseMetricName(metric.getMetricName());
					String group = parseGroupName(metric.getMetricName());

					bad.setConfigured(true);
					// The group of the matched metric overrides the group set from the config's
					// short name.
					parent.setGroupName(group);
					// set the MetricClassType
                    if (diagnostic)
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[] {    metric.getClassName()});
                    
                    bad.setMetricClassType(MetricClassType
						.findByClassName(metric.getClassName()));

                    bad.setUnitType(metric.getUnitType());
				} else {
					attributeFound = false;
				}
			} else {
				attributeFound = false; // not found
			}

			if (!attributeFound) { // if not found, then add the name and set to
									// configured false
				if (diagnostic)
					trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
				bad.setConfigured(false);
				
				// use beanType as Group name if none has been set 
				if (parent.getGroupName()==null)
					parent.setGroupName(parent.getBeanName());
				// Unmatched attributes pass values through with no unit.
				bad.setMetricClassType(MetricClassType.PASS_THRU);
				bad.setUnitType("");
			}
			

		}

		/*********************************************************************************** 
		 * setProperties adds custom properties to the bean attribute Descriptor.
		 * This is done for every attribute being added to the bean, even if the attribute is not recognized.
		**************************************************************************************/
		private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
			// Add the properties (map of field names and values)
			HashMap map = new HashMap();
			// Instrumentation level and MBean type are set for every attribute, whether a metric
			// matches or not.
			map.put("InstrumentationLevel", getLevel(pdi.getLevel()));
			map.put("MBeanType", bad.getParent().getBeanName());
			bad.setProperties(map);
		}	

		/************************************************************************
		 * getLevel maps a PMI instrumentation level to a one-letter code
		 * (low, medium, high, max).
		 * ***********************************************************************/
		public String getLevel(int level) {
			// Levels 1, 3, 7 and 15 map to L, M, H and X; any other value falls back to L.
			String lvl = "L";
			switch (level) {
			case 1:
				lvl = "L";
				break;
			case 3:
				lvl = "M";
				break;
			case 7:
				lvl = "H";
				break;
			case 15:
				lvl = "X";
				break;
			default:
				lvl = "L";
				break;
			}
			return lvl;

		}

		/******************************************************************
		 * parseMetricName is used to extract the metric name from the string
		 * that is passed in.  It uses the '.' to separate the String by.
		 * ****************************************************************/
		public String parseMetricName(String metricName) {
			// With no '.', indexOf gives -1 so start is 0 and the whole name is returned, e.g.
			// "a.b.c" gives "b.c" and "abc" gives "abc".
			int start = metricName.indexOf('.') + 1;
			return metricName.substring(start, metricName.length());
		}

		public String parseGroupName(String metricName) {
			// With no '.', end is -1 and substring throws StringIndexOutOfBoundsException, so
			// every metric name read by init must contain a '.'; "a.b.c" gives "a".
			int end = metricName.indexOf('.');
			return metricName.substring(0, end);
		}

	}

}
