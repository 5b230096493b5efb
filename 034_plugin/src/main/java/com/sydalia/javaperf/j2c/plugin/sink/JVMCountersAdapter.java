/*
 * Turns the JVM-wide figures of one aggregation cycle (CPU usage, heap statistics and major
 * garbage collection counters) into metric records created through the loader. postProcess builds
 * each record with one of two createMetric overloads: one stores a single value, the other stores
 * an average, minimum and maximum. Every record is keyed by a hash of "category.name" and uses the
 * JVM name as its data source. The CPU metric is written before the memory data is checked, and
 * the .NET collector flag chooses between the full heap and GC set and a single used-memory
 * metric.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.MetricDBHandle;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.MemoryData;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.math.BigDecimal;

public class JVMCountersAdapter implements GlobalDataProcessingUnit {
	
	/**
	 * The CPU value goes through Double.toString so the BigDecimal holds its short decimal text
	 * (12.5 stays 12.5) rather than the exact binary expansion of the double. Because CPU is
	 * written first, it is stored even when memory data is absent.
	 */
	public void postProcess(GlobalData globalData, DataLoader loader) {
		// Create JVM metrics.
		createMetric(globalData, loader, "CPU",
				     "CPU Consumption %",
					 "The CPU time taken by the call over the maximum CPU time available",
					 new BigDecimal(Double.toString(globalData.getCPUUsage())));
		MemoryData memoryData = globalData.getMemoryData();
		// Without memory data only the CPU metric is produced for this cycle.
		if (memoryData == null) {
			return;
		}
		// Heap and garbage collection metrics are created only outside .NET Collector mode.
		if (J2CPlugIn.isDotNetCollectorMode == false) {
			createMetric(globalData, loader, "Memory",
						 "Maximum Allowed Heap Size",
						 "The maximum amount of memory the virtual machine will attempt to use for the Heap",
						 new BigDecimal((double) memoryData.getTotalMaxMemoryAllowed()));
			createMetric(globalData, loader, "Memory",
						 "Used Heap Size",
						 "The current amount of memory already used by objects in the Heap",
						 memoryData.getAvgUsedMemory(),
						 memoryData.getMinUsedMemory(),
						 memoryData.getMaxUsedMemory());
			createMetric(globalData, loader, "Memory",
						 "Free Heap Size",
						 "The amount of memory currently available for future allocated objects in the Heap",
						 memoryData.getAvgFreeMemory(),
						 memoryData.getMinFreeMemory(),
						 memoryData.getMaxFreeMemory());
			createMetric(globalData, loader, "Memory",
						 "Total Heap Size",
						 "The total amount of memory already allocated for the Heap",
						 memoryData.getAvgTotalMemory(),
						 memoryData.getMinTotalMemory(),
						 memoryData.getMaxTotalMemory());
			// GC time is capped at the time slice so the non-GC time below cannot go negative: a
			// slice of 60000 with a GC time of 75000 gives 60000 and 0.
			long GCMajorTime = Math.min(memoryData.getGCMajorTime(), loader.getTimeSliceSize());
			createMetric(globalData, loader, "Garbage Collection",
						 "Garbage Collection Time",
						 "The accumulated Major Collection elapsed time",
						 DataLoader.alignDuration(GCMajorTime));
			// Derived from the same capped GC time, so the two durations add up to the slice size
			// before alignment.
			createMetric(globalData, loader, "Garbage Collection",
						 "Execute Time (non GC time)",
						 "The accumulated elapsed time passed outside of a garbage collection",
						 DataLoader.alignDuration(loader.getTimeSliceSize() - GCMajorTime));
			createMetric(globalData, loader, "Garbage Collection",
						 "Garbage Collections Count",
						 "The total number of Major Collections that have occurred",
						 new BigDecimal((double) memoryData.getGCMajorCount()));
			createMetric(globalData, loader, "Garbage Collection",
						 "# of Bytes Collected",
						 "The amount of memory collected during garbage collection",
						 new BigDecimal((double) memoryData.getGCMajorBytes()));
		} else {
			// In .NET Collector mode only the used memory is reported.
			createMetric(globalData, loader, "Memory",
					 "Used Memory",
					 "The current amount of memory already used by objects in the Heap",
					 memoryData.getAvgUsedMemory(),
					 memoryData.getMinUsedMemory(),
					 memoryData.getMaxUsedMemory());
		}
	}
	
	/**
	 * Average, minimum and maximum overload: each long is widened to double and wrapped as a
	 * BigDecimal. The key depends only on category and name, so the same counter from different
	 * JVMs shares a hash and differs only by data source.
	 */
	private void createMetric(GlobalData globalData, DataLoader loader, 
							  String category, String name, String Description, long avgValue, 
							  long minValue, long maxValue) {
		String hash = Long.toString(ConsistentHashValue.getHashValue(new StringBuffer().
																	 append(category).
																	 append(".").
																	 append(name).
																	toString()));
		MetricDBHandle handle = loader.createMetricDBHandle(hash);
		handle.setHash(hash);
		handle.setCategory(category);
		handle.setDatasource(globalData.getJVMName());
		handle.setCounterOrigName(name);
		handle.setDescription(Description);
		handle.setAvgValue(new BigDecimal((double) avgValue));
		handle.setMinValue(new BigDecimal((double) minValue));
		handle.setMaxValue(new BigDecimal((double) maxValue));
	}

	/**
	 * Single-value overload: the BigDecimal is stored unchanged through setValue, and no average,
	 * minimum or maximum is set.
	 */
	private void createMetric(GlobalData globalData, DataLoader loader, 
							  String category, String name, String Description, BigDecimal value) {
		String hash = Long.toString(ConsistentHashValue.getHashValue(new StringBuffer().
																	 append(category).
																	 append(".").
																	 append(name).
																	 toString()));
		MetricDBHandle handle = loader.createMetricDBHandle(hash);
		handle.setHash(hash);
		handle.setCategory(category);
		handle.setDatasource(globalData.getJVMName());
		handle.setCounterOrigName(name);
		handle.setDescription(Description);
		handle.setValue(value);
	}

	public void preProcess(GlobalData globalData, DataLoader loader) {
	}
}
