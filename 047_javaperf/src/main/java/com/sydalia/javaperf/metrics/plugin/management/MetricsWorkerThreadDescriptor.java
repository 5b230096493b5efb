/*
 * Describes the measurement work for one thread: an enabled flag, a list of collector references
 * and a list of measurement groups, plus the nested CollectorReference type. Both lists are
 * exposed as read-only views and filled through the protected fields or the copy constructor.
 * toString renders a measurements element whose enabled attribute carries the flag, followed by
 * each collector block and then each group block, so its output nests the text of
 * CollectorReference and GroupDescriptor.toString.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MetricsWorkerThreadDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public MetricsWorkerThreadDescriptor()
    {
        super();
    }


    /**
     * Deep copy of references and groups through the overridable factories; the enabled flag is
     * copied as well.
     */
    public MetricsWorkerThreadDescriptor(
            MetricsWorkerThreadDescriptor that)
    {
        super();

        this.enabled = that.enabled;

        // References are copied before groups; order inside each list follows the source.
        Iterator collectorReferenceIterator = that.collectorReferences
                .iterator();
        while (collectorReferenceIterator.hasNext())
        {
            CollectorReference collectorReference = (CollectorReference) collectorReferenceIterator
                    .next();
            this.collectorReferences
                    .add(createCollectorReference(collectorReference));
        }

        Iterator groupDescriptorIterator = that.groupDescriptors.iterator();
        while (groupDescriptorIterator.hasNext())
        {
            GroupDescriptor groupDescriptor = (GroupDescriptor) groupDescriptorIterator
                    .next();
            this.groupDescriptors.add(createGroupDescriptor(groupDescriptor));
        }
    }

    public String toString()
    {
        String newline = System.getProperty("line.separator");
        StringBuffer measurements = new StringBuffer();
        // Example: a disabled descriptor with no references or groups yields <measurements
        // enabled="false"> and </measurements> on two lines.
        measurements.append("<measurements").append(
                " enabled=\"").append(isEnabled()).append("\">").append(newline);

        // Reads through the getters, so a subclass overriding them changes what is rendered.
        List collectorReferences = getCollectorReferences();
        Iterator iCollectorReferences = collectorReferences.iterator();
        while (iCollectorReferences.hasNext()) {
            CollectorReference reference = (CollectorReference) iCollectorReferences.next();
            measurements.append(reference.toString());
        }
        List groupDescriptors = getGroupDescriptors();
        Iterator iGroupDescriptors = groupDescriptors.iterator();
        while (iGroupDescriptors.hasNext()) {
            GroupDescriptor groupDescriptor = (GroupDescriptor) iGroupDescriptors.next();
            measurements.append(groupDescriptor.toString());
        }
        measurements.append("</measurements>").append(newline);
        return measurements.toString();
    }

    /**
     * Holds no change state; the result is false after any copy or modification.
     */
    public boolean isChanged()
    {
        return
                false;
    }

    /**
     * Overridable factories used only by the copy constructor to copy each entry.
     */
    protected CollectorReference createCollectorReference(
            CollectorReference that)
    {
        return new CollectorReference(that);
    }

    protected GroupDescriptor createGroupDescriptor(
            GroupDescriptor that)
    {
        return new GroupDescriptor(that);
    }

    public List getCollectorReferences()
    {
        return this.unmodifiableCollectorReferences;
    }

    public List getGroupDescriptors()
    {
        return this.unmodifiableGroupDescriptors;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    protected final List collectorReferences = new LinkedList();
    private final List unmodifiableCollectorReferences =
            Collections.unmodifiableList(this.collectorReferences);

    /**
     * Starts false, so a descriptor built with the no-argument constructor is disabled until code
     * sets it.
     */
    protected boolean enabled = false;

    protected final List groupDescriptors = new LinkedList();
    private final List unmodifiableGroupDescriptors = Collections
            .unmodifiableList(this.groupDescriptors);


    /**
     * Points a worker thread at a collector by name, type and version, with its own Parameters set
     * built through overridable createParameters factories; it renders itself as a collector
     * element.
     */
    public static class CollectorReference
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public CollectorReference()
        {
            super();

            this.parameters = createParameters();
        }

        public String toString()
        {
            String newline = System.getProperty("line.separator");
            // Example: name c1, type jvm, version 1.0 and no parameters give <collector>,
            // <name>c1</name>, <type>jvm</type>, <version>1.0</version> and </collector>, each on
            // its own line; null fields print as null.
            StringBuffer collectorString =
                    new StringBuffer("<collector>").append(newline)
                        .append("<name>").append(getCollectorName()).append("</name>").append(newline)
                        .append("<type>").append(getCollectorType()).append("</type>").append(newline)
                        .append("<version>").append(getCollectorVersion()).append("</version>").append(newline);
            Collection params = getParameters().getParameters();
            Iterator iter = params.iterator();
            while (iter.hasNext()) {
                Parameters.Parameter parameter = (Parameters.Parameter) iter.next();
                collectorString.append(parameter.toString());
            }
            collectorString.append("</collector>").append(newline);
            return collectorString.toString();
        }

        /**
         * Copies name, type and version and builds the parameter copy through
         * createParameters(that.parameters).
         */
        public CollectorReference(
                CollectorReference that)
        {
            super();

            this.collectorName = that.collectorName;
            this.collectorType = that.collectorType;
            this.collectorVersion = that.collectorVersion;

            this.parameters = createParameters(that.parameters);
        }

        protected Parameters createParameters()
        {
            return new Parameters();
        }

        protected Parameters createParameters(Parameters that)
        {
            return new Parameters(that);
        }

        public String getCollectorName()
        {
            return this.collectorName;
        }

        public String getCollectorType()
        {
            return this.collectorType;
        }

        public String getCollectorVersion()
        {
            return this.collectorVersion;
        }

        public Parameters getParameters()
        {
            return this.parameters;
        }

        /**
         * Protected and without setters here, so they are filled by subclasses or same-package
         * code.
         */
        protected String collectorName;
        protected String collectorType;
        protected String collectorVersion;

        protected final Parameters parameters;
    }
}
