package com.sydalia.javaperf.lib.aggregator;

/**
 * A source of data that the aggregator collects on each aggregation.
 */
public interface AggregatorDataSource {
    /**
     * Collects the source's current data and sends it to the sink.
     */
    public void collectData(AggregatorDataSink sink);
}
