package com.sydalia.javaperf.log.plugin.aggregator;

import com.sydalia.javaperf.lib.aggregator.GlobalData;

/**
 * Interface to notify all listeners of data received.
 * @see Aggregator
 */
public interface AggregationListener
{
    /**
     * Send the globalData to the listeners.
     * @param globalData the aggregated global data.
     */
    public void sendAggregatedData(GlobalData globalData);
}
