package com.sydalia.javaperf.mxp;

import java.util.List;

/**
 * This interface represents the metrics explorer handle.  The instance is used
 * to query an application server on a host and retrieve data.
 * <p>
 * For example, a caller can use the MBean explorer instance to discover what
 * MBeans have been registered at the application server.
 */
public interface MetricsExplorer
{
    /**
     * Callbacks do nothing unless receiveMBeanData is overridden.
     */
    public abstract class QueryMBeanServerListener
    {
        public void receiveMBeanData( Object data )
        {}
    }

    /**
     * This method queries the MBean server (and possibly other app server data
     * structures).
     * @param query
     * @param listener
     */
    void
        queryMBeanServer(
            String query,
            QueryMBeanServerListener listener );

    /**
     * This method updates the configuration.
     * @param elements
     */
    void
        updateConfiguration( List elements );
}
