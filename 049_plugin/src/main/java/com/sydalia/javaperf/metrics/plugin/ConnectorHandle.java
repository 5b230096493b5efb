/*
 * Wraps one connector instance and serves as the context the connector works through. The
 * constructor loads the connector class named in the descriptor with the collector's class loader,
 * then gives the instance this handle and the engine's metrics session. initialize() sets the
 * available flag that Collector.run checks before fetching. Collector.addMeasurement feeds
 * measurements in, and the connector reads them, plus the metric tables, back through this
 * handle's getters; table lookups are delegated to the collector.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Connector;
import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.connector.ConnectorTemporarilyUnavailableException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ConnectorHandle implements ConnectorContext, Database {

    ConnectorHandle(MetricsWorkerThreadDescriptor.CollectorReference collectorReference, Collector collector, ConnectorDescriptor connectorDescriptor) {
        this.collectorReference = collectorReference;
        this.collector = collector;
        this.connectorDescriptor = connectorDescriptor;
        Connector connector = null;
        try {
            // Needs an accessible no-argument constructor. If loading, instantiation or the cast
            // fails, connector stays null, so the handle never becomes available and initialize
            // and destroy skip it. If a setter fails after instantiation, the instance is kept
            // anyway.
            connector = (Connector) collector.getClassLoader().loadClass(connectorDescriptor.getClassName()).newInstance();
            connector.setConnectorContext(this);
            connector.setMetricsSession(EngineImpl.getMetricsSession());
        } catch (Throwable ignored) {
        	ignored.printStackTrace();
            trace.log(TraceLevel.DEBUG, this, "connector failed " + ignored);
        }
        this.connector = connector;

    }

    public void initialize() throws CollectorException {
        try {
            // With no connector, nothing happens and available stays false, yet
            // Collector.initialize still counts the call as a success.
            if (connector != null) {
                connector.initialize();
                this.available = true;
            }

        } catch (ConnectorTemporarilyUnavailableException tempUnavail) {
            trace.log(TraceLevel.VERBOSE, this, "connector.temporarily.unavailable");
            this.available = false;
        }
    }

    public void addMeasurement(Measurement measurement) {
        measurements.add(measurement);
        // One metric entry is appended per measurement, so the same metric can appear more than
        // once.
        metrics.add(measurement.getMetricHandle().getMetric());
    }

    public ClassLoader getClassLoader() throws CollectorException {
        return collector.getClassLoader();
    }

    public ConnectorDescriptor getConnectorDescriptor() {
        return connectorDescriptor;
    }

    public Parameters getParameters() throws CollectorException {
        return collectorReference.getParameters();
    }

    public Connector getConnector() {
        return connector;
    }

    public List getMetrics() {
        // Read-only views of the live lists. The connector sees later additions but cannot change
        // them.
        return Collections.unmodifiableList(metrics);
    }

    public List getMeasurements() {
        return Collections.unmodifiableList(measurements);
    }

    public Table getPreviousTable(String metricName) {
        return collector.getPreviousTable(metricName);
    }

    public Table getCurrentTable(String metricName) {
        return collector.getCurrentTable(metricName);
    }

    public void destroy() throws CollectorException {
        if (connector != null) {
            connector.destroy();
        }
    }

    public boolean isAvailable() {
        return available;
    }

    private static Trace trace = Trace.getInstance(ConnectorHandle.class);
    private final MetricsWorkerThreadDescriptor.CollectorReference collectorReference;
    private final Collector collector;
    private final ConnectorDescriptor connectorDescriptor;
    private final Connector connector;
    private final List measurements = new LinkedList();
    private final List metrics = new LinkedList();
    /**
     * False until a connector's initialize completes, and set false again after a
     * temporary-unavailable report.
     */
    private boolean available;
}
