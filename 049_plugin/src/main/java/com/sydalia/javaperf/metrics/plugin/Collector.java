/*
 * Groups the connectors and metrics of one collector descriptor and drives one collection cycle
 * over them. The constructor builds a class loader, then one ConnectorHandle per connector
 * descriptor keyed by connector name, then one MetricHandle per metric descriptor, linked to its
 * connector handle by name. initialize() starts the connectors, and addMeasurement() registers
 * enabled measurements and marks which metrics and connectors take part. run() has each marked,
 * available connector fetch, then has each marked metric evaluate into its results table.
 * rollCurrentToPrevious() shifts tables between cycles, and reload() tells whether the collector
 * should be rebuilt.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Connector;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.management.SchemaDescriptor;
import com.sydalia.javaperf.metrics.plugin.metric.Metric;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Collector {


    public Collector(EngineImpl engine, MetricsWorkerThreadDescriptor.CollectorReference collectorReference, MetricsCollectorDescriptor collectorDescriptor) {
        this.engine = engine;
        this.collectorDescriptor = collectorDescriptor;
        try {
            this.classLoader = new CollectorClassLoader(engine, collectorDescriptor, getClass().getClassLoader());
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
            // If the collector class loader cannot be built, this class's own loader is used
            // instead, so connectors still load, but without the collector's class path
            // directories.
            this.classLoader = getClass().getClassLoader();
        }
        // Connector handles must exist before the metric loop below, because each metric finds its
        // connector handle by name. A later descriptor with the same connector name replaces the
        // earlier handle in the map.
        for (Iterator connectorDescriptorIterator = collectorDescriptor.getConnectorDescriptors().iterator(); connectorDescriptorIterator.hasNext();) {
            ConnectorDescriptor connectorDescriptor = (ConnectorDescriptor) connectorDescriptorIterator.next();
            trace.log(TraceLevel.DIAGNOSTIC, this, "connector.init", new Object[] {
                connectorDescriptor.getConnectorName()
            });
            // ConnectorHandle instantiates its connector through getClassLoader(), which is why
            // classLoader is assigned above, before this loop.
            ConnectorHandle connectorHandle = new ConnectorHandle(collectorReference, this, connectorDescriptor);
            connectorHandles.put(connectorDescriptor.getConnectorName(), connectorHandle);
        }

        for (Iterator metricDescriptorIterator = collectorDescriptor.getMetricDescriptors().iterator(); metricDescriptorIterator.hasNext();) {
            MetricDescriptor metricDescriptor = (MetricDescriptor) metricDescriptorIterator.next();
            // Null when no connector has this name. The metric handle is still built with that
            // null handle and registered.
            ConnectorHandle connectorHandle = findConnectorHandleByName(metricDescriptor.getConnectorName());
            MetricHandle metricHandle = new MetricHandle(this, metricDescriptor, connectorHandle);
            // Keyed by metric name, so a duplicate name replaces the earlier handle.
            metricHandles.put(metricHandle.getMetricDescriptor().getMetricName(), metricHandle);
            trace.log(TraceLevel.DIAGNOSTIC, this, "metric.handle", new Object[] {
                "connectorName", metricDescriptor.getConnectorName(), "metricName", metricHandle.getMetricDescriptor().getMetricName()
            });
        }

    }

    public MetricsCollectorDescriptor getCollectorDescriptor() {
        return collectorDescriptor;
    }

    public SchemaDescriptor getSchemaDescriptor(String tableName) {
        return collectorDescriptor.getSchemaDescriptor(tableName);
    }

    public void rollCurrentToPrevious() {
        // For each metric, the current table is loaded into the previous table before current and
        // results are emptied. Clearing first would leave nothing to load.
        for (Iterator iterator = metricHandles.values().iterator(); iterator.hasNext();) {
            MetricHandle metricHandle = (MetricHandle) iterator.next();
            metricHandle.getPreviousTable().load(metricHandle.getCurrentTable());
            metricHandle.getCurrentTable().clear();
            metricHandle.getResultsTable().clear();
        }

    }

    /**
     * Returns null both for an unknown name and for a handle whose connector class failed to
     * instantiate.
     */
    public Connector findConnectorByName(String name) {
        Connector connector = null;
        ConnectorHandle connectorContext = (ConnectorHandle) connectorHandles.get(name);
        if (connectorContext != null) {
            connector = connectorContext.getConnector();
        }
        return connector;
    }

    public ConnectorHandle findConnectorHandleByName(String name) {
        return (ConnectorHandle) connectorHandles.get(name);
    }

    public Metric findMetricByName(String name) {
        Metric metric = null;
        MetricHandle metricContext = (MetricHandle) metricHandles.get(name);
        if (metricContext != null) {
            metric = metricContext.getMetric();
        }
        return metric;
    }

    public MetricHandle findMetricHandleByName(String name) {
        return (MetricHandle) metricHandles.get(name);
    }

    /**
     * Sets initialized from the last connector handled, so a success after a failed initialize
     * still leaves initialized true. A connector whose required startup extensions are not yet
     * loaded is skipped and leaves initialized false whatever follows, which makes reload() report
     * true.
     */
    public void initialize() {
        // Kept apart from initialized because a later connector that initializes successfully sets
        // initialized back to true.
        boolean skipped = false;
        for (Iterator iterator = connectorHandles.values().iterator(); iterator != null && iterator.hasNext();) {
            ConnectorHandle connectorContext = (ConnectorHandle) iterator.next();
            final Properties props= connectorContext.getConnectorDescriptor().getProperties();
			 String extensions = props.getString("requiredStartupExtensions");
		      trace.log(TraceLevel.INFO,this,"extensions",extensions);
             // Example: "a,b" is split on commas into a two-element list. If the engine answers
             // false for that list, this connector gets neither its wait nor its initialize call
             // in this pass.
             if ( extensions != null) {
                 List requiredExtensions = props.getDelimitedProperty("requiredStartupExtensions",",");

                 if (engine.requiredStartupClassesLoaded(requiredExtensions) == false) {
                     trace.log(TraceLevel.INFO,this,"Connector failed to load, waiting on one or more required startup classes to load",
                             new Object[] {
                                     "extensions",extensions
                             });
                     initialized = false;
                     skipped = true;
                     continue;
                 }
             }
             // initialwait is a delay in milliseconds before this connector's initialize. For
             // example, " 500 " is trimmed to 500 and blocks the calling thread for half a second.
             // A value that does not parse, or a negative one that makes sleep throw, is logged as
             // a warning, and the connector is initialized without waiting. The waits of several
             // connectors add up, because they run one after another.
             String waitTime = props.getString("initialwait");
             if ( waitTime != null) {
                 trace.log(TraceLevel.INFO,"initial wait time is "+waitTime);
                 try {
                     waitTime = waitTime.trim();
                     int waitTimeInt = Integer.parseInt(waitTime);
                     trace.log(TraceLevel.DEBUG,"metrics worker thread going to sleep");
                     Thread.sleep(waitTimeInt);
                     trace.log(TraceLevel.DEBUG,"metrics worker thread coming out of sleep");
                 } catch (Throwable th) {
                     th.printStackTrace();
                     trace.log(TraceLevel.WARNING,this,"Connector failed to perform initial wait",
                             th,
                             new Object[] {
                                     "name",connectorContext.getConnectorDescriptor().getConnectorName()
                             });

                 }
             }

            try {
                trace.log(TraceLevel.INFO,this,"Initializing Collector",
                        new Object[] {
                                connectorContext.getConnectorDescriptor().getConnectorName()
                        });
                // A connector that reports itself temporarily unavailable is handled inside
                // ConnectorHandle.initialize. That call returns normally, so it still counts as
                // initialized here, but the handle stays unavailable.
                connectorContext.initialize();
                this.initialized = true;
            } catch (CollectorException ce) {
            	this.initialized = false;
                trace.log(TraceLevel.WARNING,this,"Connector failed to initialize",
                        ce,
                        new Object[] {
                                "name",connectorContext.getConnectorDescriptor().getConnectorName()
                        });
            }
        }
        if (skipped) {
            initialized = false;
        }

    }

    public void addMeasurement(Measurement measurement) {
        // Disabled measurements are dropped. An enabled one is kept even when its metric name is
        // unknown. Otherwise its metric handle, and its connector handle if there is one, join the
        // sets that run() walks. Adding a handle that is already present leaves the set unchanged,
        // so each is visited once per cycle.
        if (measurement.isEnabled()) {
            measurements.add(measurement);
            MetricHandle metricHandle = (MetricHandle) metricHandles.get(measurement.getMetricName());
            if (metricHandle == null) {
                trace.log(TraceLevel.DIAGNOSTIC, this, "metric.not.found", measurement.getMetricName());
            } else {
                measuredMetrics.add(metricHandle);
                ConnectorHandle connectorHandle = metricHandle.getConnectorHandle();
                if (connectorHandle != null) {
                    connectorHandle.addMeasurement(measurement);
                    measuredConnectors.add(connectorHandle);
                }
            }
        }
    }

    /**
     * Fetching for all connectors finishes before any metric evaluates. A failure in one connector
     * or metric is logged as a warning and does not stop the others.
     */
    public void run() {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
            "run()"
        });
        for (Iterator iterator = measuredConnectors.iterator(); iterator.hasNext();) {
            ConnectorHandle connectorHandle = (ConnectorHandle) iterator.next();
            try {
                // Only connectors whose initialize set them available fetch. Marked connectors
                // that are still unavailable are silently skipped in every cycle.
                if (connectorHandle != null && connectorHandle.isAvailable()) {
                    trace.log(TraceLevel.DIAGNOSTIC, this, "connector.available", new Object[] {
                        "connector", connectorHandle.getConnectorDescriptor().getConnectorName()
                    });
                    // The connector receives its own measurements and this handle. Through the
                    // handle it can reach the previous and current tables of metrics by name.
                    connectorHandle.getConnector().fetch(connectorHandle.getMeasurements(), connectorHandle);
                }
            } catch (Throwable ignored) {
                trace.log(TraceLevel.WARNING, "ignored", ignored);
            }
        }

        for (Iterator iterator = measuredMetrics.iterator(); iterator.hasNext();) {
            MetricHandle metricHandle = (MetricHandle) iterator.next();
            try {
                // Each metric is handed its own results table, which rollCurrentToPrevious clears
                // before the next cycle.
                metricHandle.getMetric().evaluate(metricHandle, metricHandle.getResultsTable());
            } catch (Throwable ignored) {
                trace.log(TraceLevel.WARNING, "ignored", ignored);
            }
        }

    }

    /**
     * Connectors are destroyed before metrics. Each destroy is guarded separately, so one failure
     * does not stop the rest.
     */
    public void destroy() {
        for (Iterator iterator = connectorHandles.values().iterator(); iterator.hasNext();) {
            ConnectorHandle connectorContext = (ConnectorHandle) iterator.next();
            try {
                connectorContext.destroy();
            } catch (Throwable ignored) {
                trace.log(TraceLevel.WARNING, "ignored", ignored);
            }
        }

        for (Iterator iterator = metricHandles.values().iterator(); iterator.hasNext();) {
            MetricHandle metricHandle = (MetricHandle) iterator.next();
            try {
                metricHandle.destroy();
            } catch (Throwable ignored) {
                trace.log(TraceLevel.WARNING, "ignored", ignored);
            }
        }

    }

    /**
     * Returns null for an unknown metric name, or when the lookup throws, which is only logged.
     * getCurrentTable and getResultsTable below follow the same pattern.
     */
    public Table getPreviousTable(String metricName) {
        Table previous = null;
        try {
            MetricHandle metricHandle = findMetricHandleByName(metricName);
            if (metricHandle != null) {
                previous = metricHandle.getPreviousTable();
            }
        } catch (Throwable ignored) {
            trace.log(TraceLevel.WARNING, "ignored", ignored);
        }
        return previous;
    }

    public Table getCurrentTable(String metricName) {
        Table current = null;
        try {
            MetricHandle metricHandle = findMetricHandleByName(metricName);
            if (metricHandle != null) {
                current = metricHandle.getCurrentTable();
            }
        } catch (Throwable ignored) {
            trace.log(TraceLevel.WARNING, "ignored", ignored);
        }
        return current;
    }

    public Table getResultsTable(String metricName) {
        Table results = null;
        try {
            MetricHandle metricHandle = findMetricHandleByName(metricName);
            if (metricHandle != null) {
                results = metricHandle.getResultsTable();
            }
        } catch (Throwable ignored) {
            trace.log(TraceLevel.WARNING, "ignored", ignored);
        }
        return results;
    }

    /**
     * Returns either the CollectorClassLoader or, if building it failed, this class's own loader.
     * Nothing here throws, despite the declared exception.
     */
    public ClassLoader getClassLoader() throws CollectorException {
        return classLoader;
    }

	public boolean reload() {
		// True when the descriptor reports a change or the last initialize left initialized false.
		// Before initialize has ever run, the field's default of false also makes this true.
		if ( ( getCollectorDescriptor().isChanged() ) || ( initialized == false)
			)
			return true;
		else
			return false;
	}

    /**
     * HashMap iteration order is unspecified, so connectors are initialized and destroyed in no
     * fixed order.
     */
    private final Map connectorHandles = new HashMap();
    private final Map metricHandles = new HashMap();
    private final List measurements = new LinkedList();
    /**
     * Only connectors with at least one enabled measurement are added here. run() fetches only
     * from these.
     */
    private final Set measuredConnectors = new HashSet();
    /**
     * Only metrics with at least one enabled measurement are added here. run() evaluates only
     * these.
     */
    private final Set measuredMetrics = new HashSet();
    private final MetricsCollectorDescriptor collectorDescriptor;
    private final static Trace trace = Trace.getInstance(Collector.class);
    private ClassLoader classLoader;
    private EngineImpl engine;
    /**
     * Outcome of the last initialize(). It is read only by reload().
     */
    private boolean initialized;

}
