/*
 * Binds one measurement descriptor to live collection state: it finds its collector on the worker
 * thread by the descriptor's collector name, then asks that collector for the metric handle
 * matching the metric name. When a collector is found, the measurement registers itself with it.
 * Result tables and the metric are then reached through that handle. Enablement and names are read
 * from the descriptor on each call rather than copied.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.plugin.management.MeasurementDescriptor;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class Measurement {
  private static final Trace trace = Trace.getInstance(Measurement.measurementClass == null ? (Measurement.measurementClass = loadClass("com.sydalia.javaperf.metrics.plugin.Measurement")) : Measurement.measurementClass);
  private final MeasurementDescriptor measurementDescriptor;
  private final Collector collector;
  private final MetricHandle metricHandle;
  
  /**
   * 
   * @param task MetricsWorkerThread
   */
  Measurement(MetricsWorkerThread task, MeasurementDescriptor measurementDescriptor) {
    this.measurementDescriptor = measurementDescriptor;
    
    trace.log(TraceLevel.DIAGNOSTIC, this, "measurement.new", new Object[] {
        "collector", measurementDescriptor.getCollectorName(), "measurment", measurementDescriptor.getMetricName()
    });

    // Looked up once at construction; a collector added to the worker later is not picked up by
    // this measurement.
    collector = task.findCollectorByName(measurementDescriptor.getCollectorName());

    // A missing collector is only traced, and the metric handle is then left null.
    if (collector == null) {
      trace.log(TraceLevel.DEBUG, this, "find.collector.failed", new Object[] {
          "collector", measurementDescriptor.getCollectorName()
      });
      metricHandle = null;
    } else {
      metricHandle = collector.findMetricHandleByName(measurementDescriptor.getMetricName());

      // Registration comes after the handle lookup, so the collector only ever sees measurements
      // whose handle field is already final.
      collector.addMeasurement(this);
    }
  }
  
  /**
   * 
   * @return MeasurementDescriptor
   */
  public MeasurementDescriptor getMeasurementDescriptor() {
    return measurementDescriptor;
  }
  
  /**
   * 
   * @return String
   */
  String getMetricName() {
    return measurementDescriptor.getMetricName();
  }
  
  /**
   * 
   * @return Collector
   */
  Collector getCollector() {
    return collector;
  }
  
  /**
   * 
   * @return boolean
   */
  boolean isEnabled() {
    return measurementDescriptor.isEnabled();
  }
  
  /**
   * 
   * @return MetricHandle
   */
  MetricHandle getMetricHandle() {
    return metricHandle;
  }
  
  /**
   * 
   * @return Metric
   */
  public Metric getMetric() {
    // Requires a resolved metric handle; when no collector was found the handle is null.
    return metricHandle.getMetric();
  }
  
  /**
   * 
   * @return String
   */
  public String toString() {
    return measurementDescriptor.getMetricName();
  }
  
  /**
   * 
   * @return Table
   */
  public Table getResultsTable() {
    trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{"getResultTable()", measurementDescriptor.getMetricName()});
    
    MetricHandle metricHandle = getMetricHandle();
    
    // Covers both a missing collector and a collector that returned no handle for the metric name;
    // either way the caller gets null.
    if(metricHandle != null)
      return metricHandle.getResultsTable();
    else {
      trace.log(TraceLevel.DEBUG, this, "result.table.null", new Object[]{"metric", measurementDescriptor.getMetricName()});
      return null;
    }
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

  static Class measurementClass;
}
