package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.table.Table;

/**
 * Metric
 */
public interface Metric {
	
	/**
	 * setMetricContext(MetricContext)
	 * @param metricContext
	 * @throws CollectorException
	 */
	void setMetricContext(MetricContext metricContext) 
			throws CollectorException;
	
	/**
	 * getMetricDescriptor()
	 * @return {@link MetricDescriptor}
	 * @throws CollectorException
	 */
	MetricDescriptor getMetricDescriptor() 
			throws CollectorException;
	
	/**
	 * initialize()
	 * @throws CollectorException
	 */
	void initialize()
			throws CollectorException;
	
	/**
	 * evaluate(Database, Table)
	 * @param database
	 * @param resultsTable
	 * @throws CollectorException
	 */
	void evaluate(Database database, Table resultsTable)
			throws CollectorException;

	/**
	 * destroy()
	 * @throws CollectorException
	 */
	void destroy()
			throws CollectorException;
}
