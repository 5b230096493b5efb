/*
 * Editable worker-thread descriptor. The collector references and groups added through it are
 * copied by the create hooks into MutableCollectorReference and MutableGroupDescriptor.
 * MutableCollectorReference in turn overrides both createParameters hooks to give
 * MutableParameters, which getMutableParameters then casts back. The setters write the inherited
 * fields directly.
 */
package com.sydalia.javaperf.metrics.plugin.management;

/**
 * Editable worker (task) configuration; every added or copied child becomes a Mutable* copy, never
 * the caller's instance.
 */
public class MutableTaskDescriptor extends MetricsWorkerThreadDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableTaskDescriptor()
    {
        super();
    }


    public MutableTaskDescriptor(
            MetricsWorkerThreadDescriptor that)
    {
        super(that);
    }


    protected CollectorReference createCollectorReference(
            CollectorReference that)
    {
        return new MutableCollectorReference(that);
    }

    protected GroupDescriptor createGroupDescriptor(
            GroupDescriptor that)
    {
        return new MutableGroupDescriptor(that);
    }


    /**
     * Assigns the inherited flag directly.
     */
    public void setEnabled(
            boolean enabled)
    {
        this.enabled = enabled;
    }

    public void addCollectorReference(
            CollectorReference collectorReference)
    {
        // The stored reference is a new MutableCollectorReference built from the argument, not the
        // argument itself.
        this.collectorReferences.add(createCollectorReference(collectorReference));
    }

    public void addGroupDescriptor(
            GroupDescriptor groupDescriptor)
    {
        this.groupDescriptors.add(createGroupDescriptor(groupDescriptor));
    }


    /**
     * Editable collector reference whose parameters are always MutableParameters.
     */
    public static class MutableCollectorReference
        extends CollectorReference
    {
        private static final long serialVersionUID = 1L;

        public MutableCollectorReference()
        {
            super();
        }

        public MutableCollectorReference(
                CollectorReference that)
        {
            super(that);
        }

        /**
         * With no source, an empty MutableParameters is created; the overload with a source copies
         * it into a MutableParameters.
         */
        protected Parameters createParameters()
        {
            return new MutableParameters();
        }

        protected Parameters createParameters(Parameters that)
        {
            return new MutableParameters(that);
        }

        /**
         * The name, type and version setters assign the inherited fields without validation.
         */
        public void setCollectorName(
                String collectorName)
        {
            this.collectorName = collectorName;
        }

        public void setCollectorType(
                String collectorType)
        {
            this.collectorType = collectorType;
        }

        public void setCollectorVersion(
                String collectorVersion)
        {
            this.collectorVersion = collectorVersion;
        }

        public MutableParameters getMutableParameters()
        {
            // The cast throws ClassCastException if parameters was set to anything other than a
            // MutableParameters.
            return (MutableParameters) this.parameters;
        }
    }
}
