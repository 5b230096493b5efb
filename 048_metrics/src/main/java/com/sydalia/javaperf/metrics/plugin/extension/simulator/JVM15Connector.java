/*
 * Reads metric values from the platform MBean server and describes its MBeans for an explorer. The
 * public fetch takes each measurement's "canonicalName" property as an ObjectName pattern, reads
 * from every matching MBean the attribute named by the last dot segment of the metric name, and
 * adds one row per MBean to that metric's current table. evaluate, given "queryMBeanServer(1)",
 * walks all MBeans, keeps the first one for each value of the "type" key, and builds a
 * BeanDescriptor from its numeric attributes. RulesEngine marks each attribute configured when a
 * metric descriptor of the "OTHER" "1.5" collector names the same bean and attribute, and the
 * listener receives only descriptors with at least one attribute. JVM15MBeanHelper performs all
 * MBean server access, and RulesEngine's static helpers are shared by both paths.
 */
package com.sydalia.javaperf.metrics.plugin.extension.simulator;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 ***********************************************************************<br>
 * Represents a JMX connection<br>
 ***********************************************************************<br>
 */
public class JVM15Connector extends AbstractConnector {
  /**
   * Static, so the nested RulesEngine logs through the same trace.
   */
  private static final Trace trace = Trace.getInstance(JVM15Connector.class);

  public void initialize(Connector connector,
                         ConnectorContext context) throws Exception {
  }

  /**
   * Passes the work to the two-argument fetch; connector, context and parameters are not used, and
   * any throwable is logged rather than passed on.
   */
  void fetch(Connector connector,
             ConnectorContext context,
             Parameters parameters,
             List measurements,
             Database results) {
    trace.log(TraceLevel.VERBOSE, "fetch() Simulator15 Application Server Metrics");
    try {

      fetch(measurements,results);
    } catch(Throwable t) {
      trace.log(TraceLevel.ERROR,"Sam unexpected",t);
    }
  }

  /**
 * Fetches the measurements by querying the MBeans named in their "canonicalName" property.
 */
public void fetch(List measurements,
                         Database results) {
  try {
     trace.log(TraceLevel.DEBUG,"Starting fetch");
    //get the metrics to fetch.
    Iterator metricsIter = measurements.iterator();
        if(metricsIter == null) {
            return;
        }
    //Process each measurement in turn.
    while(metricsIter.hasNext()) {
      Measurement curMeasurment = (Measurement)metricsIter.next();
            Metric metric = curMeasurment.getMetric();
            // The metric name comes from the measurement descriptor, while the MBean pattern comes
            // from the metric descriptor's properties, which setProperties fills when an MBean is
            // described.
            String metricName = curMeasurment.getMeasurementDescriptor().getMetricName();
             Properties props = metric.getMetricDescriptor().getProperties();
            String canonicalName = props.getString("canonicalName");

            if(canonicalName != null && canonicalName.length() != 0){

              // Only the last dot segment names the MBean attribute, e.g. "a.b.Count" reads
              // attribute "Count".
              String attribute = RulesEngine.parseMetricName(metricName);
              trace.log(TraceLevel.DEBUG,"measurement",
                new Object[]{
                        "metricName",metricName,
                        "conicalName",canonicalName,
                        "attribute",attribute
                      });
              // The name may be a pattern, so several MBeans can match and each gets its own row.
              Set mBeans = JVM15MBeanHelper.queryMBeans(canonicalName);
              if(mBeans != null && !mBeans.isEmpty()) {

                Iterator mbeanIter = mBeans.iterator();
                while(mbeanIter.hasNext()) {
                  ObjectInstance instance = (ObjectInstance)mbeanIter.next();
                  ObjectName objectName = instance.getObjectName();
                  // Holds null when the attribute could not be read, and that null is still stored
                  // in the row.
                  Object attributeValue = JVM15MBeanHelper.getAttribute(objectName,attribute);
                  trace.log(TraceLevel.DEBUG,"attributeValue="+attributeValue);
                  Table table = results.getCurrentTable(metricName);
                  // Rows are keyed by the MBean's name and the metric name, so each matching
                  // MBean keeps its own row.
                  Object[] key = new Object[]{
                                                             objectName.getCanonicalName(),
                                                             metricName
                                                           };
                  // Adding the key gives the row for this MBean and metric, and the value is
                  // written at column index 1.
                  Row row = table.add(key);
                  row.setObject(1,attributeValue);
                  trace.log(TraceLevel.DEBUG,"row.toString()="+row.toString());
                  trace.log(TraceLevel.DEBUG,"instance.getClassName()="+instance.getClassName());
                  trace.log(TraceLevel.DEBUG,"metricName="+metricName);
                }
              } else {
                trace.log(TraceLevel.INFO,
                            "MBean(s) not found, can not report metrics...",
                            new Object[] {
                                           "MBean", canonicalName,
                                           "Metric",metricName
                                         });
              }
            } else {
              // Measurements without a canonicalName are logged and produce no rows.
              trace.log(TraceLevel.INFO, "No canonicalName found, looking for ");
            }
    }
    } catch(Throwable unexpected) {

      // Because the catch is outside the loop, an exception stops the remaining measurements, but
      // rows already added stay in the tables.
      trace.log(TraceLevel.ERROR,"fetch.unexpected",unexpected);
    }
  }

