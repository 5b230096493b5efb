/*
 * Turns cumulative numerator and denominator counters into per-interval deltas for a mean. For
 * each row of the current table it looks up the row with the same key in the previous table. It
 * subtracts the column 1 and column 2 values and adds a result row holding both differences plus
 * the current row's non-null columns from index 3 on. Rows with no previous match, or with either
 * difference negative, produce no result row and are only traced at verbose level.
 */
package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;

/**
 * MeanMetric
 */
public class MeanMetric extends AbstractMetric {
	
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
		
		// get the current dataset
		Table currentTable = database.getCurrentTable(this.getMetricDescriptor().getMetricName());

		// traverse data points from current table
		for (Iterator iter=currentTable.iterator(); iter.hasNext(); ) {
			// declare values
			double resultNumerator     = -1;
			double resultDenominator   = 1;
			double prevNumerator       = -1;
			double prevDenominator     = -1;
			double currentNumerator    = -1;
			double currentDenominator  = -1;

			// initialize row
			Row current = (Row) iter.next();
			Object rowid[] = current.getKey();

			// set current values
			currentNumerator = new Double(current.getObject(1).toString()).doubleValue();
			// Both columns are parsed from their toString text as doubles, so a null cell throws
			// NullPointerException and non-numeric text throws NumberFormatException, and either
			// one escapes evaluate.
			currentDenominator = new Double(current.getObject(2).toString()).doubleValue();		
			
			// get previous row, may not exist
			Row previous = database.getPreviousTable(this.getMetricDescriptor().getMetricName()).findByPrimaryKey(rowid);
			// A key with no row in the previous table has no baseline to subtract from, so it
			// yields no result.
			if (previous!=null) {
				// set other values
				prevNumerator       = new Double(previous.getObject(1).toString()).doubleValue();
				prevDenominator     = new Double(previous.getObject(2).toString()).doubleValue();				
				// Example: current 150 over 10 and previous 100 over 6 give a numerator of 50 and
				// a denominator of 4.
				resultNumerator     = currentNumerator - prevNumerator;
				resultDenominator   = currentDenominator - prevDenominator;
					
				// assure numbers are not negative
				if (resultNumerator<0 || resultDenominator<0) {
					// A negative difference, such as a current 40 minus a previous 55 giving -15,
					// means a counter dropped, so the row is skipped after all six values are
					// traced.
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " result numerator value: " + resultNumerator);
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " current numerator value: " + currentNumerator);			
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " previous numerator value: " + prevNumerator);									
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " result denominator value: " + resultDenominator);
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " current denominator value: " + currentDenominator);			
					trace.log(TraceLevel.VERBOSE, this.getMetricDescriptor().getMetricName() + " previous denominator value: " + prevDenominator);									
					
					// go to next row
					continue;
				}

				// divide by 0
				if (resultDenominator==0) {
					// A zero denominator delta is stored as 1, so the result pair never holds a
					// zero denominator; for example, 30 over 10 both times is stored as 0 over 1.
					resultDenominator = 1;
				}
			
				// create a new row and set values
				Row resultRow = resultsTable.add(rowid);
				resultRow.setObject(1, new Double(resultNumerator));
				resultRow.setObject(2, new Double(resultDenominator));

				// copy non-null attributes to result table
				for (int i=3; i<currentTable.getColumnCount(); i++) {
					// Columns from index 3 up to the current table's column count are copied, and
					// null cells are left untouched in the new row.
					Object value = current.getObject(i);
					if (value!=null) {
						resultRow.setObject(i, value);
					}
				}
			
				// report
				trace.log(TraceLevel.VERBOSE, 
					this.getMetricDescriptor().getMetricName()+","
					+ prevNumerator + "," + currentNumerator + "," + 
					prevDenominator + "," + currentDenominator);
			} else {
				// Only the metric name is traced here, not the unmatched row key.
				trace.log(TraceLevel.VERBOSE, "previous value is null: " + this.getMetricDescriptor().getMetricName());
			}
		}
	}
}
