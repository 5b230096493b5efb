package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * PassThruMetric
 */
public class PassThruMetric extends AbstractMetric {
	
	/**
	 * Constructor
	 */
	public PassThruMetric() {
	}

    //
    // Public
    //
    
	/**
	 * evaluate()
	 * @param database
	 * @param resultsTable
	 * @throws CollectorException
	 * @see Metric#evaluate(Database,Table)
	 */
	public void evaluate(Database database, Table resultsTable)
			throws CollectorException {
		
		// Same behaviour as AbsoluteCountMetric: the current table is copied unchanged.
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{
			"evaluate()",
			"metric",
			this.getMetricDescriptor().getMetricName()});
		
		// copy the current table contents to the results table
		resultsTable.load(database.getCurrentTable(this.getMetricDescriptor().getMetricName()));
	}
}
