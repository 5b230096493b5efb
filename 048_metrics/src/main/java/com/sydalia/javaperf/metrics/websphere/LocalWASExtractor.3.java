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
 *  This class does the work of getting data
 *  for the local WebSphere server.
 */

public class LocalWASExtractor {
   private AdminService as            = null;
   private Database     db            = null;
   private ObjectName   perfOName     = null;
   private Hashtable   oNamesTable   = new Hashtable(); //run time mbeans retrieved per execute (mBeanType, vector of objectnames)
   private boolean      firstExecute  = true;
   private Hashtable    configs       = new Hashtable();
   private Hashtable     types         = new Hashtable(); //dynamic plugin setups
   private String tempType = "";
   private String       serverName    = "server1";

   private static final Trace trace   = Trace.getInstance(LocalWASExtractor.class);
   private boolean verbose            = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
   private boolean diagnostic         = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

   /**
    * Set the AdminService for this LocalWASExtractor
    *
    * This method is called prior to calling execute()
    * @param adminService is a instance of a class that
    * implements the AdminService
   */
   public void setAdminService(AdminService adminService) {
      as = adminService; 
   }

   /**
    * Set the Database for this Extractor
    * 
    *
    * This method should be called prior to calling execute()
    * @param dbase a database object that connects to the Dynamic
    * Plugin Text or Database Database
    */
   public void setDatabase(Database dbase) {
      db = dbase;
   }

   /**
    * Set the server name of the Websphere server
    *
    * @param name the server name for the Websphere server
    * The default is server1
    */
   public void setServerName(String name) {
      serverName = name;
   }

   /**
    * Set the Mbean types we are collecting data for
    *
    * @param type The Mbean Types we are collecting data for.
    * These are used as keys in hash tables for structuring
    * data to come in from the AdminService
    */
   public void setTypes(Hashtable type) {
       types = type;
   
   }

   /**
    * Constructor for LocalWASExtractor
    */
   public LocalWASExtractor() {
     if (verbose) trace.log(TraceLevel.VERBOSE, "In constructor");
   }

   /**
    * This method forces the LocalWASExtractor to go out
    * and get data from the AdminService
    *
    */
    public void execute() throws Throwable {
       if (verbose) trace.log(TraceLevel.VERBOSE, "In execute");
         try {
            if (as != null) {
               Set objectNameSet = getAllObjectNames(); 

               // The table is rebuilt on every execute so MBeans that came or went since the last
               // run are picked up; without the clear, object names would pile up across runs.
               oNamesTable.clear();
               getObjectNames(objectNameSet);

               // PMI configs are only fetched on the first successful run and reused afterwards;
               // findConfig fetches any type missing later on demand.
               if (firstExecute) {
                  getPMIConfigs(objectNameSet); 
                  getRequestedData(); 
                  firstExecute = false;

               } else {
                  //the objectnames may be updated
                  getRequestedData();
               }
            }
         } catch (Exception ex) {
           // Any failure resets the flag so the next execute fetches the configs again, in case
           // the failure left them partial.
           firstExecute = true;
           throw ex;
         }
    }

   /** 
    * Gets all the object names from the 
    * Websphere AdminService.
    * @return A set of ObjectNames
    */
   
