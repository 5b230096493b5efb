/*
 * Supplies a metric with the class loader and descriptor it runs under; either accessor may throw
 * CollectorException.
 */
package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;

/**
 * MetricContext
 */
public interface MetricContext {
	ClassLoader getClassLoader() throws CollectorException;
	MetricDescriptor getMetricDescriptor() throws CollectorException;
}
