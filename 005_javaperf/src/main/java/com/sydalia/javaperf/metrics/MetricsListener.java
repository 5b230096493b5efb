package com.sydalia.javaperf.metrics;

import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;

/**
 * Interface that is notified when metrics data is available.
 * @see Engine#collect(long,int,MetricsListener)
 */
public interface MetricsListener {

    /**
     * Called by the Engine with each batch of metrics gathered by collect.
     */
    void metricsEvent(AppServerMetrics metrics);
}