   public Set getAllObjectNames() throws Throwable {
      Set objectNameSet = null;
      try {
            // Limits the query to MBeans of this one process; serverName must be set before
            // execute() or the default "server1" is used.
            ObjectName on = new ObjectName("WebSphere:process=" + serverName + ",*");
            objectNameSet = as.queryNames(on, null);
            return objectNameSet;
      } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "exception in getAllObjectNames"); 
            // log and throw the exception.
            throw th;
      }
   }


   /**
    * Gets all the object names that we are currently
    * collecting data for.  It gets the PerfMbean 
    * and populates the oNamesTable originally defined
    * in the header for this class.
    * @param objectNameSet A set of the ObjectNames 
    * in this Websphere Server.
    */

   public void getObjectNames(Set objectNameSet) throws Throwable {
      try {
            // Check if any object names were retrieved.
            if (objectNameSet != null) {

               // loop to set PerfMBean and collect the object names per type
               ObjectName  on     = null;

               Iterator i = objectNameSet.iterator();

               while (i.hasNext()) {
                  on = (ObjectName) i.next();
                  String type = on.getKeyProperty("type");
                  if (type != null) type = type.trim();
                       
                  // The Perf MBean is needed by every later invoke call. perfOName is never reset,
                  // so once found it stays set even if a later query no longer returns it.
                  if (type != null && type.equals("Perf")) {
                           perfOName = on;
                  }

                  // Only MBean types listed in the configured types table are collected; all
                  // others are ignored here.
                  if (type != null && types.containsKey(type)) {

                      Vector oNameList = null;
                     if (oNamesTable.containsKey(type)) {
                         oNameList = ((Vector)oNamesTable.get(type));
                      } else {
                         oNameList= new Vector();
                      }

                      oNameList.addElement(on);

                     // Putting the vector back is only needed for a newly created list; an
                     // existing one was already changed in place.
                     oNamesTable.put(type, oNameList);
                  }
               

            }

           } else {
                trace.log(TraceLevel.ERROR,"No object names found");
           }

           if (perfOName == null) {
              trace.log(TraceLevel.ERROR,("Cannot get PerfMBean. Make sure PMI is enabled for " + serverName));
           } 
       } catch (Exception ex) {
          trace.log(TraceLevel.ERROR," getObjectNames(): exception", ex);
          // log and throw the exception.
          throw ex;
       }
    }


    /**
     * Calls PerfMbean with the getConfig method for each MBean
     * type.  These config are then stored for use in extracting
     * the actual data.
     * @param objectNameSet A Set of Object Names
     */
    public void getPMIConfigs(Set objectNameSet) throws Throwable {
       // Locks configs so evaluate() never walks the table while it is being filled.
       synchronized(configs) {
          try {
             Iterator mBeanTypesIter = objectNameSet.iterator();
             PmiModuleConfig config  = null;

             while (mBeanTypesIter.hasNext()) {
                ObjectName on = (ObjectName) mBeanTypesIter.next();
                String  mBeanType = on.getKeyProperty("type");

                if (mBeanType == null) {
                   continue;
                }
                mBeanType = mBeanType.trim();

                Object params[] = { on };
                String signature[] = { "javax.management.ObjectName" };
                // One getConfig call per MBean, not per type, so a type seen many times is fetched
                // many times and the last non-null config wins.
                config = (PmiModuleConfig)as.invoke(perfOName, "getConfig", params, signature); 
                if (config != null) { 
                    configs.put(mBeanType, config);
                    if (diagnostic)  trace.log(TraceLevel.DIAGNOSTIC, "config.MbeanType: " +mBeanType );
                    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "config.shortName " +config.getShortName());
                    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "config.toString " +config.toString());
                }
             }
          } catch (Throwable th) {
             trace.log(TraceLevel.ERROR," getPMIConfigs(): exception", th);
             throw th;
          }
          // configs is set when the object is built and never reassigned, so this branch never
          // logs the error.
          if (configs == null) { 
             trace.log(TraceLevel.ERROR,("config is null") );
          } else {
             if (verbose) trace.log(TraceLevel.VERBOSE,("get configs") ); 
          }
       }
   }

   /*
    * This method gets the data for each collected MBean type.
    */

   public void getRequestedData() throws Throwable {
        for (Enumeration keys = oNamesTable.keys(); keys.hasMoreElements(); ) {
           String key = (String)keys.nextElement();
           // tempType only records the type last processed by this loop.
           tempType = key;
           Vector oNameList = (Vector)oNamesTable.get(key);
           getData(oNameList, key);
         }
   }

   public void getData(Vector oNames, String mbeanType) throws Throwable {
      try {
          int i;
          WSStats[] statsArray = null;
          String statsType;
          // loop to process each Stats retrieved.
          ObjectName[] onames = (ObjectName[])oNames.toArray(new ObjectName[1]); 
          // Boolean.TRUE asks PMI to include sub-statistics, which processStats walks recursively.
          Object params[] = { onames, Boolean.TRUE };
          String signature[] = { "[Ljavax.management.ObjectName;",
          "java.lang.Boolean" };
          statsArray = (WSStats[]) as.invoke(perfOName, "getStatsArray", params, signature);

          for (i=0 ; i <statsArray.length; i++) {
             if (statsArray[i] != null) {
                statsType = statsArray[i].getStatsType();
                
                if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,("MBean: "+ mbeanType + " statsArray["+i+"].statsType = "+statsType));
                // The config is attached to each Stats so its data members can report their
                // PmiDataInfo; processStats relies on getDataInfo() being set.
                PmiModuleConfig theConfig = findConfig(mbeanType); 
                // theConfig can be null when findConfig fails; getShortName then throws and the
                // rest of the array is skipped.
                String moduleName = theConfig.getShortName();
                statsArray[i].setConfig(theConfig);

                processStats(statsArray[i], moduleName);
            }
        }
     } catch (Throwable th) {
       trace.log(TraceLevel.ERROR," getData(): exception", th);
       // log and throw the exception.
       throw th;
      }
   }

   /*processStats: is a recursive call that processes a stats
     and all of its sub stats
    */

   private void processStats( WSStats stat, String moduleName)  {
      processStats(stat,moduleName,"", "");
   }

   private void processStats( WSStats stat, String moduleName, String indent, String nm )  {
         if (stat == null) {
             return;
         }
         // This variable will store the name of the statistic,
         // prefixed by the names of its parent stats.
         String name = "";
         // Nested stats get names joined with '#', e.g. parent "ejb" and child "MyBean" give
         // "ejb#MyBean". This becomes the row's instance name.
         if (!nm.equalsIgnoreCase("")) {
           name = nm + "#" + stat.getName();
         } else {
           name = stat.getName();
         }   

        String instanceName = name;
        
                // This is an array of the data members, or the individual data items
                // that are applicable to this component.
                WSStatistic[] dataMembers = stat.getStatistics();
                if (dataMembers != null) {
                    for (int i =0 ; i < dataMembers.length; i++) {
                        PmiDataInfo dataInfo = dataMembers[i].getDataInfo();

                        String dataName =
                          dataInfo.getName();
                        if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"dataname is "+dataName);
                        dataName = dataName.trim();
                        int dataType =
                          dataInfo.getType();
                        String subModuleName = dataInfo.getSubmoduleName();
                        if (subModuleName != null) {
                          subModuleName = subModuleName.trim();
                        }

                        if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"datamember["+i+"] -- "
                                   +", moduleName: "+moduleName
                                   +", subModuleName: "+subModuleName
                                   +", dataName: "+dataName
                                   +", id: "+dataMembers[i].getId());
                         // Defaults are count 1 and total 1, so a data type not handled below
                         // still writes a row with total 1 and count 1.
                         long count = 1L;
                         long total = 1L;
                         double mean = -1.0;
                         long min = -1L;
                         long max = -1L;
                         // 2 is read as a count statistic, 4 as a time statistic, 5 and 7 as range
                         // statistics and 6 as an average statistic; a wrong cast throws
                         // ClassCastException and ends the whole getData call.
                         if (dataType == 2) {

                             WSCountStatistic data = (WSCountStatistic)dataMembers[i];
                             total = data.getCount(); 
                             if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC," TYPE_LONG: count = "+total);
   
                          } else if (dataType == 4) {

                             WSTimeStatistic data = (WSTimeStatistic) dataMembers[i];
                             count = data.getCount();
                             total = data.getTotal();
                             mean = data.getMean();
                             min = data.getMin();
                             max = data.getMax();
                             if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, " TYPE_STAT: count = "+count+", total = "+total
                              +", mean = "+mean+", min = "+min+", max = "+max);

                          } else if (dataType == 5 || dataType == 7) {

                             WSRangeStatistic data = (WSRangeStatistic)dataMembers[i];
                             // A range statistic has no count, so count stays 1 and the stored
                             // total is the current level.
                             total = data.getCurrent();
                             mean = data.getMean();
                             min = data.getLowWaterMark();
                             max = data.getHighWaterMark();
                          
                             if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, " TYPE_LOAD, total = "+total  
                              +", mean = "+mean+", min = "+min+", max  = "+max);

                          } else if (dataType == 6) {

                             WSAverageStatistic data = (WSAverageStatistic)dataMembers[i];
                             count = data.getCount();
                             total = data.getTotal(); 
                             mean = data.getMean();
                             min = data.getMin();
                             max = data.getMax();
                             if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, " TYPE = 6, count = "+count+", total = "+total
                              +", mean = "+mean+", min = "+min+", max = "+max);

                          } else {
                               if (diagnostic)  trace.log(TraceLevel.DIAGNOSTIC,"Unsupported Data Type: "+dataType);
                          }


                          // A table only exists for metrics configured in the database; others are
                          // logged and skipped.
                          String fullMetricName = getFullMetricName(moduleName, subModuleName, dataName);   
   
                        //append data to proper Metric
                        Table table = db.getCurrentTable(fullMetricName);

                        if (table != null) {
                              if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"get table for dataName = "+fullMetricName);
                              // Column 0 is the instance name; columns 1 and 2 hold total and
                              // count, so a consumer can compute an average as total divided by
                              // count.
                              Row row = table.add(new Object[] { instanceName, "descr here"});
                              row.setObject(1, new Long(total));
                              //Avoid divide by 0 if count = 0, set count = 1
                              if (count == 0L) count = 1L;
                              row.setObject(2, new Long(count));
                           } else {
                              trace.log(TraceLevel.ERROR, new StringBuffer().append("Could not get table for ").append(fullMetricName).toString());
                           }

                   }
                } else {
                  if (verbose) trace.log(TraceLevel.VERBOSE,"data member is null ");
                }

                // getSubset always returns true, so sub-statistics are always walked.
                if (getSubset()) {
                  WSStats[] substats = (WSStats[])stat.getSubStats();

                  if (substats == null || substats.length == 0) {
                          if (verbose) trace.log(TraceLevel.VERBOSE,"SUBSET is null returning");
                          return;
                  }
                      if (verbose) trace.log(TraceLevel.VERBOSE," Subsets for: "+stat.getName());

                          for (int i = 0; i < substats.length; i++) {
                              if (verbose) trace.log(TraceLevel.VERBOSE," SUBSETS "
                                            +substats[i].getName());
                          }

                          for (int i = 0; i < substats.length; i++) {
                              if (verbose) trace.log(TraceLevel.VERBOSE,"getting subsets "
                                            +substats[i].getName());
                                // Recursion passes the joined name down so each level extends the
                                // path; indent only grows and is not used for output.
                                processStats(substats[i], moduleName, indent+"    ", name);
                          }
                    }
    }


    public boolean getSubset() {
         return true;
    }

   public PmiModuleConfig findConfig(ObjectName on) {


      // Returns null for a missing ObjectName or a blank type key; callers must handle a null
      // config.
      if (on == null) {
         return null;
      }

      String type = on.getKeyProperty("type");

      if (type != null) {
         type = type.trim();
      }  

      if (type == null || type.length() == 0) {
         return null;
      }     

      PmiModuleConfig config = (PmiModuleConfig)configs.get(type);
      try {
           if (config == null) {

              Object params[] = { on};
              String signature[] = { "javax.management.ObjectName", };
              // Fetches on demand and caches the result. Errors are only logged, so callers get
              // null instead of an exception.
              config = (PmiModuleConfig) as.invoke(perfOName, "getConfig", params, signature);
           }
           if (config != null) {
               configs.put(type, config);
            } else {
               trace.log(TraceLevel.ERROR,"Error: cannot find the config for " + type); 
           }
      } catch ( Throwable th) {
         trace.log(TraceLevel.ERROR,"Exception in findConfig " + type);
      }  
      return config;
   }

   public PmiModuleConfig findConfig (String mBeanType) {
      if (mBeanType == null ) return null;
      String type = mBeanType.trim();
      PmiModuleConfig config = (PmiModuleConfig)configs.get(type);
      if (config == null) {
          // Looks up with the untrimmed key, because the oNamesTable keys are the types as they
          // were stored there. Throws if the type has no object names.
          Vector oNameList = ((Vector)oNamesTable.get(mBeanType));
          ObjectName on = (ObjectName)oNameList.firstElement();
          config = findConfig(on);
      }
      return config;
   }

