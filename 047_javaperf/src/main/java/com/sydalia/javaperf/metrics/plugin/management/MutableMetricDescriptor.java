/*
 * Editable MetricDescriptor with setters for every scalar field. Both createProperties factories
 * return MutableProperties, and the base constructors use them, so getMutableProperties can cast
 * the inherited properties field.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;

public class MutableMetricDescriptor extends MetricDescriptor
{
    private static final long serialVersionUID = 1L;


    public MutableMetricDescriptor()
    {
        super();
    }


    /**
     * Copies any MetricDescriptor, turning its properties into MutableProperties so the copy's
     * fields can be edited without touching the source's.
     */
    public MutableMetricDescriptor(
            MetricDescriptor that)
    {
        super(that);
    }


    protected Properties createProperties()
    {
        return new MutableProperties();
    }

    protected Properties createProperties(Properties that)
    {
        return new MutableProperties(that);
    }


    public void setMetricName(
            String metricName)
    {
        this.metricName = metricName;
    }

    public void setMetricHome(
            File metricHome)
    {
        this.metricHome = metricHome;
    }

    public void setConnectorName(
            String connectorName)
    {
        this.connectorName = connectorName;
    }

    public void setClassName(
            String className)
    {
        this.className = className;
    }


    public void setUnitType(
            String type)
    {
        this.unitType = type;
    }

    public void setDescription(
            String descr)
    {
        this.description = descr;
    }


    public void setSchemaName(
            String schemaName)
    {
        this.schemaName = schemaName;
    }


    /**
     * Returns the same object as getProperties, so edits through it show to every reader of this
     * descriptor.
     */
    public MutableProperties getMutableProperties()
    {
        return
            (MutableProperties)this.properties;
    }
}
