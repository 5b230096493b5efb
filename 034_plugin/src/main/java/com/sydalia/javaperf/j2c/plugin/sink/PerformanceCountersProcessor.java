/*
 * Writes one JVM invocation record per cycle through a handle that the loader creates from the
 * vendor string in the global data. The record holds availability, CPU usage, average and extreme
 * heap figures, and major GC time, count and bytes. Memory pool and collector details are added
 * only outside .NET collector mode. preProcess does nothing.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.JVMInvocationDBHandle;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.MemoryData;

/**
 * The role of this unit is to persist JVM runtime Performance Counters.
 */
public class PerformanceCountersProcessor implements GlobalDataProcessingUnit {
	
	//-----------------------------------------------------------------------------
	// Implement GlobalDataProcessingUnit
	//-----------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#postProcess(
	 *                                        com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *											  com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void postProcess(GlobalData globalData, DataLoader dataLoader) {
		JVMInvocationDBHandle handle = 
			dataLoader.createJVMInvocationDBHandlewithJVMName(globalData.getVendor());
		handle.setAvailibility(globalData.getAvailability());
		// The cycle carries a single CPU figure, so the maximum and the current usage receive the
		// same value.
		handle.setCpuUsageMax(globalData.getCPUUsage());
		handle.setCpuUsage(globalData.getCPUUsage());
		MemoryData memoryData = globalData.getMemoryData();
		// Free and used heap are stored as their averages, and used heap also as its minimum and
		// maximum.
		handle.setMemoryFreeHeap(memoryData.getAvgFreeMemory());
		handle.setMemoryUsedHeap(memoryData.getAvgUsedMemory());
		handle.setMemoryMaxHeapSize(memoryData.getTotalMaxMemoryAllowed());
		handle.setMemoryMaxHeapUsed(memoryData.getMaxUsedMemory());
		handle.setMemoryMinHeapUsed(memoryData.getMinUsedMemory());
		handle.setGcMajorTime(memoryData.getGCMajorTime());
		handle.setGcMajorCount(memoryData.getGCMajorCount());
		// Execute time is the slice size minus the major GC time: a slice of 60000 with 1500 of GC
		// gives 58500.
		handle.setGcExecuteTime(dataLoader.getTimeSliceSize() - memoryData.getGCMajorTime());
		handle.setGcByteCount(memoryData.getGCMajorBytes());
		// Memory pool data is added only outside .NET Collector mode.
		if (!J2CPlugIn.isDotNetCollectorMode) {
		    handle.setJvmName(memoryData.getJvmName());
		    handle.setCollectorName(memoryData.getCollectorName());
		    handle.setMemoryPoolName(memoryData.getMemoryPoolName());
		    handle.setCollectorFrequency(memoryData.getCollectorFrequency());
		    handle.setMemoryPoolInit(memoryData.getMemoryPoolInit());
		    handle.setMemoryPoolUsed(memoryData.getMemoryPoolUsed());
		    handle.setMemoryPoolCommitted(memoryData.getMemoryPoolCommitted());
		    handle.setMemoryPoolMax(memoryData.getMemoryPoolMax());
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#preProcess(
	 *                                        com.sydalia.javaperf.lib.aggregator.GlobalData, 
	 *		                                    com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
	 */
	public void preProcess(GlobalData globalData, DataLoader dataLoader) {
	}
}
