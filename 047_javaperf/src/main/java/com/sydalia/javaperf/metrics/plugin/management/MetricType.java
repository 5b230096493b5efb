/*
 * Type-safe enumeration of metric kinds with exactly two instances, DEFAULT and J2EE_STAT; the
 * private constructor prevents any others.
 */
package com.sydalia.javaperf.metrics.plugin.management;

public final class MetricType
{
    private MetricType(String type)

    {
        this.type = type;
    }


    public boolean equals(Object obj)
    {
        if (obj instanceof MetricType)
        {
            MetricType that = (MetricType) obj;
            return this.equals(that);
        }

        return super.equals(obj);
    }

    public boolean equals(MetricType that)
    {
        if (that == this)
        {
            return true;
        }

        if (that == null)
        {
            return false;
        }

        // Equal when both strings are the same reference, including both null, or equal by
        // content.
        return this.type == that.type ||
                this.type != null && this.type.equals(that.type);
    }

    public String toString()
    {
        // Returns the raw type string, e.g. DEFAULT.
        return this.type;
    }

    public final String type;


    public final static MetricType DEFAULT =
            new MetricType("DEFAULT");

    public final static MetricType J2EE_STAT =
            new MetricType("J2EE_STAT");
}
