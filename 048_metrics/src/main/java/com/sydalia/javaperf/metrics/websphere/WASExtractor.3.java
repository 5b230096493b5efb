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
 * Collects PMI statistics from a WebSphere server through an AdminClient.
 *
 * The collector queries the WAS AdminClient to retrieve a collection
 * of ObjectNames which are kept in a hashtable, based on the mbeantypes
 * which are of interest.
 *
 * For each mbean type the PMI module config is retrieved through the
 * Perf MBean and cached by type. The statistics of all ObjectNames of a
 * type are then fetched and every statistic is added as a row, based on
 * the instance name, to the table of its metric in the database.
 */
public class WASExtractor
{
  private AdminClient     ac = null;
  private Database        db = null;
  private ObjectName   perfOName = null;
  private Hashtable     oNamesTable = new Hashtable();
  private boolean       firstExecute = true;
  private Hashtable     configs = new Hashtable();
  private Hashtable     types   = new Hashtable();

  private String        tempType = "";
  private String       serverName = "server1";


  private static final Trace trace  = Trace.getInstance(WASExtractor.class);
  private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
  private boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

  public void setAdminClient(AdminClient theAdminClient)
  {
    ac = theAdminClient;
  }

  public void setDatabase(Database theDatabase)
  {
    db = theDatabase;
  }
  public void setServerName(String name)
  {
    serverName = name;

  }
  public void setTypes(Hashtable type)
  {

    types = type;

  }

  public WASExtractor()
  {
    if (verbose)
      trace.log(TraceLevel.VERBOSE,"In constructor");
  }

  public void execute() throws Throwable
  {

    if (verbose)
      trace.log(TraceLevel.VERBOSE,"In execute");
    try
    {
      if (ac != null)
      {
        Set objectNameSet  = getAllObjectNames();

        // The grouping is rebuilt on every run from a fresh query, so instances that have gone are
        // dropped.
        oNamesTable.clear();
        getObjectNames(objectNameSet);

        // Configs are read only on the first run, or after a failure; later runs use the cache.
        if (firstExecute)
        {
          getPMIConfigs(objectNameSet);
          getRequestedData();
          firstExecute = false;

        }
        else
          getRequestedData();
      }
    }
    catch (Exception ex)
    {
      // After a failure the next run rebuilds the config cache, since the object names or the Perf
      // MBean may have changed.
      firstExecute = true;
      throw ex;
    }
  }

  public Set getAllObjectNames() throws Throwable
  {
    Set objectNameSet = null;
    try
    {
      // Matches every mbean of the named process, whatever other key properties it has.
      ObjectName on = new ObjectName("WebSphere:process="+serverName+",*");
      objectNameSet = ac.queryNames(on,null);
      return objectNameSet;
    }
    catch (Throwable th)
    {
      trace.log(TraceLevel.ERROR,"exception in getAllObjectNames");
      throw th;
    }
  }
  /**
   * Groups the object names of the requested mbean types by type
   * and locates the Perf MBean of the server.
   */
  public void getObjectNames(Set objectNameSet) throws Throwable
  {
    try
    {
      if (objectNameSet != null)
      {
        ObjectName on = null;
        Iterator i = objectNameSet.iterator();
        while (i.hasNext())
        {
          on = (ObjectName)i.next();

          String type = on.getKeyProperty("type");
          if (type != null)
            type = type.trim();
          // perfOName is never cleared here, so a Perf MBean found in an earlier run stays in use
          // if a later query does not return one.
          if (type != null && type.equals("Perf"))
          {
            perfOName = on;

          }
          // Add the type to the table
          if (type != null  && types.containsKey(type))
          {
            Vector oNameList = null;
            if (oNamesTable.containsKey(type))
            {
              oNameList = (Vector)oNamesTable.get(type);
            }
            else
            {
              oNameList = new Vector();
            }
            oNameList.addElement(on);
            oNamesTable.put(type, oNameList);
          }
        }
      }
      else
      {
        trace.log(TraceLevel.ERROR,"No object names found");
      }
      if (perfOName == null)
      {
        // TODO: think about how to handle this.
        trace.log(TraceLevel.ERROR ,"Cannot get PerfMBean. Make sure PMI is enabled for "+serverName);
      }
    }
    catch (Exception  ex)
    {

      trace.log(TraceLevel.ERROR," getObjectNames(): exception",ex);
      throw ex;
    }
  }

