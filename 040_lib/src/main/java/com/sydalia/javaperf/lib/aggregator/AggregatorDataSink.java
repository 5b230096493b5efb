package com.sydalia.javaperf.lib.aggregator;

/**
 * Receives the data of the aggregator data sources.
 */
public interface AggregatorDataSink {
    public void registerDataSource(AggregatorDataSource source);

    /**
     * Receives one piece of a source's data; sources call it from their collectData.
     */
    public void sendData(AggregatorData data);
}
