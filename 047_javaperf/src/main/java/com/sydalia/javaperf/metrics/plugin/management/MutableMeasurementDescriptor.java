/*
 * Editable MeasurementDescriptor: setters for every scalar field, and both createParameters
 * factories return MutableParameters so getMutableParameters can expose the same Parameters object
 * for editing.
 */
package com.sydalia.javaperf.metrics.plugin.management;

public class MutableMeasurementDescriptor extends MeasurementDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableMeasurementDescriptor()
    {
        super();
    }


    /**
     * Accepts any MeasurementDescriptor; its parameters are rebuilt as MutableParameters, so a
     * plain descriptor becomes fully editable.
     */
    public MutableMeasurementDescriptor(
            MeasurementDescriptor that)
    {
        super(that);
    }


    protected Parameters createParameters()
    {
        return new MutableParameters();
    }

    protected Parameters createParameters(Parameters that)
    {
        return new MutableParameters(that);
    }


    public void setMetricName(
            String metricName)
    {
        this.metricName = metricName;
    }

    public void setCollectorName(
            String collectorName)
    {
        this.collectorName = collectorName;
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

    public void setEnabled(
            boolean enabled)
    {
        this.enabled = enabled;
    }


    public MutableParameters getMutableParameters()
    {
        // The cast holds because the base constructors create parameters only through the
        // overridden factories.
        return (MutableParameters)this.parameters;
    }
}
