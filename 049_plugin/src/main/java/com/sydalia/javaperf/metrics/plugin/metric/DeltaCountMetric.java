package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;

/**
 * DeltaCountMetric
 */
public class DeltaCountMetric extends AbstractMetric {

	/**
	 * evaluate()
	 * @param database
	 * @param resultsTable
	 * @throws CollectorException
	 * @see Metric#evaluate(Database,Table)
	 */
	public void evaluate(Database database, Table resultsTable)
			throws CollectorException {

		// get the current dataset
		Table currentTable = database.getCurrentTable(this.getMetricDescriptor().getMetricName());

		// traverse data points from current table
		for (Iterator iter=currentTable.iterator(); iter.hasNext(); ) {

			// declare values
			double resultNumerator   = -1;
			// Rows without a previous sample are skipped, so the first collection of a key
			// produces no output.
			double prevNumerator   = -1;
			double currentNumerator   = -1;
			
			// initialize row
			Row current = (Row) iter.next();
			// Column 1 holds the counter; its string form is parsed, so any value whose toString
			// is a number works.
			Object rowid[] = current.getKey();

			// set current numerator
			currentNumerator = new Double(current.getObject(1).toString()).doubleValue();

			// get previous row, may not exist
			Row previous = database.getPreviousTable(this.getMetricDescriptor().getMetricName()).findByPrimaryKey(rowid);
			if (previous!=null) {
				// set other values
				prevNumerator   = new Double(previous.getObject(1).toString()).doubleValue();
				// Example: previous 120, current 150 gives 30. A drop, such as a counter reset, is
				// logged and the row is dropped instead of reported as negative.
				resultNumerator   = currentNumerator - prevNumerator ;

				// assure numbers are not negative
				if (resultNumerator<0) {
					trace.log(TraceLevel.ERROR, 
						rowid[0].toString() + this.getMetricDescriptor().getMetricName() + "result numerator cannot be negative: " + resultNumerator);
					trace.log(TraceLevel.ERROR, 
							rowid[0].toString() + this.getMetricDescriptor().getMetricName() + "current numerator value: " + currentNumerator);		
					trace.log(TraceLevel.ERROR, 
							rowid[0].toString() + this.getMetricDescriptor().getMetricName() +  "previous numerator value: " + prevNumerator);								
					
					// go to next row
					continue;
				}

				// create a new row and set values
				Row resultRow = resultsTable.add(rowid);
				resultRow.setObject(1, new Double(resultNumerator));
				// Column 2 is fixed at 1, so a delta count has the same numerator/denominator
				// shape as a mean.
				resultRow.setObject(2, new Double(1));
			
				// copy non-null attributes to result table
				for (int i=3; i<currentTable.getColumnCount(); i++) {
					// Columns 3 and up are attributes copied from the current row; nulls are
					// skipped and leave the result column unset.
					Object value = current.getObject(i);
					if (value!=null) {
						resultRow.setObject(i, value);
					}
				}
			
				// report
				trace.log(TraceLevel.VERBOSE, 
					rowid[0].toString() + this.getMetricDescriptor().getMetricName()+"," + prevNumerator  + "," + resultNumerator);
			} else {
				trace.log(TraceLevel.VERBOSE, "previous value is null: " + this.getMetricDescriptor().getMetricName());		
			}
		}
	}
}
