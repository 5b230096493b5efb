package com.sydalia.javaperf.lib.cpu;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

/**
 * Abstract class for determining the CPU time used by a Thread.
 *
 */
public abstract class CPUDataManager
{
	private static final Trace trace = Trace.getInstance(CPUDataManager.class);
	private static CPUDataManager instance;

	/**
	 * If this stays null, every static accessor returns 0 instead of failing.
	 */
	static
	{
		instance = null;

		try
		{
			boolean useNative = ConfigManager.shouldUseNative();

			// The native option disables this implementation, so instance stays null here.
			if (Utilities.getCurrentJvmJavaVersion() >= 1.5 && !useNative)
			{
				// This is loaded by name so that this class does not link against it directly.
				instance = (CPUDataManager) Utilities.getJava15ClassInstance(CPUDataManager.CPUDATAMANAGER_15_CLASSNAME, CPUDataManager.class.getClassLoader());
			}

		}
		catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "Error creating Java1.5 CPU data manager. Will not report CPU", t);
		}
	}

	protected abstract long getCurrentThreadCurrentCpuTime0();

	/**
	 * Method to obtain the CPU time (in milliseconds) that had been used from a point indicated by cpuTimeStart.
	 *
	 * @param cpuTimeStart
	 *            the cpu time (in nanoseconds) read earlier
	 * @return the cpu time used since then
	 *
	 */
	protected abstract long getCurrentThreadCpuTimeSince0(long cpuTimeStart);

	/**
	 * Method to obtain the CPU utilization percent of the JVM, across all threads.
	 */
	protected abstract double getJVMCpuUtilizationPercent0();

	/**
	 * This is not final, and it holds nanoseconds per millisecond: 2,500,000 ns / 1,000,000 = 2
	 * ms.
	 */
	protected static long MILLIS_TO_NANO_RATIO = 1000000;
	private static final String CPUDATAMANAGER_15_CLASSNAME = "com.sydalia.javaperf.lib.cpu.CPUDataManager_15";

	/**
	 * Method to obtain the CPU time (in nanoseconds) used by the calling thread
	 */
	public static long getCurrentThreadCurrentCpuTime()
	{
		if (instance == null)
		{
			return 0;
		}
		return instance.getCurrentThreadCurrentCpuTime0();
	}

	/**
	 * Method to obtain the CPU time (in milliseconds) that had been used from a point indicated by cpuTimeStart.
	 *
	 * @param cpuTimeStart
	 *            the cpu time (in nanoseconds) read earlier
	 * @return the cpu time used since then
	 *
	 */
	public static long getCurrentThreadCpuTimeSince(long cpuTimeStart)
	{
		if (instance == null)
		{
			return 0;
		}
		// The result truncates toward zero. A start value from another thread gives a meaningless
		// result.
		return (instance.getCurrentThreadCurrentCpuTime0() - cpuTimeStart) / MILLIS_TO_NANO_RATIO;
	}

	/**
	 * Method to obtain the CPU time (in milliseconds) that had been used between cpuTimeStart and cpuTimeEnd.
	 *
	 * @param cpuTimeStart
	 *            represents a point in time (in nanoseconds, nano = 10^(-9)), when we were interested in how much CPU
	 *            was used starting from.
	 * @param cpuTimeEnd
	 *            represents a point in time (in nanoseconds).
	 * @return the cpu time used (in milliseconds) since cpuTimeStart up until cpuTimeEnd
	 *
	 */
	public static long getCurrentThreadCpuTimeBetween(double cpuTimeStart, double cpuTimeEnd)
	{
		// Unlike the other methods, this needs no instance and works on any two readings. For
		// example, (5e6 - 1e6) / 1e6 = 4 ms.
		return (long) ((cpuTimeEnd - cpuTimeStart) / MILLIS_TO_NANO_RATIO);
	}
	/**
	 * Method to obtain the CPU utilization percent of the JVM, across all threads.
	 * Returns 0 if no CPU data manager is available.
	 */
	public static double getJVMCpuUtilization()
	{
		if (instance == null)
		{
			return 0.0;
		}
		return instance.getJVMCpuUtilizationPercent0();
	}
}
