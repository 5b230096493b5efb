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

/**
 * Extractor for WAS's PMI data
 */
public class WASExtractor {
    
    private AdminClient ac= null;
    private Database db= null;
    private ObjectName perfOName = null;
    private Hashtable oNamesTable= new Hashtable();
    private boolean firstExecute = true;
    private Hashtable configs= new Hashtable();
    private Hashtable types=new Hashtable();
    private String tempType= "";
    private String serverName= "server1";
    private static final Trace trace= Trace.getInstance(WASExtractor.class);
    private boolean verbose= trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
    private boolean diagnostic= trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
    
    /**
     * Set the Admin Client for this Extractor
     * @param adminClient AdminClient instance
     */ 
    public void setAdminClient(AdminClient adminClient) {
        this.ac= adminClient;
    }
    
    /**
     * Set the Database object for this Extractor
     * @param dbase Database instance
     */
    public void setDatabase(Database dbase) {
        this.db= dbase;
    }
    
    /**
     * Set the server name for this Extractor
     * @param name server name
     */
    public void setServerName(String name) {
        this.serverName= name;
    }
    
    /**
     * Set the Bean types for this Extractor
     * @param type types
     */
    public void setTypes(Hashtable type) {
        // The keys of this table decide which MBean types getObjectNames collects; only the keys
        // are read, never the values.
        this.types= type;
    }
    
    /**
     * Create a new WASExtractor
     */
    public WASExtractor() {
        if (verbose) {
            
            trace.log(TraceLevel.VERBOSE, "In constructor");
        }
    }
    
    
    
    /**
     * Execute the data extractor.
     */
    public void execute() throws Throwable {
        
        if (verbose) {
            
            trace.log(TraceLevel.VERBOSE, "In execute");
        }
        
        try {
            if (ac != null) {
                
                // All three steps read the MBean set from this one query, so every step of a run
                // works from the same view of the server.
                Set allObjectNames=getAllObjectNames();
                // The table is rebuilt on every run, so MBeans that have gone away since the last
                // run are not polled again.
                oNamesTable.clear();
                getObjectNames(allObjectNames);
                // PMI configs are loaded only on the first run. Later runs rely on the cache, and
                // findConfig fills any gap lazily. getPMIConfigs must follow getObjectNames
                // because it invokes on perfOName, which getObjectNames sets.
                if (firstExecute) {
                    getPMIConfigs(allObjectNames);
                    getRequestedData();
                    firstExecute=false;
                } else {
                    getRequestedData();
                }
            }
        } catch (Exception ex) {
            
            // Any failure resets the flag, so the next run reloads every config from scratch.
            firstExecute=true;
            throw ex;
        }
    }
    /**
     * Get all the mbeans for the current server.
     * @return Set of mbeans
     */
    public Set getAllObjectNames() throws Throwable {
        
        Set objectNameSet= null;
        try {
            
            // The wildcard keeps every key property, but only MBeans of this one server process
            // are matched.
            ObjectName on= new ObjectName("WebSphere:process=" + serverName + ",*");
            
            objectNameSet= ac.queryNames(on, null);
        } catch (Throwable th) {
            
            trace.log(TraceLevel.ERROR, "exception in getAllObjectNames");
            throw th;
        }
        return objectNameSet;
    }
    