private String getFullMetricName( String moduleName, String subModuleName, String name )
{
  if(moduleName.equals("beanModule")) {
    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,  "moduleName: "+moduleName+", submModuleName: "+subModuleName+", name: "+name );
  }

  String result = "";

  // If the name already contains the fully qualified path, then return it
  if ( name.indexOf(".") >= 0 )
  {
    result = name;
    return result;
  }

  if ( subModuleName != null )
  {
    // Avoids repeating the module when the submodule name already starts with it, e.g. module
    // "beanModule", submodule "beanModule.methods", name "x" give "beanModule.methods.x", not
    // "beanModule.beanModule.methods.x".
    if ( subModuleName.startsWith( moduleName ) ) {
      result = subModuleName + "." + name;
    }
    else {
      result = moduleName + "." + subModuleName + "." + name;
    }
    return result;
  }

  // Example: module "jvmRuntimeModule" and name "freeMemory" give "jvmRuntimeModule.freeMemory".
  result = moduleName + "." + name;

  return result;
}
    
   public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {

      // This local map shadows the types field; it only groups descriptors for this call.
      HashMap types = new HashMap();
          RulesEngine re = new RulesEngine();
         FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
         // Rules come from the file-based configuration for collector "WEBSPHERE" version "6.0".
         MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE","6.0"));
         re.init(metrics);
         // Only types whose configs were loaded by an earlier execute are reported; before that
         // the table is empty and nothing is sent.
         synchronized(configs) {

            for(Enumeration mbeanTypeEnum = configs.keys();mbeanTypeEnum.hasMoreElements();) {
              String mbeanType = (String)mbeanTypeEnum.nextElement();
              PmiModuleConfig pmc = (PmiModuleConfig)configs.get(mbeanType);

              // pmc is read before the null checks, so a null config would throw here.
              String name = pmc.getShortName();
              if (mbeanType == null || name == null) continue;
              BeanDescriptor bd = null;
              if (types.containsKey(mbeanType)) {
                 bd = (BeanDescriptor)types.get(mbeanType);
              } else {
                 bd = new BeanDescriptor();
                 bd.setBeanName(mbeanType);
                 bd.setGroupName(name);
                 // must take dynamically.  Different Schemas.
                 bd.setSchemaName("fraction");
                 types.put(mbeanType, bd);
              }
              PmiDataInfo[] dataElements = pmc.listAllData();
              generateBeanAttributeDescriptors(dataElements,bd,re);

              if (bd != null && bd.getAttributeDescriptors() != null
                  && bd.getAttributeDescriptors().size() > 0) {
                 if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
                 // Only descriptors with at least one attribute go to the listener.
                 listener.receiveMBeanData(bd);
              }

            }
          }
  }
        private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re) {

                if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[] { "generateBeanAttributeDescriptors" });

                List list = new ArrayList();

                for(int i = 0;i < dataElements.length;i++) {
                        PmiDataInfo pdi = dataElements[i];
                        // Every PMI data element gets a descriptor, configured or not;
                        // setConfigured marks which ones match a metric rule.
                        BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
                        re.configureAttributeDescriptor(pdi, bad);
                        if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, ("Bad: " + bad.toString()));
                        list.add(bad);
                }

                bd.setAttributeDescriptors(list);
        }
  /**
   * Maps metric descriptors from the collector configuration onto PMI data elements by MBean type
   * and attribute name.
   */
  public class RulesEngine {

  private MetricsCollectorDescriptor metricsColDescr = null;
  /**
   * Keys are trimmed MBean types and the inner keys are metric names with their group prefix
   * removed; a later duplicate name replaces the earlier one.
   */
  private Hashtable metricsStateByType   = new Hashtable(); // (MBean type -> (metric name -> MetricDescriptor))

  public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor) {
    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[] { "configureAttributeDescriptor" });
    if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC, "setting beanAttributeDescriptor: " + pdi.getName());
    String name = pdi.getName();
    String groupName = beanAttributeDescriptor.getParent().getGroupName();
    // Strips a leading group prefix plus one separator character, e.g. group "beanModule" and name
    // "beanModule.createCount" give "createCount". If the name equals the group exactly, substring
    // runs one past the end and throws.
    if (name.startsWith(groupName)) {
      name = name.substring(groupName.length() + 1);
    }
    beanAttributeDescriptor.setAttributeName(name);
    beanAttributeDescriptor.setDescription(pdi.getDescription());
    setProperties(pdi, beanAttributeDescriptor);
    setConfigured(beanAttributeDescriptor);
  }

  public void init(MetricsCollectorDescriptor metricsCol) {
    metricsColDescr = metricsCol;
    String beanType = "";
    MetricDescriptor metric;
    Hashtable metricsInfoByName = null;


    List metricDescriptors = metricsColDescr.getMetricDescriptors();
    if (metricDescriptors != null) {
      Iterator  iter = metricDescriptors.iterator();
      while (iter !=null && iter.hasNext()) {
        metric = (MetricDescriptor)iter.next();
        metric.getMetricName().trim();
        String name = parseMetricName(metric.getMetricName());
        String group = parseGroupName(metric.getMetricName());
        if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"metric",new Object[]{"group",group,"name",name});
        // Every metric descriptor must have an MBeanType property, otherwise trim() throws.
        beanType = metric.getProperties().getString("MBeanType").trim();
        if (metricsStateByType.containsKey(beanType)) {
           metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
        } else {
           metricsInfoByName = new Hashtable();
        }

        metricsInfoByName.put(name, metric);
        metricsStateByType.put(beanType, metricsInfoByName);

      }
    } else {
        trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
    }
 }

  private void setConfigured(BeanAttributeDescriptor bad) {
    boolean attributeFound = true;
    BeanDescriptor parent = bad.getParent();
    String badBeanType = parent.getBeanName().trim();
    MetricDescriptor metric;
    String group, badMetricName;
    badMetricName = bad.getAttributeName().trim();
    if (metricsStateByType.containsKey(badBeanType)) {
      Hashtable lookUpTable = (Hashtable)metricsStateByType.get(badBeanType);
        if (lookUpTable.containsKey(badMetricName)) {
            metric = (MetricDescriptor)lookUpTable.get(badMetricName);
            metric.getMetricName();
            parseMetricName(metric.getMetricName());
            group = parseGroupName(metric.getMetricName());
            bad.setConfigured(true);
            // A match replaces the bean's group name with the group part of the metric name, which
            // changes the prefix used for the attributes that follow.
            parent.setGroupName(group);
            if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"metric.classname",new Object[] {metric.getClassName()});
            bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
            bad.setUnitType(metric.getUnitType());
        } else {
          attributeFound = false;
        }
    }  else {
      attributeFound = false;
    }

    // Unmatched attributes pass through with no unit, and the bean name stands in as the group if
    // none is set.
    if (!attributeFound) {
       if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"Attribute not found");
       bad.setConfigured(false);
       if (parent.getGroupName() == null) {
          parent.setGroupName(parent.getBeanName());
       }
       bad.setMetricClassType(MetricClassType.PASS_THRU);
       bad.setUnitType("");
    }
  }

  private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
    HashMap props = new HashMap();
    // StatisticId is the PMI data id, stored as text, so collected values can be matched back to
    // this attribute.
    props.put("StatisticId", String.valueOf(pdi.getId()));
    props.put("MBeanType", bad.getParent().getBeanName());
    bad.setProperties(props);
  }

  public String parseMetricName(String metricName) {
    // 46 is the char code of '.', so the metric name is everything after the first dot; with no
    // dot, indexOf gives -1, start becomes 0 and the whole string is returned. Example:
    // "beanModule.createCount" gives "createCount".
    int start = metricName.indexOf(46) + 1;
    String result = metricName.substring(start, metricName.length());
    return result;
  }

  public String parseGroupName(String metricName) {
    // The group is everything before the first dot, e.g. "beanModule.createCount" gives
    // "beanModule". A name with no dot makes end -1 and substring throws
    // StringIndexOutOfBoundsException, so every configured metric name must contain a dot.
    int end = metricName.indexOf(46);
    String result = metricName.substring(0, end);
    return result;
  }

}
}