  /**
   *   Fetches the PMI module config of every object name and caches it by mbean type.
   */
  public void getPMIConfigs(Set objectNameSet) throws Throwable
  {
    // Locks configs, the same lock evaluate uses while it walks the cache.
    synchronized (configs)
    {
      try
      {
        Iterator  mBeanTypesIter = objectNameSet.iterator();
        PmiModuleConfig   config = null;
        while (mBeanTypesIter.hasNext())
        {

          ObjectName on = (ObjectName)mBeanTypesIter.next();
          String mBeanType = on.getKeyProperty("type");
          // Every queried mbean is asked for its config, not only the requested types. A later
          // object name of the same type overwrites the cached entry.
          if (mBeanType == null) continue;
          mBeanType = mBeanType.trim();
          Object params[] = {on};
          String signature[] = {"javax.management.ObjectName"};
          // Uses perfOName as found by getObjectNames, so that method must run first.
          config = (PmiModuleConfig)ac.invoke(perfOName, "getConfig", params, signature);
          if (config != null)
          {
            configs.put(mBeanType,config);
            if (diagnostic)
            {
              trace.log(TraceLevel.DIAGNOSTIC,"config.MbeanType: "+mBeanType);

              trace.log(TraceLevel.DIAGNOSTIC,"config.shortName "+config.getShortName());
              trace.log(TraceLevel.DIAGNOSTIC,"config.toString "+config.toString());
            }
          }
        }
      }
      catch (Throwable th)
      {
        trace.log(TraceLevel.ERROR," getPMIConfigs(): exception",th);
        throw th;
      }

      if (configs == null)
      {
				trace.log(TraceLevel.ERROR,"config is null");
      }
      else
      {
        if (verbose)
          trace.log(TraceLevel.VERBOSE,"get configs");
      }
    }
  }


