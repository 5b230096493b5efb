/*
 * Converts the application-server metrics found in the global data into metric records through the
 * loader, in two passes: first the flat metric list, then every group, each instance of that
 * group, and each metric of that instance. In both passes a value is the numerator divided by the
 * denominator, rounded half up to three decimals. An entry is skipped, with a diagnostic trace,
 * when it has no instance name or falls outside the DataLoader counter range. Each stored record
 * is keyed by a hash of group name plus "." plus metric name and named by the text after the last
 * dot. The class keeps no state between calls apart from its static trace and key constants.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.MetricDBHandle;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.FlatMetricsInfos;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.math.BigDecimal;
import java.util.Iterator;

/**
 * This unit generates metrics from the application server metrics found in the global data. 
 */
public class MetricsProcessor implements GlobalDataProcessingUnit {
    
	private static final Trace trace = Trace.getInstance(MetricsProcessor.class);
	/**
	 * These keys select the numerator and denominator in each grouped metric's value map; flat
	 * metrics use getters instead.
	 */
	private static final String METRIC_NUMERATOR = "value_num";
    private static final String METRIC_DENOMINATOR = "value_denom";
	
    //-----------------------------------------------------------------------------
    // Implement GlobalDataProcessingUnit
    //-----------------------------------------------------------------------------
    
