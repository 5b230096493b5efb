package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.MetricsSession;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.mxp.MetricsExplorer;

import java.util.List;

/**
 * An interface implemented by a Connector.
 * <p>
 * A Connector is used to provide raw data that is combined into one or more 
 * metrics tables by a {@link Collector}.
 * @see Collector
 * @see Table
 * @see AbstractConnector
 */
public interface Connector {
    /**
     * Sets the Connector context. This method is called after the Connector is
     * constructed.
     * @param connectorContext the ConnectorContext
     * @throws CollectorException if Connector cannot be initialized.
     */
    void setConnectorContext(ConnectorContext connectorContext)
    throws CollectorException;

    /**
     * Returns the ConnectorDescriptor for this Connector.
     * @return the ConnectorDescriptor.
     * @throws CollectorException if Connector is not initialized.
     */
    ConnectorDescriptor getConnectorDescriptor()
    throws CollectorException;

    /**
     * Initializes the Connector. This method is called after setConnectorContext.
     * @throws CollectorException if Connector cannot be initialized.
     */
    void initialize()
    throws CollectorException;

    /** Fetches updated measurement tables.
     * @param updatedMeasurements the List of updated measurements.
     * @param database the Database.
     * @throws CollectorException if an error occurs during fetch.
     */
    void fetch(List updatedMeasurements, Database database)
    throws CollectorException;

    /**
     * Destroys the Connector. After destroy is called, the object is ready
     * for garbage collection.
     * @throws CollectorException if an error occurs during destroy processing.
     */
    void destroy()
    throws CollectorException;

    /**
     * Sets the metrics session.
     * @param metricsSession the MetricsSession.
     */
    void setMetricsSession(MetricsSession metricsSession);
    
    /**
     * Evaluates the given string for this connector.
     * @param evalString the string to evaluate.
     * @param listener the listener receiving the result.
     */
    void evaluate(String evalString,MetricsExplorer.QueryMBeanServerListener listener);
}
