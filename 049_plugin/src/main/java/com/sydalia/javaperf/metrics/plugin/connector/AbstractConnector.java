package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.LifeCycleException;
import com.sydalia.javaperf.metrics.plugin.MetricsSession;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * The AbstractConnector class implements the Connector interface.
 * It provides access to connectorContext, and default implementations of
 * initialize and destroy that call the protected initialize(ConnectorContext)
 * and destroy(ConnectorContext) methods. When the Connector is destroyed,
 * the connectorContext is set to null.
 */
public abstract class AbstractConnector implements Connector {
    /**
     * Obtained per runtime class, so log records carry the concrete subclass name; BSHConnector
     * hides this with its own static field.
     */
    protected final Trace trace = Trace.getInstance(getClass());
    private ConnectorContext connectorContext;
    protected MetricsSession metricsSession;

    protected AbstractConnector() {
    }

    /**
     * Sets the ConnectorContext for this Connector.
     * @param connectorContext the ConnectorContext.
     * @throws CollectorException if the ConnectorContext is already set.
     */
    public void setConnectorContext(ConnectorContext connectorContext)
    throws CollectorException {
        // The leave record is written in finally, so it also appears when the already-initialized
        // check throws.
        try {
            trace.log(TraceLevel.DIAGNOSTIC, this, "enter",
                new Object [] {
                    "setConnectorContext(com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext)",
                    "connectorContext", connectorContext});
            // A context can be set only once, even after destroy clears it, which allows setting
            // it again; a second call while set throws and leaves the first context in place.
            if (this.connectorContext != null)
                throw new LifeCycleException("error.initialized");
            this.connectorContext = connectorContext;
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC, this, "leave",
                new Object [] {
                    "setConnectorContext(com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext)"});
        }
    }

    /**
     * Returns the ConnectorContext for this Connector.
     * @return the ConnectorContext.
     * @throws LifeCycleException if Connector is not in an initialized state.
     */
    protected ConnectorContext getConnectorContext()
    throws CollectorException {
        // Null both before setConnectorContext and after destroy, so every caller fails the same
        // way in either state.
        if (connectorContext == null)
            throw new LifeCycleException("error.not.initialized");
        return connectorContext;
    }

    /**
     * Returns the ConnectorDescriptor for this Connector.
     * @return the ConnectorDescriptor.
     * @throws CollectorException if Connector is not in an initialized state.
     */
    @Override
    public ConnectorDescriptor getConnectorDescriptor()
    throws CollectorException {
        return getConnectorContext().getConnectorDescriptor();
    }

    /**
     * Initializes the Connector. If successful, initialize(ConnectorContext)
     * is called.
     * @throws CollectorException if unexpected error occurs.
     */
    public void initialize()
    throws CollectorException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, this,
                "enter", new Object [] {"initialize()"});
            // Fails with a LifeCycleException before the subclass hook runs if no context has been
            // set.
            initialize(getConnectorContext());
        } catch (CollectorException unexpected) {
            // Only CollectorException is logged here; runtime exceptions from the hook pass
            // through without an error record.
            trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
            throw unexpected;
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC, this,
                "leave", new Object [] {"initialize()"});
        }
    }

    /**
     * Initializes the Connector.
     * @param connectorContext the ConnectorContext.
     * @throws CollectorException if unexpected error occurs.
     */
    protected void initialize(ConnectorContext connectorContext)
    throws CollectorException {
    }

    /**
     * Destroys the Connector. If Connector is in an initialized state,
     * calls the destroy(ConnectorContext) method.
     * @throws CollectorException if Connector is not in an initialized state.
     */
    public void destroy()
    throws CollectorException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object [] {"destroy()"});
            // Destroying twice throws on the second call, because the first call clears the
            // context.
            if (connectorContext == null)
                throw new LifeCycleException("error.not.initialized");
            try {
                destroy(connectorContext);
            } finally {
                // Cleared in finally so the connector leaves the initialized state even when the
                // subclass hook throws; the error is still rethrown.
                connectorContext = null;
            }
        } catch (CollectorException unexpected) {
            trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
            throw unexpected;
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object [] {"destroy()"});
        }
    }

    /**
     * Destroys the Connector. Default implementation is empty.
     * @param connectorContext the ConnectorContext.
     * @throws CollectorException if unexpected error occurs.
     */
    protected void destroy(ConnectorContext connectorContext)
    throws CollectorException {
    }

    /**
     * Sets the metrics session.
     * @param metricsSession the metrics session.
     */
    public void setMetricsSession(MetricsSession metricsSession) {
        // Must be called before initialize for BSHConnector to expose the session to the script,
        // which reads it only during initialization.
        this.metricsSession = metricsSession;
    }
     /**
     * Evaluates the given string for this Connector. Default implementation is empty.
     * @param evalString the string to evaluate.
     * @param listener the listener receiving the result.
     */
    public  void evaluate(String evalString,MetricsExplorer.QueryMBeanServerListener listener){
    };
}
