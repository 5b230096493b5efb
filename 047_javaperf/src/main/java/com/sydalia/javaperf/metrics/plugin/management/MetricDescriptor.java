/*
 * Describes a metric: name, home directory, connector name, implementing class, unit type,
 * description, schema name and a Properties set. Properties come from the protected
 * createProperties factories called by both constructors, so MutableMetricDescriptor can
 * substitute MutableProperties; the other fields are protected and filled in by subclasses or
 * same-package code.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;
import java.io.Serializable;

public class MetricDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MetricDescriptor()
    {
        super();
        this.properties = createProperties();
    }


    /**
     * Copies all seven scalar fields directly, sharing the metricHome File, while the Properties
     * copy goes through createProperties(that.properties).
     */
    public MetricDescriptor(
            MetricDescriptor that)
    {
        super();

        this.metricName = that.metricName;
        this.metricHome = that.metricHome;
        this.connectorName = that.connectorName;
        this.className = that.className;

        this.unitType = that.unitType;
        this.description = that.description;

        this.schemaName = that.schemaName;

        this.properties = createProperties(that.properties);
    }


    /**
     * Called from the constructor before any subclass field initializers run, so an override must
     * not rely on subclass fields.
     */
    protected Properties createProperties()
    {
        return new Properties();
    }

    protected Properties createProperties(Properties that)
    {
        return new Properties(that);
    }


    public String getMetricName()
    {
        return this.metricName;
    }

    public File getMetricHome()
    {
        return this.metricHome;
    }

    public String getConnectorName()
    {
        return this.connectorName;
    }

    public String getClassName()
    {
        return this.className;
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    public String getUnitType()
    {
        return this.unitType;
    }

    public String getDescription()
    {
        return this.description;
    }


    public Properties getProperties()
    {
        return this.properties;
    }


    /**
     * Every scalar field stays null until it is set.
     */
    protected String metricName;
    protected File metricHome;
    protected String connectorName;
    protected String className;

    protected String unitType;
    protected String description;

    protected String schemaName;

    protected final Properties properties;
}
