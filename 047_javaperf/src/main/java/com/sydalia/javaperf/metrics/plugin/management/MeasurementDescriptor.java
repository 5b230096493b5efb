/*
 * Describes one measurement: metric name, collector name, unit type, description, an enabled flag
 * and a Parameters set. Parameters are created through the protected createParameters factories
 * called from both constructors, letting MutableMeasurementDescriptor substitute
 * MutableParameters. toString renders the whole descriptor as an XML-like measurement element.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class MeasurementDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MeasurementDescriptor()
    {
        super();
        this.parameters = createParameters();
    }

    /**
     * Copies the scalar fields and builds parameters through createParameters(that.parameters), so
     * the copy's parameter type follows the class being constructed, not the source.
     */
    public MeasurementDescriptor(
            MeasurementDescriptor that)
    {
        super();

        this.metricName = that.metricName;
        this.collectorName = that.collectorName;
        this.enabled = that.enabled;

        this.unitType = that.unitType;
        this.description = that.description;

        this.parameters = createParameters(that.parameters);
    }

    public String toString()
    {
        String newline = System.getProperty("line.separator");
        // Field values are appended as they are and a null prints as null; e.g. metric heap, unit
        // bytes and enabled true give <metric-name>heap</metric-name>,
        // <unit-type>bytes</unit-type> and <enabled>true</enabled>, each on its own line.
        StringBuffer mmtDescr =
                new StringBuffer("<measurement>").append(newline).append("<metric-name>").append(getMetricName()).append("</metric-name>").append(newline)
                .append("<collector-name>").append(getCollectorName()).append("</collector-name>").append(newline)
                .append("<unit-type>").append(getUnitType()).append("</unit-type>").append(newline)
                .append("<description>").append(getDescription()).append("</description>").append(newline)
                .append("<enabled>").append(isEnabled()).append("</enabled>").append(newline);
        // Each parameter appends its own text after the enabled line and before the closing tag.
        Collection params = getParameters().getParameters();
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            Parameters.Parameter parameter = (Parameters.Parameter) iter.next();
            mmtDescr.append(parameter.toString());
        }
        mmtDescr.append("</measurement>").append(newline);
        return mmtDescr.toString();
    }

    protected Parameters createParameters()
    {
        return new Parameters();
    }

    protected Parameters createParameters(Parameters that)
    {
        return new Parameters(that);
    }

    public String getMetricName()
    {
        return this.metricName;
    }

    public String getCollectorName()
    {
        return this.collectorName;
    }

    public String getUnitType()
    {
        return this.unitType;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public Parameters getParameters()
    {
        return this.parameters;
    }

    protected String metricName;
    protected String collectorName;
    protected String unitType;
    protected String description;
    /**
     * Defaults to false for a descriptor built with the no-argument constructor.
     */
    protected boolean enabled;

    protected final Parameters parameters;
}
