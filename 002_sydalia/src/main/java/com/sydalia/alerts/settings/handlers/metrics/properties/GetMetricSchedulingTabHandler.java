package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricCompactDetailsHandler;

/**
 * The tab of the metric's scheduling (sampling rate and period, timing base, planned downtime): the metric's settings on the instance, as GetMetricCompactDetailsHandler reads
 * them.
 */
public class GetMetricSchedulingTabHandler extends GetMetricCompactDetailsHandler
{
}
