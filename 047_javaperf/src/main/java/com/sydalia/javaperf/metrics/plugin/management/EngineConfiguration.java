/*
 * Read access to engine configuration: lists server and collector IDs and maps each to its
 * worker-thread or collector descriptor.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.util.Collection;

public abstract interface EngineConfiguration
{
    public abstract Collection getServerIDs();

    public abstract MetricsWorkerThreadDescriptor getTaskDescriptor(
            ServerID serverID);

    public abstract Collection getCollectorIDs();

    public abstract MetricsCollectorDescriptor getCollectorDescriptor(
            CollectorID collectorID);
}
