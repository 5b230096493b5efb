package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * J2EEStatMetric
 */
public class J2EEStatMetric extends AbstractMetric {
	
	/** trace */
	private static final Trace trace = Trace.getInstance(J2EEStatMetric.class);
	
	/**
	 * evaluate()
	 * @param database
	 * @param results
	 * @throws CollectorException
	 * @see Metric#evaluate(Database,Table)
	 */
	public void evaluate(Database database, Table results)
			throws CollectorException {
		
		// get the current dataset
		Table currentTable = database.getCurrentTable(this.getMetricDescriptor().getMetricName());
		
		// traverse data points from current table
		for (Iterator iter=currentTable.iterator(); iter.hasNext(); ) {
			// Declared outside the try so the error trace can name the configured method and
			// statistic.
			String method = null;
			String statName = null;
			// Each row has its own try, so one bad row is traced and the others are still
			// evaluated.
			try {
				// initialize row
				Row current = (Row) iter.next();
				Object rowid[] = current.getKey();

				// get the stats object
				Object stats = current.getObject(1);

				// non iterative stats
				Properties props = getMetricDescriptor().getProperties();
				method = props.getString("method-name");
				statName = props.getString("stat-name");

				// A null value, when no statistic matches, makes toString throw; that row is then
				// traced and produces no result.
				Object value = getValue(stats, statName, method);

				// create a new row and set values
				Row resultRow = results.add(rowid);
				// The value must print as an integer, because Long parsing rejects text such as
				// "12.5".
				resultRow.setObject(1, new Long(value.toString()));

			} catch (Throwable t) {
				trace.log(TraceLevel.ERROR,this,"unexpected",t,
					new Object[]{"metric.name",
							this.getMetricDescriptor().getMetricName(),
							"method-name",
							method,
							"stat-name",
							statName});
			}
		}
	}
	
	/**
	 * getValue(Object, String, String)
	 * @param stats
	 * @param statName
	 * @param method
	 * @return value of the named statistic, or null
	 * @throws Exception
	 */
	protected Object getValue(Object stats,
							 String statName,
							 String method) throws Exception {
		Object value = null;
		trace.log(TraceLevel.DEBUG, this,"stats.class", new Object[]{"name",stats.getClass().getName()});
		// getMethod throws NoSuchMethodException rather than returning null, so a stats object
		// without getStatistics fails here.
		Method genericMethod = stats.getClass().getMethod("getStatistics");
		if (genericMethod != null) {
			// iterate over statistics
			Object[] j2eeStats = (Object[]) genericMethod.invoke(stats);
				for (int i=0; i < j2eeStats.length; i++) {
					// Each statistic is matched by its getName result; the first matching name is
					// used.
					String j2eeStatName = (String) j2eeStats[i].getClass().getMethod("getName").invoke(j2eeStats[i]);
					if (statName.equals(j2eeStatName)) {
						// call method name
						Method getMethod = j2eeStats[i].getClass().getMethod(method);
						if (getMethod != null) {
							value = getMethod.invoke(j2eeStats[i]);
							break;
						}
					}
				}
		} else {
			// method not found
			trace.log(TraceLevel.ERROR,this,"method.notfound",new Object[]{"name",method});
		}
		return value;
	}
}
