/*
 * Editable GroupDescriptor that sets the group name and adds measurements, copying every
 * measurement as a MutableMeasurementDescriptor through the overridden factory.
 */
package com.sydalia.javaperf.metrics.plugin.management;

public class MutableGroupDescriptor extends GroupDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableGroupDescriptor()
    {
        super();
    }

    public MutableGroupDescriptor(
            GroupDescriptor that)
    {
        super(that);
    }

    protected MeasurementDescriptor createMeasurementDescriptor(
            MeasurementDescriptor that)
    {
        return new MutableMeasurementDescriptor(that);
    }

    public void setGroupName(
            String groupName)
    {
        this.groupName = groupName;
    }

    public void addMeasurementDescriptor(
            MeasurementDescriptor measurementDescriptor) {
        // The argument itself is never stored; the list receives a new
        // MutableMeasurementDescriptor built from it, so later edits to the argument's own fields
        // do not reach the group.
        measurementDescriptor = createMeasurementDescriptor(measurementDescriptor);
        this.measurementDescriptors
            .add(createMeasurementDescriptor(measurementDescriptor));
}
}