  public void destroy() {

  }

  /**
   * Only the exact string "queryMBeanServer(1)" starts a query; null or any other text is ignored.
   */
  public void evaluate(String evalString,MetricsExplorer.QueryMBeanServerListener listener) {
    trace.log(TraceLevel.DEBUG,"method.enter",
            new Object[]{"evaluate this"});
    if((evalString != null) && ("queryMBeanServer(1)".equals(evalString)))
    {
      queryMBeanServer(listener);
    }
  }

  //Explorer
  private void queryMBeanServer(final MetricsExplorer.QueryMBeanServerListener listener) {
    trace.log(TraceLevel.DEBUG,"method.enter",
              new Object[] {"queryMBeanServer"});
    Set allMBeans = JVM15MBeanHelper.getAllMBeans();
    // Maps each "type" key value to the first MBean seen with it, so only one MBean per type is
    // described. MBeans without a type key give a null key, which HashMap accepts, so only the
    // first of them is described.
    HashMap  types = new HashMap();
    // The configuration is loaded again on every query, and the descriptors of collector "OTHER"
    // "1.5" decide which attributes count as configured.
    FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
    MetricsCollectorDescriptor metrics = engineConfig.getCollectorDescriptor(new CollectorID("OTHER", "1.5"));
    if(allMBeans != null) {
      Iterator iter = allMBeans.iterator();
      while(iter.hasNext()) {
        ObjectInstance mbean = (ObjectInstance)iter.next();
        String currentKey = mbean.getObjectName().getKeyProperty(RulesEngine.getAggregationKey());
        trace.log(TraceLevel.DEBUG,"mbean, currentKey",new Object[]{mbean,currentKey});
        if(types.get(currentKey) == null) {
          types.put(currentKey,mbean);
          BeanDescriptor bd = generateBeanDescriptor(mbean,currentKey, metrics);
          // Beans whose attributes could not be read, or that have no numeric attribute, are not
          // sent to the listener.
          if((bd != null) && (bd.getAttributeDescriptors() != null) &&
             (bd.getAttributeDescriptors().size() > 0)) {
            listener.receiveMBeanData(bd);
          }
        }
      }
    } else {
      trace.log(TraceLevel.DEBUG,
                "SimulatorMBeanHelper.getAllMBeans() return null");
    }
  }

  private BeanDescriptor generateBeanDescriptor(ObjectInstance mbean,
                                                String currentKey,
                                                MetricsCollectorDescriptor metrics)
  {
    trace.log(TraceLevel.DEBUG,"method.enter",
              new Object[] {"generateBeanDescriptor"});
    // Every bean takes its schema name from the first schema descriptor, and the cast requires
    // that descriptor to be mutable.
    MutableSchemaDescriptor schema = (MutableSchemaDescriptor)metrics.getSchemaDescriptors().get(0);
    BeanDescriptor bd = new BeanDescriptor();
    bd.setBeanName(currentKey);
    bd.setSchemaName(schema.getSchemaName());
    generateBeanAttributeDescriptors(mbean,bd, metrics);
    return bd;
  }

  private void generateBeanAttributeDescriptors(ObjectInstance mbean,
                                                BeanDescriptor beanDescriptor,
                                                MetricsCollectorDescriptor metrics) {
    trace.log(TraceLevel.DEBUG,"method.enter",
              new Object[] { "generateBeanAttributeDescriptors" });
    // A null array is returned when the MBean info cannot be read; the bean is then not described.
    MBeanAttributeInfo[] attribs = JVM15MBeanHelper.getAllAttributes(mbean.getObjectName());
    // Returning here leaves the attribute list unset, and queryMBeanServer then drops the bean.
    if(attribs == null) {
      return;
    }
    List list = new ArrayList();
    for(int i =0; i < attribs.length; ++i) {
      // Only attributes with numeric types become descriptors, and the order of the MBean info is
      // kept.
      if(RulesEngine.isValidType(attribs[i].getType())) {
        BeanAttributeDescriptor bad = new BeanAttributeDescriptor(beanDescriptor);
        RulesEngine.configureAttributeDescriptor(mbean,bad,attribs[i], metrics);
        list.add(bad);
      }
    }
    beanDescriptor.setAttributeDescriptors(list);
  }

/**
   ************************** INNER CLASSES *****************************************************
  */
  public static class RulesEngine {

