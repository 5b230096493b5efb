/*
 * Describes a metrics collector: its connectors, metrics and schemas in three lists, a name index
 * over the schemas, a home directory and a class path set. Lists are exposed only as read-only
 * views, and subclasses fill them through the protected fields. The copy constructor duplicates
 * entries through the overridable create factories and remaps the name index onto the copies, so
 * the copy's index points only at its own schema objects.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetricsCollectorDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MetricsCollectorDescriptor()
    {
        super();
    }

    /**
     * Copy constructor. Lists are copied through the overridable factories;
     * schemaDescriptorByName is rebuilt to point at the copied schemas;
     * collectorHome and classPath are not copied.
     */
    public MetricsCollectorDescriptor(
            MetricsCollectorDescriptor that)
    {
        super();

        // Connectors and metrics are copied in source order, so positions match between source and
        // copy.
        Iterator connectorIterator = that.connectorDescriptors.iterator();
        while (connectorIterator.hasNext())
        {
            ConnectorDescriptor connectorDescriptor =
                    (ConnectorDescriptor)connectorIterator.next();
            this.connectorDescriptors.add(
                    createConnectorDescriptor(connectorDescriptor));
        }

        Iterator metricIterator = that.metricDescriptors.iterator();
        while (metricIterator.hasNext())
        {
            MetricDescriptor metricDescriptor =
                    (MetricDescriptor)metricIterator.next();
            this.metricDescriptors.add(
                    createMetricDescriptor(metricDescriptor));
        }

        Iterator schemaIterator = that.schemaDescriptors.iterator();
        while (schemaIterator.hasNext())
        {
            SchemaDescriptor schemaDescriptor =
                    (SchemaDescriptor)schemaIterator.next();
            SchemaDescriptor schemaCopy = createSchemaDescriptor(schemaDescriptor);
            this.schemaDescriptors.add(schemaCopy);
            // Scans the whole source index for keys bound to this exact schema object, so if names
            // a and b both map to schema S, both get the copy S'; index entries whose schema is
            // not in the list are dropped. Cost grows with schemas times index entries.
            Iterator nameIterator = that.schemaDescriptorByName.entrySet().iterator();
            while (nameIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)nameIterator.next();
                if (entry.getValue() == schemaDescriptor)
                {
                    this.schemaDescriptorByName.put(entry.getKey(), schemaCopy);
                }
            }
        }
    }

    /**
     * Keeps no change state; it reports no change even after additions.
     */
    public boolean isChanged()
    {
        return
                false;
    }

    protected ConnectorDescriptor createConnectorDescriptor(
            ConnectorDescriptor that)
    {
        return new ConnectorDescriptor(that);
    }

    protected MetricDescriptor createMetricDescriptor(
            MetricDescriptor that)
    {
        return new MetricDescriptor(that);
    }

    protected SchemaDescriptor createSchemaDescriptor(
            SchemaDescriptor that)
    {
        return new SchemaDescriptor(that);
    }


    public File getCollectorHome()
    {
        return this.collectorHome;
    }

    public List getConnectorDescriptors()
    {
        return this.unmodifiableConnectorDescriptors;
    }

    public List getMetricDescriptors()
    {
        return this.unmodifiableMetricDescriptors;
    }

    public List getSchemaDescriptors()
    {
        return this.unmodifiableSchemaDescriptors;
    }

    public SchemaDescriptor getSchemaDescriptor(
            String name)
    {
        // Returns null for an unknown name, or for a name mapped to null.
        return
                (SchemaDescriptor)schemaDescriptorByName.get(name);
    }

    protected void setCollectorHome(
            File collectorHome)
    {
        // Also adds the home directory to the class path; replacing the home later leaves the old
        // directory there.
        this.collectorHome = collectorHome;
        addClassPath(collectorHome);
    }

    public void addClassPath(File path)
    {
        this.classPath.add(path);
    }

    /**
     * Adds every element of the set; duplicates collapse since classPath is a HashSet, and a null
     * set throws NullPointerException.
     */
    public void addClassPath(Set path)
    {
        this.classPath.addAll(path);
    }

    public Set getClassPath()
    {
        // Wraps the live set afresh on each call, so later additions are visible through a view
        // returned earlier.
        return Collections.unmodifiableSet(this.classPath);
    }

    protected File collectorHome;

    protected final List connectorDescriptors = new LinkedList();
    private final List unmodifiableConnectorDescriptors =
            Collections.unmodifiableList(this.connectorDescriptors);

    protected final List metricDescriptors = new LinkedList();
    private final List unmodifiableMetricDescriptors =
            Collections.unmodifiableList(this.metricDescriptors);

    protected final List schemaDescriptors = new LinkedList();
    private final List unmodifiableSchemaDescriptors =
            Collections.unmodifiableList(this.schemaDescriptors);

    /**
     * Values are expected to be the same objects held in schemaDescriptors, since the copy
     * constructor matches them by identity.
     */
    protected final Map schemaDescriptorByName = new HashMap();

    /**
     * Not final, so a subclass can replace the whole set.
     */
    protected Set classPath = new HashSet();
}