  /**
   * tempType holds the type currently being processed.
   */
  public void getRequestedData() throws Throwable
  {
    //
    //  Iterate over the requested mbean types
    //
    Enumeration keys = oNamesTable.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      tempType = key;
      Vector oNameList = (Vector)oNamesTable.get(key);
      getData(oNameList, key);
    }
  }


  public void getData(Vector oNames,String mbeanType) throws Throwable
  {

    try
    {
      // A one-element array is passed only as a type token; toArray returns a correctly sized
      // array when the vector holds more.
      ObjectName onames[] = (ObjectName[])oNames.toArray(new ObjectName[1]);
      Object params[] = {onames, Boolean.TRUE};
      String signature[] = {"[Ljavax.management.ObjectName;", "java.lang.Boolean"};
      // Only one remote call is made per mbean type, and it returns one WSStats entry per object
      // name; null entries are skipped.
      WSStats statsArray[] = (WSStats[])ac.invoke(perfOName, "getStatsArray", params, signature);
      for (int i=0; i<statsArray.length; i++)
      {

        if (statsArray[i] != null)
        {
          String statsType = statsArray[i].getStatsType();

          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC,"MBean: "+mbeanType+" statsArray["+i+"].statsType = "+statsType);

          // The config is looked up by mbean type, so every instance of a type shares one config
          // and module short name.
          PmiModuleConfig theConfig = findConfig(mbeanType);

          String   moduleName = theConfig.getShortName();

          // The config is attached before processStats reads the data info and names from the
          // statistics.
          statsArray[i].setConfig(theConfig);

          processStats(statsArray[i], moduleName);
        }
      }
    }
    catch (Throwable th)
    {
      trace.log(TraceLevel.ERROR," getData(): exception",th);
      throw th;
    }
  }


  private void processStats(WSStats stat, String moduleName)
  {
    processStats(stat, moduleName, "","");
  }


  private void processStats(WSStats stat, String moduleName, String indent,String nm)
  {
    if (stat == null) return;

    String name = "";
    // Nested stats are named "parent#child", so an instance name in the table shows its full path.
    if (!nm.equalsIgnoreCase(""))
      name = nm+"#"+stat.getName();
    else
      name = stat.getName();

    String instanceName =  name;

    WSStatistic dataMembers[] = stat.getStatistics();
    if (dataMembers != null)
    {
      for (int i=0; i<dataMembers.length; i++)
      {
        PmiDataInfo dataInfo = dataMembers[i].getDataInfo();
        String dataName = dataInfo.getName();

        if (diagnostic)
          trace.log(TraceLevel.DIAGNOSTIC,"dataname is "+dataName);
        dataName = dataName.trim();
        int dataType = dataInfo.getType();
        String subModuleName = dataInfo.getSubmoduleName();
        if (subModuleName != null)
          subModuleName = subModuleName.trim();

        if (diagnostic)
          trace.log(TraceLevel.DIAGNOSTIC,"datamember["+i+"] -- "+", moduleName: "+moduleName+", subModuleName: "+subModuleName+", dataName: "+dataName+", id: "+dataMembers[i].getId());

        // These defaults are kept for types that do not set them: count stays 1 for count and
        // range statistics, and an unsupported type writes total 1 and count 1.
        long count = 1;
        long total = 1;
        double mean = -1;
        long min    = -1;
        long max    = -1;

        // dataType is the PMI data type code, and each branch casts to the statistic class named
        // in its trailing comment.
        if (dataType == 2) //  - CountStatistic (value )
        {
          WSCountStatistic data = (WSCountStatistic)dataMembers[i];
          total = data.getCount();
          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC," TYPE_LONG: count = "+total);
        }
        else if (dataType == 4) //  - TimeStatistic ( count, total, mean, min, max)
        {
          WSTimeStatistic data = (WSTimeStatistic)dataMembers[i];
          count = data.getCount();
          total = data.getTotal();
          mean = data.getMean();
          min = data.getMin();
          max = data.getMax();
          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC," TYPE_STAT: count = " + count + ", total = " + total + ", mean = " + mean + ", min = " + min + ", max = " + max);
        }
        else if (dataType == 5 || dataType == 7) //  - RangeStatistic ( current, integral, highWaterMark, lowWaterMark)
        {
          WSRangeStatistic data = (WSRangeStatistic)dataMembers[i];

          // For range statistics the current value is stored in the total column.
          total = data.getCurrent();
          mean = data.getMean();
          min = data.getLowWaterMark();
          max = data.getHighWaterMark();

          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC," TYPE_LOAD, total = " + total + ", mean = " + mean + ", min = " + min + ", max  = " + max);
        }
        else if (dataType == 6) //  - AverageStatistic ( count, total, mean, min, max)
        {
          WSAverageStatistic data = (WSAverageStatistic)dataMembers[i];
          count = data.getCount();
          total = data.getTotal();
          mean = data.getMean();
          min = data.getMin();
          max = data.getMax();

          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC," TYPE = 6, count = " + count + ", total = " + total + ", mean = " + mean + ", min = " + min + ", max = " + max);
        }
        else
        {
          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC,"Unsupported Data Type: "+dataType);
        }

        String fullMetricName = getFullMetricName(moduleName, subModuleName, dataName);
        Table table = db.getCurrentTable(fullMetricName);
        if (table != null)
        {
          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC,"get table for dataName = "+fullMetricName);
          // Each statistic adds one row, keyed by the instance name, to the current table of its
          // metric. Column 0 is the instance name, column 1 the total and column 2 the count.
          Row row = table.add(new Object[] {instanceName,"descr here"});
          row.setObject(1,new Long(total));
          // Should not be zero .. but just in case
          if (count == 0)
            count = 1;
          row.setObject(2,new Long(count));

        }
        else
        {
          trace.log(TraceLevel.ERROR,"Could not get table for "+fullMetricName);
        }
      }
    }
    else
    {
      if (verbose)
        trace.log(TraceLevel.VERBOSE,"data member is null ");
    }

    // Check recursively for subsets
    if (getSubset())
    {
      WSStats substats[] = (WSStats[])stat.getSubStats();
      if (substats != null && substats.length != 0)
      {
        if (verbose)
          trace.log(TraceLevel.VERBOSE," Subsets for: "+stat.getName());

        for (int i = 0; i < substats.length; i++)
        {
          if (verbose)
            trace.log(TraceLevel.VERBOSE," SUBSETS "+substats[i].getName());
        }

        for (int i = 0; i < substats.length; i++)
        {
          if (verbose)
            trace.log(TraceLevel.VERBOSE,"getting subsets "+substats[i].getName());

          // The recursion passes the current name as the prefix, so names grow by one "#" segment
          // per level of depth.
          processStats(substats[i], moduleName, indent+"    ",name);
        }
      }
      else
      {
        if (verbose)
        {
          trace.log(TraceLevel.VERBOSE,"SUBSET is null returning");
        }
      }
    }
  }

  public boolean getSubset()
  {
    return true;
  }
  public PmiModuleConfig findConfig(ObjectName on)
  {
    if (on == null) return null;
    String type = on.getKeyProperty("type");
    if (type != null)
      type = type.trim();
    if (type == null || type.length() == 0) return null;

    // A cache hit skips the remote call. A fetched config is put back into the cache, and a failed
    // lookup returns null after it is logged.
    PmiModuleConfig config = (PmiModuleConfig)configs.get(type);

    try
    {
      if (config == null)
      {
        Object params[] = {on};
        String signature[] = {"javax.management.ObjectName"};
        config = (PmiModuleConfig)ac.invoke(perfOName, "getConfig", params, signature);
      }
      if (config != null)
        configs.put(type,config);
      else
        trace.log(TraceLevel.ERROR,"Error: cannot find the config for "+type);

    }
    catch (Throwable th)
    {
      trace.log(TraceLevel.ERROR,"Exception in findConfig "+type);
    }

    return config;
  }

  public PmiModuleConfig findConfig(String mBeanType)
  {
    if (mBeanType == null) return null;
    String type = mBeanType.trim();
    PmiModuleConfig config = (PmiModuleConfig)configs.get(type);
    if (config == null)
    {
      // Looks up with the untrimmed key. The type must have at least one object name in
      // oNamesTable, or this throws.
      Vector oNameList = (Vector)oNamesTable.get(mBeanType);
      ObjectName on = (ObjectName)oNameList.firstElement();
      config = findConfig(on);
    }
    return config;
  }

  private String getFullMetricName(String moduleName, String subModuleName, String name)
  {
    if (moduleName.equals("beanModule"))
    {
      if (diagnostic)
        trace.log(TraceLevel.DIAGNOSTIC,"moduleName: "+moduleName+", submModuleName: "+subModuleName+", name: "+name);
    }

    String result = "";

    // Names that already carry a '.' are taken as full metric names and used unchanged, without
    // the module prefix.
    if (name.indexOf(".") >= 0)
    {
      result = name;
      return result;
    }

    // Otherwise we will provide hierarchical names.
    if (subModuleName != null)
    {
      // A submodule name that already begins with the module name is not prefixed again, e.g.
      // module "m", submodule "m.s", name "n" give "m.s.n" and not "m.m.s.n".
      if (subModuleName.startsWith(moduleName))
      {
        result = subModuleName + "." + name;
      }
      else
      {
        result = moduleName + "." + subModuleName + "." + name;
      }
      return result;
    }
    else
    {
      // With no submodule the result is module plus name, e.g. "m.n".
      result = moduleName + "." + name;
      return result;
    }
  }




  /**
   * One BeanDescriptor is built per cached mbean type, and only those with at least one attribute
   * go to the listener.
   */
  public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
  {
    HashMap types = new HashMap();
    RulesEngine re = new RulesEngine();
    // TODO: need to get this from somewhere else.
    FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
    // Metric rules are read from the file-based configuration for the collector id WEBSPHERE 6.0.
    MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE","6.0"));
    re.init(metrics);
    synchronized (configs)
    {
      Enumeration mbeanTypeEnum = configs.keys();
      while (mbeanTypeEnum.hasMoreElements())
      {
        String mbeanType = (String)mbeanTypeEnum.nextElement();
        PmiModuleConfig pmc = (PmiModuleConfig)configs.get(mbeanType);
        String  name = pmc.getShortName();

        if (mbeanType != null && name != null)
        {
          BeanDescriptor   bd = null;

          if (types.containsKey(mbeanType))
          {
            bd = (BeanDescriptor)types.get(mbeanType);
          }
          else
          {
            bd = new BeanDescriptor();
            bd.setBeanName(mbeanType);
            bd.setGroupName(name);
            // The group name starts as the PMI short name; setConfigured may replace it with the
            // group of a matching metric.
            bd.setSchemaName("fraction");
            types.put(mbeanType,bd);
          }

          PmiDataInfo[] dataElements = pmc.listAllData();

          generateBeanAttributeDescriptors(dataElements,bd,re);

          if (bd != null && bd.getAttributeDescriptors() != null
            && bd.getAttributeDescriptors().size() > 0)
          {
            if (diagnostic)
            {
              trace.log(TraceLevel.DIAGNOSTIC,"sending data to listener");
            }
            listener.receiveMBeanData(bd);
          }

        }

      }
    }
  }


  private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re)
  {

    if (diagnostic)
      trace.log(TraceLevel.DIAGNOSTIC,"method.enter",new Object[] {"generateBeanAttributeDescriptors"});

    List list = new ArrayList();



    for (int i = 0; i < dataElements.length; i++)
    {
      PmiDataInfo pdi = dataElements[i];
      BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
      // The attribute name must be set before setConfigured runs, since setConfigured matches on
      // it.
      re.configureAttributeDescriptor(pdi, bad);
      if (diagnostic)
      {
        trace.log(TraceLevel.DIAGNOSTIC,"Bad: "+bad.toString());
      }
      list.add(bad);

    }
    bd.setAttributeDescriptors(list);
  }


  public class RulesEngine
  {


    private MetricsCollectorDescriptor metricsColDescr = null;
    private Hashtable metricsStateByType = new Hashtable();
    /**
     * Configures the attribute descriptor from the given PmiDataInfo object.
     * @param pdi
     * @param beanAttributeDescriptor
     */
    public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor)
    {
      if (diagnostic)
        trace.log(TraceLevel.DIAGNOSTIC,"method.enter",new Object[] {"configureAttributeDescriptor"});

      if (diagnostic)
        trace.log(TraceLevel.DIAGNOSTIC,"setting beanAttributeDescriptor: "+pdi.getName());

      String name = pdi.getName();

      // strip the group name from the name if it is the prefix.
      String groupName = beanAttributeDescriptor.getParent().getGroupName();
      if (name.startsWith(groupName))
      {
        // The extra 1 skips the separator after the group prefix, e.g. group "x" and name "x.y"
        // give "y". A name that equals the group exactly makes substring throw.
        name = name.substring(groupName.length()+1);
      }

      beanAttributeDescriptor.setAttributeName(name);
      beanAttributeDescriptor.setDescription(pdi.getDescription());
      setProperties(pdi, beanAttributeDescriptor);


      setConfigured(beanAttributeDescriptor);

    }

    /**
     * Initialize RulesEngine with MetricsDescriptor
     * @param metricsCol
     */
    public void init(MetricsCollectorDescriptor metricsCol)
    {

      metricsColDescr = metricsCol;

      Hashtable metricsInfoByName = null;
      String beanType = "";
      // get the metric descriptors
      List metricDescriptors = metricsColDescr.getMetricDescriptors();
      if (metricDescriptors != null)
      {
        Iterator iter = metricDescriptors.iterator();
        while( (iter != null) && iter.hasNext())
        {
          MetricDescriptor metric = (MetricDescriptor) iter.next();
          metric.getMetricName().trim();

          // The part after the first '.' is the lookup key, and metrics are grouped by their
          // MBeanType property.
          String name = parseMetricName(metric.getMetricName());
          String group = parseGroupName(metric.getMetricName());

          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC,"metric", new Object[]{"group",group,"name",name});
          // get the mbean type from the metric
          beanType = (metric.getProperties().getString("MBeanType")).trim();

          if (metricsStateByType.containsKey(beanType))
          {
            metricsInfoByName = (Hashtable)metricsStateByType.get(beanType);
          }
          else
            metricsInfoByName = new Hashtable();

          // A later metric with the same type and name replaces the earlier one.
          metricsInfoByName.put(name,metric);
          metricsStateByType.put(beanType,metricsInfoByName);
        }
      }
      else
        trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
    }

    private void setConfigured(BeanAttributeDescriptor bad)
    {
      boolean attributeFound = true;
      BeanDescriptor parent = bad.getParent();

      String badBeanType = ((parent.getBeanName()).trim());
      String badMetricName =  ((bad.getAttributeName()).trim());

      // An attribute counts as configured only when both its bean type and its trimmed attribute
      // name match a loaded metric descriptor.
      if (metricsStateByType.containsKey(badBeanType))
      {
        Hashtable lookUpTable = (Hashtable)metricsStateByType.get(badBeanType);
        if (lookUpTable.containsKey(badMetricName))
        {
          MetricDescriptor metric = (MetricDescriptor)lookUpTable.get(badMetricName);
          parseMetricName(metric.getMetricName());
          String group = parseGroupName(metric.getMetricName());
          bad.setConfigured(true);
          // The group comes from the part of the metric name before the first '.', and it
          // overrides the group name of the parent bean.
          parent.setGroupName(group);
          if (diagnostic)
            trace.log(TraceLevel.DIAGNOSTIC,"metric.classname", new Object[]{metric.getClassName()});
          bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
          bad.setUnitType(metric.getUnitType());

        }
        else
          attributeFound = false;
      }
      else
        attributeFound = false;



      // If it is not configured, going to set properties differently
      if (!attributeFound)
      {
        if (diagnostic)
          trace.log(TraceLevel.DIAGNOSTIC,"Attribute not found");
        // An unmatched attribute is marked unconfigured and passed through with an empty unit.
        bad.setConfigured(false);

        // the group name may not be set yet; fall back to the bean name.
        if (parent.getGroupName() == null)
          parent.setGroupName(parent.getBeanName());

        // Going to set the class to passthru and the unitype to ""
        bad.setMetricClassType(MetricClassType.PASS_THRU);
        bad.setUnitType("");

      }
    }


    private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad)
    {
      HashMap props = new HashMap();
      // StatisticId and MBeanType are stored so a reader of the descriptor can find this PMI
      // statistic again.
      props.put("StatisticId",String.valueOf(pdi.getId()));
      props.put("MBeanType",bad.getParent().getBeanName());
      bad.setProperties(props);

    }

    public String parseMetricName(String metricName)
    {
      // Returns everything after the first '.'; with no '.', indexOf gives -1, so start is 0 and
      // the whole name comes back, e.g. "a.b.c" gives "b.c".
      int start = metricName.indexOf('.') + 1;
      return metricName.substring(start,metricName.length());
    }
    public String parseGroupName(String metricName)
    {
      // Returns everything before the first '.', e.g. "a.b.c" gives "a"; a name without a '.'
      // makes end -1 and substring throws.
      int end = metricName.indexOf('.');
      return metricName.substring(0,end);
    }
  }
}