    /**
     * "type" is the ObjectName key whose value names a bean, both when grouping MBeans and when
     * matching metric descriptors.
     */
    public static String getAggregationKey() { return aggregationKey; }
    /**
     * Compares the MBeanAttributeInfo type name against the list without regard to case, e.g.
     * "java.lang.Long" passes and "java.lang.String" is rejected.
     */
    public static boolean isValidType(String candidate) {
      for(int i = 0; i < validTypes.length; ++i) {
        if(candidate.equalsIgnoreCase(validTypes[i])) {
          return true;
        }
      }
      trace.log(TraceLevel.DEBUG, "invalid.attribute", new Object[] {aggregationKey,candidate});
      return false;

    }
    public static void configureAttributeDescriptor(ObjectInstance mbean,
                                                    BeanAttributeDescriptor beanAttributeDescriptor,
                                                    MBeanAttributeInfo attribute,
                                                    MetricsCollectorDescriptor metrics) {
      // The attribute name must be set before setConfigured runs, because the match compares
      // against it.
      beanAttributeDescriptor.setAttributeName(attribute.getName());
      beanAttributeDescriptor.setDescription(attribute.getDescription());
      beanAttributeDescriptor.setAttributeType(attribute.getType());
      setProperties(mbean,beanAttributeDescriptor);
      setConfigured(beanAttributeDescriptor, metrics);
    }
    /**
     * A metric descriptor matches when its "MBeanName" property equals the parent bean's name and
     * the last segment of its metric name equals the attribute name. The first match sets the
     * class type and unit, and any other attribute is left unconfigured as PASS_THRU with an empty
     * unit.
     */
    private static void setConfigured(BeanAttributeDescriptor bad,
                                      MetricsCollectorDescriptor metrics) {
      trace.log(TraceLevel.DEBUG,"enter",
                new Object[] { "setConfigured" });
      List metricDescriptors = metrics.getMetricDescriptors();
      boolean attributeFound = false;
      if(metricDescriptors != null) {
        Iterator iter = metricDescriptors.iterator();
        BeanDescriptor parent = bad.getParent();
        while((iter != null) && iter.hasNext()) {
          MetricDescriptor metric = (MetricDescriptor)iter.next();
          // For example "Memory.HeapUsed" gives name "HeapUsed" and group "Memory".
          String name = parseMetricName(metric.getMetricName());
          String group = parseGroupName(metric.getMetricName());
          trace.log(TraceLevel.DIAGNOSTIC,"metric",new Object[] {"group",group,"name",name});
          String beanName = metric.getProperties().getString("MBeanName");
          if((beanName != null) && (beanName.equals(parent.getBeanName()) &&
                                    bad.getAttributeName().equals(name))) {
            bad.setConfigured(true);
            // Each matched attribute overwrites the parent's group, so the last matched attribute
            // decides it.
            parent.setGroupName(group);
            trace.log(TraceLevel.DIAGNOSTIC,"metric.classname",new Object[] {metric.getClassName()});
            bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
            bad.setUnitType(metric.getUnitType());
            attributeFound = true;
            break;
          }
        }
        if(!attributeFound) {
          bad.setConfigured(false);
          // An unmatched attribute names the group after the bean only when no group has been set
          // yet.
          if(parent.getGroupName() == null) {
            parent.setGroupName(bad.getParent().getBeanName());
          }
          bad.setMetricClassType(MetricClassType.PASS_THRU);
          bad.setUnitType("");
        }
      } else {
        // With no descriptor list, the attribute's configured flag, class type and unit are left
        // unset.
        trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
      }

    }
    private static void setProperties(ObjectInstance mbean,
                                      BeanAttributeDescriptor bad) {
      HashMap props = new HashMap();
      // "MBeanName" is the type key value, which is the value setConfigured compares with a metric
      // descriptor's "MBeanName".
      String mbeanName = mbean.getObjectName().getKeyProperty(RulesEngine.getAggregationKey());
      props.put("MBeanName",mbeanName);
      String canonicalName = mbean.getObjectName().getCanonicalName();
      trace.log(TraceLevel.DEBUG,"canonicalName: "+canonicalName);
      // fetch later reads this "canonicalName" property as its MBean query.
      props.put("canonicalName",canonicalName);
      bad.setProperties(props);
    }
    public static String parseMetricName(String metricName) {
      // With no dot, lastIndexOf gives -1, so start is 0 and the whole name is returned; "a.b.c"
      // gives "c".
      int start = metricName.lastIndexOf('.') + 1;

      return metricName.substring(start, metricName.length());
    }
    /**
     * A name without a dot has no group and gives an empty string.
     */
    public static String parseGroupName(String metricName) {
      int end = metricName.lastIndexOf('.');
      if(end < 0) {
        return "";
      }
      // "a.b.c" gives "a.b", which is everything before the last dot.
      return metricName.substring(0, end);
    }
    /**
     * Six numeric types, each listed under its primitive name and its wrapper class name.
     */
    private static final String[] validTypes = {"int","java.lang.Integer",
                                                "long","java.lang.Long",
                                                "short","java.lang.Short",
                                                "float","java.lang.Float",
                                                "double","java.lang.Double",
                                                "byte","java.lang.Byte"};
    /**
     * Value of the ObjectName key used to group MBeans and to match metric descriptors.
     */
    private static final String aggregationKey = "type";
  }

}