    /**
     * Get all mbeans from the system  that match the specified bean types. In other words,
     * if you are interested in JDBC and Users type, this get all those object names.
     * @param objectNameSet Set of all mbeans
     */
    public void getObjectNames(Set objectNameSet) throws Throwable {
        
        try {
            if ((objectNameSet != null)) {
                ObjectName on= null;
                String type;
                Vector oNameList= null;
                for (Iterator i= objectNameSet.iterator(); i.hasNext(); ) {
                    
                    on= (ObjectName) i.next();
                    type= on.getKeyProperty("type");
                    if (type != null) {
                        type= type.trim();
                    }
                    // If more than one Perf MBean is returned, the last one seen wins. The field
                    // is never cleared, so a run that finds none keeps the one from an earlier
                    // run.
                    if ((type != null) && (type.equals("Perf"))) {
                        perfOName= on;
                    }
                    // MBeans are grouped by their trimmed type property. Types with no entry in
                    // the types table are skipped.
                    if ((type != null) && (types.containsKey(type))) {
                        if (oNamesTable.containsKey(type)) {
                            oNameList= (Vector) oNamesTable.get(type);
                        } else {
                            oNameList= new Vector();
                        }
                        oNameList.addElement(on);
                        oNamesTable.put(type, oNameList);
                    }
                }
                
            } else {
                trace.log(TraceLevel.ERROR, "No object names found");
            }
            if (perfOName == null) {
                
                trace.log(TraceLevel.ERROR, "Cannot get PerfMBean. Make sure PMI is enabled for "+ serverName);
            }
        } catch (Exception ex) {
            trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
            throw ex;
        }
    }
    /**
     *  Initialize the PMI configs.
     *
     */
    public void getPMIConfigs(Set objectNameSet) throws Throwable {
        // Locks configs against evaluate, which iterates the same table.
        synchronized (configs) {
            try {
                ObjectName on= null;
                String mBeanType;
                PmiModuleConfig config= null;
                
                Object[] params= null;
                String[] signature= null;
                for (Iterator mBeanTypesIter= objectNameSet.iterator(); mBeanTypesIter.hasNext(); ) {
                    
                    on= (ObjectName) mBeanTypesIter.next();
                    // MBeans without a type property get no config. Several MBeans of one type
                    // each invoke getConfig, and the last non-null result is what stays cached for
                    // that type.
                    mBeanType= on.getKeyProperty("type");
                    if (mBeanType == null)
                        continue;
                    
                    mBeanType= mBeanType.trim();
                    params= new Object[]{
                                on};
                    signature= new String[]{
                        "javax.management.ObjectName"};
                    config= (PmiModuleConfig) ac.invoke(perfOName, "getConfig",
                            params, signature);
                    if (config != null) {
                        
                        configs.put(mBeanType, config);
                        if (diagnostic) {
                            
                            trace.log(TraceLevel.DIAGNOSTIC, "config.MbeanType: " + mBeanType);
                        }
                        if (diagnostic) {
                            
                            trace.log(TraceLevel.DIAGNOSTIC, "config.shortName " +
                                    config.getShortName());
                        }
                        if (diagnostic) {
                            
                            trace.log(TraceLevel.DIAGNOSTIC, "config.toString " +
                                    config.toString());
                        }
                    }
                }
                
            } catch (Throwable th) {
                
                trace.log(TraceLevel.ERROR, " getPMIConfigs(): exception", th);
                throw th;
            }
            if (configs == null) {
                
                trace.log(TraceLevel.ERROR, "config is null");
            } else {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, "get configs");
                }
            }
        }
        
    }
    
    /**
     * Get performance data requested by the user
     */
    public void getRequestedData() throws Throwable {
        
        String key;
        
        // tempType records the type currently being processed.
        for (Enumeration keys=oNamesTable.keys(); keys.hasMoreElements(); ) {
            
            key= (String) keys.nextElement();
            tempType= key;
            Vector oNameList=(Vector) oNamesTable.get(key);
            getData(oNameList, key);
        }
    }
    
    /**
     * Fetch the stats of the given MBeans and store the data in the perf db
     * @param oNames MBeans of one type
     * @param mbeanType type of the MBeans
     */
    public void getData(Vector oNames, String mbeanType) throws Throwable {
        
        try {
            
            ObjectName[] onames = (ObjectName[]) oNames.toArray(new ObjectName[1]);
            // Every MBean of one type is fetched in a single getStatsArray call on the Perf MBean,
            // and each returned WSStats is matched to the config of that type.
            Object[] params = new Object[] {onames, Boolean.TRUE};
            String[] signature = new String[] {"[Ljavax.management.ObjectName;","java.lang.Boolean"};
            
            WSStats[] statsArray = (WSStats[])ac.invoke(perfOName, "getStatsArray", params, signature);
            
            for (int i=0; i<statsArray.length; i++) {
                
                if (statsArray[i] != null) {
                    
                    String statsType = statsArray[i].getStatsType();
                    if (diagnostic) {
                        
                        trace.log(TraceLevel.DIAGNOSTIC, "MBean: " + mbeanType+ " statsArray[" + i + "].statsType = " + statsType);
                    }
                    // All entries in the array share the config of their MBean type. The config is
                    // attached to each stats object before it is processed.
                    PmiModuleConfig theConfig = findConfig(mbeanType);
                    String moduleName= theConfig.getShortName();
                    statsArray[i].setConfig(theConfig);
                    processStats(statsArray[i], moduleName);
                }
            }
        } catch (Throwable th) {
            
            trace.log(TraceLevel.ERROR,  " getData(): exception", th);
            throw th;
        }
    }
    
    /**
     * Store the bean attributes in the current database tables
     * @param stat WSStats
     * @param moduleName name of the module
     */
    private void processStats(WSStats stat, String moduleName) {
        // Top-level stats start with no parent name, so their instance name is just the stats
        // name.
        processStats(stat, moduleName, "", "");
    }
    
    /**
     *  Store the bean attributes in the current database tables
     *  @param stat WSStats
     *  @param moduleName name of the module
     *  @param indent Indent string in case of a list of WSStats' to properly indent
     *  @param nm Name of the subset of the parent
     */
    private void processStats(WSStats stat, String moduleName, String indent, String nm) {
        
        if (stat == null) {
            return;
        }
        
        String instanceName = "", name = "";
        
        // Sub-stats are named after their parent path. For example, parent "pool" and child "ds1"
        // give the instance name "pool#ds1", and a grandchild "c" gives "pool#ds1#c".
        if (!nm.equalsIgnoreCase("")) {
            
            name = nm + "#" + stat.getName();
        } else {
            
            name = stat.getName();
        }
        
        instanceName = name;
        
        WSStatistic[] dataMembers = stat.getStatistics();
        PmiDataInfo dataInfo;
        
        if (dataMembers != null) {
            
            for (int i = 0; i < dataMembers.length; i++ ){
                dataInfo = dataMembers[i].getDataInfo();
                String dataName = dataInfo.getName();
                if (diagnostic) {
                    
                    trace.log(TraceLevel.DIAGNOSTIC, "dataname is " + dataName);
                }
                dataName = dataName.trim();
                int dataType = dataInfo.getType();
                
                String subModuleName = dataInfo.getSubmoduleName();
                if (subModuleName != null) {
                    subModuleName = subModuleName.trim();
                }
                if (diagnostic) {
                    
                    trace.log(TraceLevel.DIAGNOSTIC, "datamember[" + i + "] -- " + ", moduleName: " +
                    moduleName + ", subModuleName: " + subModuleName +
                            ", dataName: " + dataName + ", id: " + dataMembers[i].getId());
                }
                // These defaults stay in place for any type not handled below. In that case the
                // row still gets total 1 and count 1. Only total and count are written; mean, min
                // and max are used for tracing only.
                long count= 1, total= 1;
                double mean= -1;
                long min= -1, max= -1;
                // The data type decides which statistic class the member is cast to. A member
                // whose class does not match its type would throw ClassCastException here.
                if (dataType == 2) {
                    WSCountStatistic data= (WSCountStatistic) dataMembers[i];
                    total= data.getCount();
                    if (diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, " TYPE_LONG: count = " + total);
                    }
                } else if (dataType == 4) {
                    WSTimeStatistic data= (WSTimeStatistic) dataMembers[i];
                    count= data.getCount();
                    total= data.getTotal();
                    mean= data.getMean();
                    min= data.getMin();
                    max= data.getMax();
                    if (diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, " TYPE_STAT: count = " + count + ", total = " +
                                total + ", mean = " +
                                mean + ", min = " + min +
                                ", max = " + max);
                    }
                } else if ((dataType == 5) ||
                        (dataType == 7)) {
                    WSRangeStatistic data= (WSRangeStatistic) dataMembers[i];
                    // For range statistics, the current value is stored as the total, and count
                    // stays at its default of 1.
                    total= data.getCurrent();
                    mean= data.getMean();
                    min= data.getLowWaterMark();
                    max= data.getHighWaterMark();
                    if (diagnostic) {
                        
                        trace.log(TraceLevel.DIAGNOSTIC, " TYPE_LOAD, total = " + total + ", mean = " +
                                mean + ", min = " + min + ", max  = " + max);
                    }
                } else if (dataType == 6) {
                    WSAverageStatistic data= (WSAverageStatistic) dataMembers[i];
                    count= data.getCount();
                    total= data.getTotal();
                    mean= data.getMean();
                    min= data.getMin();
                    max= data.getMax();
                    if (diagnostic) {
                        
                        trace.log(TraceLevel.DIAGNOSTIC, " TYPE = 6, count = " + count + ", total = " + total +
                                ", mean = " + mean + ", min = " + min +
                                ", max = " + max);
                    }
                } else if (diagnostic) {
                    
                    trace.log(TraceLevel.DIAGNOSTIC, "Unsupported Data Type: " + dataType);
                }
                
                String fullMetricName= getFullMetricName(moduleName, subModuleName, dataName);
                // A metric with no current table is only traced, so only metrics that have a table
                // get rows.
                Table table= db.getCurrentTable(fullMetricName);
                if (table != null) {
                    if (diagnostic) {
                        
                        trace.log(TraceLevel.DIAGNOSTIC, "get table for dataName = " + fullMetricName);
                    }
                    
                    // Column 0 holds the instance name. Column 1 starts as a placeholder string
                    // and is overwritten with the total on the next line.
                    Row row= table.add(new Object[]{instanceName,
                                "descr here"});
                    row.setObject(1, new Long(total));
                    // A zero count is stored as 1, so column 2 never holds zero.
                    if (count == 0) {
                        count= 1;
                    }
                    row.setObject(2, new Long(count));
                } else {
                    trace.log(TraceLevel.DEBUG, "Could not get table for " + fullMetricName);
                }
            }
        } else {
            if (verbose) {
                trace.log(TraceLevel.VERBOSE, "data member is null ");
            }
        }
        // getSubset always returns true, so the whole sub-stats tree is walked depth first. The
        // recursion passes on the same module name and this level's name as the parent.
        if (getSubset()) {
            
            WSStats[] substats= (WSStats[]) stat.getSubStats();
            if ((substats == null) || (substats.length == 0)) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
                }
                return;
            }
            if (verbose) {
                trace.log(TraceLevel.VERBOSE, " Subsets for: " + stat.getName());
            }
            for (int i= 0; i < substats.length; i++ ) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, " SUBSETS " + substats[i].getName());
                }
            }
            for (int i= 0; i < substats.length; i++ ) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, "getting subsets " + substats[i].getName());
                }
                processStats(substats[i], moduleName, indent + "    ", name);
            }
        }
    }
    
    /**
     * Retrieve the stats/subsets
     */
    public boolean getSubset() {
        return true;
    }
    
    /**
     * This function finds the PmiModuleConfig object for a given MBean.
     *
     * @param on ObjectName of the MBean
     * @return PmiModuleConfig
     */
    public PmiModuleConfig findConfig(ObjectName on) {
        // This method caches results by trimmed type. A failed getConfig invoke is logged and
        // yields null instead of throwing, so callers must handle a null config.
        ObjectName theON= on;
        if (on == null)
            return null;
        String type= theON.getKeyProperty("type");
        if (type != null) {
            type= type.trim();
        }
        if ((type == null) || (type.length() == 0))
            return null;
        PmiModuleConfig config= (PmiModuleConfig) configs.get(type);
        try {
            if (config == null) {
                
                Object[] params= new Object[]{
                            theON};
                String[] signature= new String[]{
                    "javax.management.ObjectName"};
                
                config= (PmiModuleConfig) ac.invoke(perfOName, "getConfig",
                        params, signature);
            }
            if (config != null) {
                configs.put(type, config);
            } else {
                trace.log(TraceLevel.ERROR,"Error: cannot find the config for "+ type);
            }
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR,"Exception in findConfig "+ type);
        }
        return config;
    }
    
    /**
     * Find the config object, if it does not exists for the specified Bean type (mBeanType).
     * @param mBeanType MBean
     * @return PmiModuleConfig
     */
    public PmiModuleConfig findConfig(String mBeanType) {
        if (mBeanType == null) {
            return null;
        }
        // The configs cache is looked up by the trimmed type, but oNamesTable is looked up by the
        // type exactly as passed. The config is then fetched through the first MBean of that type.
        String type = mBeanType.trim();
        PmiModuleConfig config = (PmiModuleConfig)configs.get(type);
        if (config == null) {
            Vector oNameList = (Vector)oNamesTable.get(mBeanType);
            ObjectName on = (ObjectName)oNameList.firstElement();
            config = findConfig(on);
        }
        return config;
    }
    
    /**
     * Build the full metric name used to look up the database table.
     * @param moduleName String module (bean) name
     * @param subModuleName String submodule(subset) name
     * @param name String attribute
     */
    private String getFullMetricName(String moduleName, String subModuleName, String name) {
        
        if (moduleName.equals("beanModule") && diagnostic) {
            
            trace.log(TraceLevel.DIAGNOSTIC, "moduleName: " + moduleName + ", submModuleName: " + subModuleName +
                    ", name: " + name);
        }
        String result= "";
        // The name is built from its parts. For example, name "a.b" is returned unchanged. Module
        // "jdbc" with submodule "jdbc.pool" and name "size" gives "jdbc.pool.size". Module "jdbc"
        // with submodule "conn" gives "jdbc.conn.size". A null submodule gives "jdbc.size".
        if (name.indexOf(".") >= 0) {
            result= name;
            return result;
        }
        if (subModuleName != null) {
            if (subModuleName.startsWith(moduleName)) {
                result= subModuleName + "." + name;
            } else {
                result= moduleName + "." + subModuleName + "." + name;
            }
            return result;
        } else {
            result= moduleName + "." + name;
            return result;
        }
    }
    
    /**
     * Build a bean descriptor for every known PMI config and send it to the listener.
     * @param evalString evaluate String
     * @param listener QueryMBeanServerListener
     */
    public void evaluate(String evalString,
            MetricsExplorer.QueryMBeanServerListener listener) {
        
        // This local map shadows the types field. It only deduplicates bean descriptors within one
        // call.
        HashMap types = new HashMap();
        
        RulesEngine re= new RulesEngine();
        FileBasedEngineConfiguration engineConfig= new FileBasedEngineConfiguration();
        // Metric descriptors always come from this fixed collector ID, whatever server is being
        // read.
        MetricsCollectorDescriptor metrics= engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE",
                "6.1"));
        re.init(metrics);
        String mbeanType;
        String name;
        PmiModuleConfig pmc;
        BeanDescriptor bd;
        
        // Holds the configs lock for the whole walk, so getPMIConfigs cannot change the table
        // while descriptors are built.
        synchronized (configs) {
            
            for (Enumeration mbeanTypeEnum= configs.keys(); mbeanTypeEnum.hasMoreElements(); ) {
                mbeanType= (String) mbeanTypeEnum.nextElement();
                pmc= (PmiModuleConfig) configs.get(mbeanType);
                // getShortName is called before the null check, so a null config value would throw
                // here and not be skipped.
                name= pmc.getShortName();
                if ((mbeanType == null) || (name == null)) {
                    continue;
                }
                if (types.containsKey(mbeanType)) {
                    bd= (BeanDescriptor) types.get(mbeanType);
                } else {
                    bd= new BeanDescriptor();
                    bd.setBeanName(mbeanType);
                    bd.setGroupName(name);
                    bd.setSchemaName("fraction");
                    types.put(mbeanType, bd);
                }
                PmiDataInfo[] dataElements= pmc.listAllData();
                // The descriptor's attribute list is replaced with one entry per PMI data item.
                // Beans with no data items are not sent to the listener.
                generateBeanAttributeDescriptors(dataElements, bd, re);
                if ((bd != null) && (bd.getAttributeDescriptors()!= null)
                && (bd.getAttributeDescriptors().size() > 0)) {
                    
                    if (diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
                    }
                    listener.receiveMBeanData(bd);
                }
            }
        }
    }
    
    /**
     * Generate BeanAttributeDescriptors for every MBean
     * @param dataElements PmiDataInfo[]
     * @param bd BeanDescriptor
     * @param re RulesEngine
     */
    private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements,
            BeanDescriptor bd,
            RulesEngine re) {
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
        }
        List list= new ArrayList();
        for (int i= 0; i < dataElements.length; i++ ) {
            PmiDataInfo pdi= dataElements[i];
            BeanAttributeDescriptor bad= new BeanAttributeDescriptor(bd);
            re.configureAttributeDescriptor(pdi, bad);
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "Bad: "+ bad.toString());
            }
            list.add(bad);
        }
        // Replaces any earlier list on the descriptor; it does not append to it.
        bd.setAttributeDescriptors(list);
    }
    
    /**
     * Maps PMI data onto the configured metric descriptors
     */
    public class RulesEngine {
        
        private MetricsCollectorDescriptor metricsColDescr= null;
        private Hashtable metricsStateByType= new Hashtable();
        
        /**
         * Configure the Attribute' descriptor.
         * @param pdi PmiDataInfo
         * @param beanAttributeDescriptor BeanAttributeDescriptor
         */
        public void configureAttributeDescriptor(PmiDataInfo pdi,
                BeanAttributeDescriptor beanAttributeDescriptor) {
            if (diagnostic) {
                
                trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"configureAttributeDescriptor"});
            }
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "setting beanAttributeDescriptor: "+ pdi.getName());
            }
            String name= pdi.getName();
            String groupName= beanAttributeDescriptor.getParent().getGroupName();
            // The group prefix and the one character after it are removed. For example, group
            // "jdbc" and name "jdbc.poolSize" give "poolSize".
            if (name.startsWith(groupName)) {
                name= name.substring(groupName.length() + 1);
            }
            beanAttributeDescriptor.setAttributeName(name);
            beanAttributeDescriptor.setDescription(pdi.getDescription());
            // Properties are set before setConfigured. setConfigured may change the parent's group
            // name, and that change affects prefix stripping for the attributes that follow.
            setProperties(pdi, beanAttributeDescriptor);
            setConfigured(beanAttributeDescriptor);
        }
        
        /**
         * Make sure the state for each BeanType is set properly
         * @param metricsCol MetricsCollectorDescriptor
         */
        public void init(MetricsCollectorDescriptor metricsCol) {
            this.metricsColDescr= metricsCol;
            String name;
            String group;
            String beanType= "";
            
            MetricDescriptor metric;
            Hashtable metricsInfoByName= null;
            java.util.List metricDescriptors= metricsColDescr.getMetricDescriptors();
            if (metricDescriptors != null) {
                for (Iterator iter= metricDescriptors.iterator(); (iter != null) &&
                        iter.hasNext(); ) {
                    metric= (MetricDescriptor) iter.next();
                    // Descriptors are indexed first by trimmed MBeanType and then by the part
                    // after the first dot. For example, "jdbc.poolSize" is filed under "poolSize"
                    // with group "jdbc". A later descriptor with the same type and name replaces
                    // the earlier one. A metric with no MBeanType property throws
                    // NullPointerException on trim.
                    name= parseMetricName(metric.getMetricName());
                    group= parseGroupName(metric.getMetricName());
                    if (diagnostic) {
                        
                        trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"group", group,
                                    "name", name});
                    }
                    beanType= metric.getProperties().getString("MBeanType");
                    beanType= beanType.trim();
                    if (metricsStateByType.containsKey(beanType)) {
                        metricsInfoByName= (Hashtable) metricsStateByType.get(beanType);
                    } else {
                        metricsInfoByName= new Hashtable();
                    }
                    metricsInfoByName.put(name, metric);
                    metricsStateByType.put(beanType, metricsInfoByName);
                }
            } else {
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }
        }
        
        /**
         * Check the configure value
         * @param bad BeanAttributeDescriptor
         */
        private void setConfigured(BeanAttributeDescriptor bad) {
            // A match needs both the bean type and the stripped attribute name. The matched
            // metric's group becomes the parent's group name for every attribute of that bean.
            boolean attributeFound= true;
            String badBeanType, badMetricName;
            BeanDescriptor parent= bad.getParent();
            badBeanType= parent.getBeanName();
            badBeanType= badBeanType.trim();
            badMetricName= bad.getAttributeName();
            badMetricName= badMetricName.trim();
            MetricDescriptor metric;
            
            Hashtable lookUpTable= null;
            String group;
            if (metricsStateByType.containsKey(badBeanType)) {
                lookUpTable= (Hashtable) metricsStateByType.get(badBeanType);
                if (lookUpTable.containsKey(badMetricName)) {
                    metric= (MetricDescriptor) lookUpTable.get(badMetricName);
                    group= parseGroupName(metric.getMetricName());
                    bad.setConfigured(true);
                    parent.setGroupName(group);
                    if (diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});
                    }
                    bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                    bad.setUnitType(metric.getUnitType());
                } else {
                    
                    attributeFound= false;
                }
            } else {
                attributeFound= false;
            }
            if (!attributeFound) {
                
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
                }
                bad.setConfigured(false);
                
                // An unmatched attribute falls back to the bean name as group, but only when no
                // group is set yet. Unmatched attributes are passed through with no unit.
                if (parent.getGroupName() == null) {
                    parent.setGroupName(parent.getBeanName());
                    
                }
                bad.setMetricClassType(MetricClassType.PASS_THRU);
                bad.setUnitType("");
            }
        }
        
        /**
         * Set property, ie. each attribute has properties associated with it.
         * @param pdi PmiDataInfo
         * @param bad BeanAttributeDescriptor
         */
        private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
            HashMap props= new HashMap();
            // These two properties tie the attribute back to its PMI statistic ID and MBean type.
            props.put("StatisticId", String.valueOf(pdi.getId()));
            props.put("MBeanType", bad.getParent().getBeanName());
            bad.setProperties(props);
        }
        
        /**
         * Parse out the metric name
         * @param metricName Metric Name
         * @return Metric name
         */
        public String parseMetricName(String metricName) {
            // With no dot, indexOf gives -1 and start is 0, so the whole name is returned. For
            // example, "a.b.c" gives "b.c" and "abc" gives "abc".
            int start= metricName.indexOf('.') + 1;
            return metricName.substring(start, metricName.length());
        }
        
        /**
         * Parse out the group name for this metric
         * @param metricName Metric Name
         * @return Group name
         */
        public String parseGroupName(String metricName) {
            
            // With no dot, end is -1 and substring throws StringIndexOutOfBoundsException. For
            // example, "a.b.c" gives "a".
            int end= metricName.indexOf('.');
            return metricName.substring(0, end);
        }
    }
}