    /**
     * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#postProcess(
     *                  com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *					com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void postProcess(GlobalData globalData, DataLoader dataLoader) {
		AppServerMetrics appServerMetrics = globalData.getAppServerMetrics();
		// Without application-server metrics nothing is written; the message is logged only when
		// VERBOSE tracing is enabled.
		if (appServerMetrics == null) {
			if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
				trace.log(TraceLevel.VERBOSE, new StringBuffer().
										append("No metrics found in global data: ").
										append(globalData.getJVMName()).
									 toString());
			}
			return;
		}
		// Go through the flat metrics first
		for (Iterator flatMetricsInfoItr = appServerMetrics.getFlatMetrics().iterator();
			 flatMetricsInfoItr.hasNext();) {
			FlatMetricsInfos flatMetricsInfos = (FlatMetricsInfos)flatMetricsInfoItr.next();
			BigDecimal numerator = new BigDecimal(flatMetricsInfos.getValueNum());
			BigDecimal denominator = new BigDecimal(flatMetricsInfos.getValueDenom());
			// Division keeps three decimals and rounds half up; a zero denominator throws
			// ArithmeticException and stops the whole loop.
			BigDecimal value = numerator.divide(denominator, 3, BigDecimal.ROUND_HALF_UP);
			// Scale fixed to 3 so every stored value has three decimals: 2/3 gives 0.667.
			value = value.setScale(3, BigDecimal.ROUND_HALF_UP);
			// If the instance has a null name then skip this metric as we cannot support a metric with no server name.
			if (flatMetricsInfos.getInstanceName() == null) {
				if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
					trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().
										  append("Discarding metric: ").
										  append(flatMetricsInfos.getMetricInfoName()).
										  append(" as it has null data source value").
										 toString());
				}
				continue;
			}
			// Both bounds are inclusive: a value equal to COUNTER_MAX_VAL or COUNTER_MIN_VAL is
			// kept; only values strictly beyond them are dropped.
			if ((value.compareTo(DataLoader.COUNTER_MAX_VAL) > 0) ||
				(value.compareTo(DataLoader.COUNTER_MIN_VAL) < 0)) {
				if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
					trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().
										  append("Discarding metric: ").
										  append(flatMetricsInfos.getMetricInfoName()).
										  append(" as it exceeds allowed values").
										 toString());
				}
				continue;
			}
			// The instance name is not part of the key, so the same metric reported by several
			// instances shares one hash and is told apart only by its data source.
			String hash = Long.toString(ConsistentHashValue.getHashValue(new StringBuffer().
															  append(flatMetricsInfos.getGroupName()).
															  append(".").
															  append(flatMetricsInfos.getMetricInfoName()).
															 toString()));
			// The logical name is the part after the last dot: "pool.jdbc.inUse" gives "inUse". A
			// name with no dot gives index -1 + 1 = 0, so the whole name is kept.
			String logicalName = flatMetricsInfos.getMetricInfoName().
										  substring(flatMetricsInfos.getMetricInfoName().lastIndexOf('.') + 1);
			MetricDBHandle handle = dataLoader.createMetricDBHandle(hash);
			handle.setHash(hash);
			handle.setCategory(flatMetricsInfos.getGroupName());
			handle.setDatasource(flatMetricsInfos.getInstanceName());
			handle.setCounterOrigName(logicalName);
			// A description is set only when it is non-blank; otherwise the handle keeps whatever
			// it held when created.
			if ((flatMetricsInfos.getMetricInfoDescription() != null) &&
				(flatMetricsInfos.getMetricInfoDescription().trim().length() > 0)) {
				handle.setDescription(flatMetricsInfos.getMetricInfoDescription());
			}
			handle.setValue(value);
		}
		// Second pass over the groups. A group's category is its own name and each instance's name
		// becomes the data source.
		for (Iterator groupsItr = appServerMetrics.getGroups().iterator(); groupsItr.hasNext();) {
			// Each group is a set of instances for each metric, so....
			MetricsGroup group = (MetricsGroup)groupsItr.next();
			// Instances are read from the values of a map, so their order follows that map's
			// iteration order.
			for (Iterator instancesItr = group.getInstances().values().iterator();
				 instancesItr.hasNext();) {
				// Each instance may contain a number of metrics.
				MetricInstance instance = (MetricInstance)instancesItr.next();
				for (Iterator metricsItr = instance.getMetrics().iterator(); metricsItr.hasNext();) {
					MetricData metricData = (MetricData)metricsItr.next();
					// The metric value is its numerator divided by its denominator.
					BigDecimal numerator = new BigDecimal(metricData.getValues().get(METRIC_NUMERATOR).toString());
					// Both values go through toString, so any stored object whose text is a valid
					// decimal, numeric or String, can be parsed.
					BigDecimal denominator = new BigDecimal(metricData.getValues().get(METRIC_DENOMINATOR).toString());
					// Same rounding as the flat pass: 5 / 3 gives 1.667, and 1 / 8 stays 0.125.
					BigDecimal value = numerator.divide(denominator, 3, BigDecimal.ROUND_HALF_UP);
					value = value.setScale(3, BigDecimal.ROUND_HALF_UP);
					// If the instance has a null name then skip this metric as we cannot support a metric with no server name.
					if (instance.getName() == null) {
						if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
							trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().
												  append("Discarding metric: ").
												  append(metricData.getMetricInfo().getName()).
												  append(" as it has null data source value").
												 toString());
						}
						continue;
					}
					if ((value.compareTo(DataLoader.COUNTER_MAX_VAL) > 0) ||
					    (value.compareTo(DataLoader.COUNTER_MIN_VAL) < 0)) {
						if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
							trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().
												  append("Discarding metric: ").
												  append(metricData.getMetricInfo().getName()).
												  append(" as it exceeds allowed values").
												 toString());
						}
						continue;
					}
					// Keyed by group name and metric name, which matches the flat-pass key when a
					// flat metric uses the same group and metric names.
					String hash = Long.toString(ConsistentHashValue.getHashValue(new StringBuffer().
																	  append(group.getName()).
																	  append(".").
																	  append(metricData.getMetricInfo().getName()).
																	 toString()));
					String logicalName = metricData.getMetricInfo().getName().
												  substring(metricData.getMetricInfo().getName().lastIndexOf('.') + 1);
					// Fills the handle from the group, instance and metric info; the value set
					// last is the rounded and range-checked result.
					MetricDBHandle handle = dataLoader.createMetricDBHandle(hash);
					handle.setHash(hash);
					handle.setCategory(group.getName());
					handle.setDatasource(instance.getName());
					handle.setCounterOrigName(logicalName);
					if ((metricData.getMetricInfo().getDescription() != null) &&
						(metricData.getMetricInfo().getDescription().trim().length() > 0)) {
						handle.setDescription(metricData.getMetricInfo().getDescription());
					}
					handle.setValue(value);
				}
			}
		}
    }
    
    /**
     * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#preProcess(
     *                   com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *					 com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void preProcess(GlobalData globalData, DataLoader dataLoader) {
	}
}
