package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricCompactDetailsHandler;

/**
 * The tab of the metric's thresholds (warning, critical, include and exclude lists, least value to sample): the metric's settings on the instance, as GetMetricCompactDetailsHandler reads
 * them.
 */
public class GetMetricThresholdsTabHandler extends GetMetricCompactDetailsHandler
{
}
