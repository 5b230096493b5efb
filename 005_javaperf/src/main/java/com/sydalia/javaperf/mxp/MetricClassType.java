/*
 * Defines a closed set of metric kinds as typesafe constants, each pairing a short type name with
 * the fully qualified name of the metric class that computes it. Constants compare equal by type
 * name and can be looked up from a class name by its suffix. getMetricTypes lists them in
 * alphabetical order.
 */
package com.sydalia.javaperf.mxp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class defines all metric class types.
 */
public final class MetricClassType
    implements
        Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final MetricClassType PASS_THRU =
        new MetricClassType(
            "PASS_THRU",
            "com.sydalia.javaperf.metrics.plugin.metric.PassThruMetric" );
    public static final MetricClassType DELTA =
        new MetricClassType(
            "DELTA",
            "com.sydalia.javaperf.metrics.plugin.metric.DeltaCountMetric" );
    public static final MetricClassType MEAN =
        new MetricClassType(
            "MEAN",
            "com.sydalia.javaperf.metrics.plugin.metric.MeanMetric" );
    public static final MetricClassType BSH =
        new MetricClassType(
            "BSH",
            "com.sydalia.javaperf.metrics.plugin.metric.BSHMetric" );
    public static final MetricClassType J2EE_STAT =
        new MetricClassType(
            "J2EE_STAT",
            "com.sydalia.javaperf.metrics.plugin.metric.J2EEStatMetric" );
    public static final MetricClassType ABSOLUTE_COUNT =
        new MetricClassType(
            "ABSOLUTE_COUNT",
            "com.sydalia.javaperf.metrics.plugin.metric.AbsoluteCountMetric" );

    public final String type;
    private String className;

    /**
     * The private constructor keeps other classes from creating new constants. The type also
     * serves as the display text returned by toString.
     */
    private MetricClassType( String type, String className )
    {
        this.type = type;
        this.className = className;
    }

    public String getClassName()
    {
        return className;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object that )
    {
        // Anything that is not a MetricClassType, including null, falls through to Object
        // identity, so it is never equal to a constant.
        if ( that instanceof MetricClassType )
            return equals( (MetricClassType)that );
        else
            return super.equals( that );
    }

    public boolean equals( MetricClassType that )
    {
        if ( that == this )
            return true;

        if ( that == null )
            return false;

        // Two instances match when both type names are null or the names are equal, so a
        // deserialized copy of DELTA still equals DELTA.
        return this.type == that.type
            || ( this.type != null && this.type.equals( that.type ) );
    }

    public static MetricClassType findByClassName(String className) {
        // Matching is by suffix, so "a.b.MeanMetric" gives MEAN and any unrecognized name gives
        // PASS_THRU. A null argument throws NullPointerException.
        if (className.endsWith("PassThruMetric"))
            return PASS_THRU;
        else if (className.endsWith("AbsoluteCountMetric"))
            return ABSOLUTE_COUNT;
        else if (className.endsWith("BSHMetric"))
            return BSH;
        else if (className.endsWith("DeltaCountMetric"))
            return DELTA;
        else if (className.endsWith("J2EEStatMetric"))
            return J2EE_STAT;
        else if (className.endsWith("MeanMetric"))
            return MEAN;
        else
            return PASS_THRU;
    }
    
    public String
        toString( )
    {
        return type;
    }

    private static final MetricClassType [] metricTypes =
        new MetricClassType []
        {
            PASS_THRU, ABSOLUTE_COUNT, BSH, DELTA, J2EE_STAT, MEAN
        };

    static
        public MetricClassType []
        getMetricTypes( )
    {
        // Sorts the shared static array in place by type name and returns that same array, so the
        // order becomes ABSOLUTE_COUNT, BSH, DELTA, J2EE_STAT, MEAN, PASS_THRU.
        Arrays.sort(
            metricTypes,
            new Comparator( )
            {
                public int compare( Object o1, Object o2 )
                {
                    return
                        ((MetricClassType)o1).toString( ).compareTo(
                            ((MetricClassType)o2).toString( ) );
                }
            }
        );
        return metricTypes;
    }
}
