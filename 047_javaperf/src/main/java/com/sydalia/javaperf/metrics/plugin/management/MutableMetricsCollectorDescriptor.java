/*
 * Editable collector descriptor whose child descriptors are mutable copies. Each create hook wraps
 * the given descriptor in the matching Mutable* class, and each add method passes its argument
 * through that hook before storing it, so later changes to the caller's object do not reach this
 * one. Schemas are also indexed by name.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;

public class MutableMetricsCollectorDescriptor extends MetricsCollectorDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableMetricsCollectorDescriptor()
    {
        super();
    }


    public MutableMetricsCollectorDescriptor(
            MetricsCollectorDescriptor that)
    {
        super(that);
    }


    protected ConnectorDescriptor createConnectorDescriptor(
            ConnectorDescriptor that)
    {
        return new MutableConnectorDescriptor(that);
    }

    protected MetricDescriptor createMetricDescriptor(
            MetricDescriptor that)
    {
        return new MutableMetricDescriptor(that);
    }

    protected SchemaDescriptor createSchemaDescriptor(
            SchemaDescriptor that)
    {
        return new MutableSchemaDescriptor(that);
    }


    /**
     * Public entry to the inherited setter, which is called unchanged.
     */
    public void setCollectorHome(
            File home)
    {
        super.setCollectorHome(home);
    }

    public void addConnectorDescriptor(
            ConnectorDescriptor connectorDescriptor)
    {
        // The argument is replaced by its mutable copy, so the list never holds the caller's
        // instance.
        connectorDescriptor = createConnectorDescriptor(connectorDescriptor);
        this.connectorDescriptors.add(
                connectorDescriptor);
    }

    public void addMetricDescriptor(
            MetricDescriptor metricDescriptor)
    {
        metricDescriptor = createMetricDescriptor(metricDescriptor);
        this.metricDescriptors.add(metricDescriptor);
    }

    public void addSchemaDescriptor(
            SchemaDescriptor schemaDescriptor)
    {
        schemaDescriptor = createSchemaDescriptor(schemaDescriptor);
        this.schemaDescriptors.add(schemaDescriptor);
        // Also indexed by name; a second schema with the same name replaces the map entry, while
        // the list keeps both.
        this.schemaDescriptorByName.put(
                schemaDescriptor.getSchemaName(),
                schemaDescriptor);
    }
}
