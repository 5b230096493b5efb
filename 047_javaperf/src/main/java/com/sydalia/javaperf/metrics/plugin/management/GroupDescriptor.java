/*
 * Holds a named group of measurement descriptors and renders it as XML-like text. The list is
 * exposed only through a read-only view; entries come from the copy constructor, which copies each
 * one through the overridable createMeasurementDescriptor, or from subclasses such as
 * MutableGroupDescriptor.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GroupDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public GroupDescriptor()
    {
        super();
    }

    public String toString()
    {
        // Lines end with the platform separator, so the text differs between Windows and Unix
        // hosts.
        String newline = System.getProperty("line.separator");
        StringBuffer groupStr =
                new StringBuffer("<group>").append(newline)
                    .append("<name>").append(getGroupName()).append("</name>").append(newline);
        // Each measurement appends its own block, so measurement elements nest between the name
        // line and the closing tag.
        Iterator mmtDescr = measurementDescriptors.iterator();
        while (mmtDescr.hasNext()) {
            MeasurementDescriptor measurementDescriptor = (MeasurementDescriptor)mmtDescr.next();
            groupStr.append(measurementDescriptor.toString());
            }
        groupStr.append("</group>").append(newline);
        return groupStr.toString();
    }

    public GroupDescriptor(
            GroupDescriptor that)
    {
        super();

        this.groupName = that.groupName;

        // Each measurement is copied through the factory rather than shared, so later edits to the
        // source group's measurement fields do not reach this one.
        Iterator measurementIterator = that.measurementDescriptors
                .iterator();
        while (measurementIterator.hasNext())
        {
            MeasurementDescriptor measurementDescriptor = (MeasurementDescriptor) measurementIterator
                    .next();
            this.measurementDescriptors
                    .add(createMeasurementDescriptor(measurementDescriptor));
        }
    }

    protected MeasurementDescriptor createMeasurementDescriptor(
            MeasurementDescriptor that)
    {
        return new MeasurementDescriptor(that);
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    public List getMeasurementDescriptors()
    {
        // Read-only view backed by the live list, so later additions show through it.
        return this.unmodifiableMeasurementDescriptors;
    }

    protected String groupName;

    protected final List measurementDescriptors = new LinkedList();
    private final List unmodifiableMeasurementDescriptors = Collections
            .unmodifiableList(this.measurementDescriptors);
}
