/*
 * Holds per-metric state within a collector: a connector handle, three tables (previous, current
 * and results) built from the schema the metric descriptor names, and a metric instance created by
 * class name through the collector's class loader. The handle is the metric's context and
 * database, so the metric reaches its own tables here and, by table name, any table the collector
 * holds. A metric that fails to load is traced and left out, and destroy then does nothing.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Connector;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.metrics.plugin.metric.MetricContext;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

class MetricHandle implements MetricContext, Database {
  private static final Trace trace = Trace.getInstance(MetricHandle.metricHandleClass == null ? (MetricHandle.metricHandleClass = loadClass("com.sydalia.javaperf.metrics.plugin.MetricHandle")) : MetricHandle.metricHandleClass);
  private final Collector collector;
  private final MetricDescriptor metricDescriptor;
  private final ConnectorHandle connectorHandle;
  private final Metric metric;
  private Table previousTable;
  private Table currentTable;
  private Table resultsTable;

  MetricHandle(Collector collector, MetricDescriptor metricDescriptor, ConnectorHandle connectorHandle) {
    this.collector = collector;
    this.metricDescriptor = metricDescriptor;
    this.connectorHandle = connectorHandle;
    
    // The three tables are separate instances of the same schema, each from its own schema lookup,
    // so writing one never changes another.
    previousTable = new TableImpl(collector.getSchemaDescriptor(metricDescriptor.getSchemaName()));
    currentTable = new TableImpl(collector.getSchemaDescriptor(metricDescriptor.getSchemaName()));
    resultsTable = new TableImpl(collector.getSchemaDescriptor(metricDescriptor.getSchemaName()));

    Metric metric = null;

    try {
      metric = (Metric)collector.getClassLoader().loadClass(metricDescriptor.getClassName()).newInstance();
      
      // The context is set before initialize so that initialize can already reach the tables,
      // connector and class loader.
      metric.setMetricContext(this);
      metric.initialize();
    } catch(Throwable ignored) {
      trace.log(TraceLevel.WARNING, this, "ignored", ignored);
    }
    
    // Only a failure while loading, instantiating or casting leaves the field null; if
    // setMetricContext or initialize throws, the already created instance is still stored.
    this.metric = metric;
  }

  /**
   * 
   * @return ClassLoader
   */
  public ClassLoader getClassLoader() throws CollectorException {
    return collector.getClassLoader();
  }

  /**
   * 
   * @return MetricDescriptor
   */
  public MetricDescriptor getMetricDescriptor() {
    return metricDescriptor;
  }

  /**
   * 
   * @return Connector
   */
  public Connector getConnector() {
    return connectorHandle.getConnector();
  }

  /**
   * 
   * @return ConnectorHandle
   */
  public ConnectorHandle getConnectorHandle() {
    return connectorHandle;
  }

  /**
   * 
   * @return Metric
   */
  public Metric getMetric() {
    return metric;
  }

  /**
   * 
   * @return Table
   */
  public Table getPreviousTable() {
    return previousTable;
  }

  /**
   * 
   * @param tableName String
   * @return Table
   */
  public Table getPreviousTable(String tableName) {
    // Delegates to the collector, so a metric can read tables held for other metrics by name, not
    // only its own.
    return collector.getPreviousTable(tableName);
  }

  /**
   * 
   * @return Table
   */
  public Table getCurrentTable() {
    return currentTable;
  }

  /**
   * 
   * @param tableName String
   * @return Table
   */
  public Table getCurrentTable(String tableName) {
    return collector.getCurrentTable(tableName);
  }

  /**
   * 
   * @return Table
   */
  public Table getResultsTable() {
    return resultsTable;
  }
  
  public void destroy() throws CollectorException {
    // metric stays null when its class could not be loaded or initialized
    if (metric != null)
      metric.destroy();
  }

  // Resolves a class by name, failing with NoClassDefFoundError when it is missing.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cause) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
    }
  }

  static Class metricHandleClass;
}
