package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * AbsoluteCountMetric
 */
public class AbsoluteCountMetric extends AbstractMetric {
	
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
		// Pass-through metric: the current table is copied into the results table unchanged, with
		// no comparison against the previous sample.
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{
			"evaluate()",
			"metric",
			this.getMetricDescriptor().getMetricName()});
		
		// copy the current table contents to the results table
		resultsTable.load(database.getCurrentTable(this.getMetricDescriptor().getMetricName()));
	}
}
