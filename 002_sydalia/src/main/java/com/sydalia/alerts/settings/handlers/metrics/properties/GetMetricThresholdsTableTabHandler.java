package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricCompactDetailsHandler;

/**
 * The tab of the metric's thresholds as the table of the thresholds tab: the metric's settings on the instance, as GetMetricCompactDetailsHandler reads
 * them.
 */
public class GetMetricThresholdsTableTabHandler extends GetMetricCompactDetailsHandler
{
}
