/*
 * Concrete CPU data manager that reads per-thread CPU time from the platform ThreadMXBean. It
 * hands JVM-wide utilization to a handler that CPUHandlerFactory chooses once, in the static
 * initializer, from the running Java vendor. Both a failure and unsupported CPU timing yield 0
 * instead of an exception.
 */
package com.sydalia.javaperf.lib.cpu;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Class for determining the CPU time used by a Thread.
 * The ThreadMXBean is used to get the required information.
 *
 */

public class CPUDataManager_15 extends CPUDataManager
{
	private static final Trace trace = Trace.getInstance(CPUDataManager_15.class);
	/**
	 * Set once when the class is initialized and shared by all instances.
	 */
	private static CPUDataHandlerInterface cpuDataHandler;

	static
    {
        initCPUDataHandler();
	}

	@Override
	protected long getCurrentThreadCurrentCpuTime0()
	{
		try
		{
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();

			boolean isCurrentThreadCpuTimeSupported = bean.isCurrentThreadCpuTimeSupported();

			if (isCurrentThreadCpuTimeSupported)
			{
				// The value is in nanoseconds, as CPUDataManager expects for cpuTimeStart values.
				return bean.getCurrentThreadCpuTime();
			}
			else
			{
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				{
					trace.log(TraceLevel.DEBUG, "ThreadMXBean does not support CPU time, returning 0 for CPU time");
				}

				// With 0 returned for both start and end readings, every derived delta is also 0.
				return 0;
			}
		}
		catch (Throwable t)
		{
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			{
				trace.log(TraceLevel.DEBUG, "Failed to get CPU data, will return 0 instead", t);
			}

			return 0;
		}

	}

	@Override
	protected long getCurrentThreadCpuTimeSince0(long cpuTimeStart)
	{
		// Converts nanoseconds to milliseconds by integer division, so 2,500,000 ns becomes 2 ms,
		// and the read goes through the base class's static singleton path.
		return (getCurrentThreadCurrentCpuTime() - cpuTimeStart) / MILLIS_TO_NANO_RATIO;
	}

	private static void initCPUDataHandler()
	{
		String javaVendor = Utilities.getJavaVendor();

		cpuDataHandler = CPUHandlerFactory.getCPUHandlerInstance(javaVendor);
	}

	@Override
	protected double getJVMCpuUtilizationPercent0()
	{
		// There is no null check, so this depends on the factory having returned a handler.
		return cpuDataHandler.getJVMCpuUtilizationPercent();
	}
}
