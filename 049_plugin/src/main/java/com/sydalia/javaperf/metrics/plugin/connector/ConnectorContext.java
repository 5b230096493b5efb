package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;

/**
 * An interface used to provide information and callback methods to
 * objects implementing the {@link Connector} interface.
 * @see Connector
 */
public interface ConnectorContext {
    /**
     * Returns the ClassLoader for this ConnectorContext.
     * @throws CollectorException if ClassLoader cannot be retrieved.
     */
    ClassLoader getClassLoader()
    throws CollectorException;

    /**
     * Returns the ConnectorDescriptor for this ConnectorContext.
     * @throws CollectorException if ConnectorDescriptor cannot be retrieved.
     */
    ConnectorDescriptor getConnectorDescriptor()
    throws CollectorException;

    /**
     * Returns the Parameters for this ConnectorContext.
     * @throws CollectorException if Parameters cannot be retrieved.
     */
    Parameters getParameters()
    throws CollectorException;
}
