package com.sydalia.javaperf.lib.aggregator;

/**
 * Data that a data source hands to the aggregator, sent with the global data.
 */
public interface AggregatorData {
    /**
     * Appends this data as XML, indented by the given number of levels.
     */
    public void appendXML(StringBuffer sb, int indent);
}
