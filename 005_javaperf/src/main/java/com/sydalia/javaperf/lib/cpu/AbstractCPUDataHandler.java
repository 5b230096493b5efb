/*
 * Computes the JVM process CPU utilization as a percentage of all available processors. It reads
 * the process CPU time from a proxy of the platform operating-system MXBean and the wall clock
 * from System.nanoTime, then compares each reading with the previous one held in instance fields.
 * The beans are created lazily, on the first getOsMxBean call, and subclasses may override
 * initializeSunMxBean to supply another bean. calculateCpuUtilizationPercentSun keeps state, so
 * each call both returns a value and moves the baseline that the next call measures from.
 */
package com.sydalia.javaperf.lib.cpu;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/*
 * Manage CPU time utilized by JVM.
 *
 */
public abstract class AbstractCPUDataHandler implements CPUDataHandlerInterface
{
	private static final Trace trace = Trace.getInstance(AbstractCPUDataHandler.class);
	/**
	 * Stays null until initializeMBeans succeeds, and its null state is what triggers lazy
	 * initialization.
	 */
	private OperatingSystemMXBean osMXBean = null;
	/**
	 * Assigned before osMXBean in initializeMBeans, so if creating the proxy throws, both fields
	 * stay null.
	 */
	private com.sun.management.OperatingSystemMXBean sunMXBean = null;

	/**
	 * The previous readings are stored as doubles so that the deltas below are computed in
	 * floating point.
	 */
	private double lastWallTimeInNanos = 0;
	private double lastCpuTime = 0;
	private MBeanServer mBeanServer = null;
	/**
	 * True until the first successful reading, which only sets the baseline.
	 */
	private boolean isFirstCpuSample = true;

	public OperatingSystemMXBean getOsMxBean()
	{
		// If an earlier initialization failed, every call retries it and logs the failure again.
		if (osMXBean == null)
		{
			initializeMBeans();
		}

		return osMXBean;
	}

	protected MBeanServer getMBeanServer()
	{
		if (mBeanServer == null)
		{
			mBeanServer = ManagementFactory.getPlatformMBeanServer();
		}

		return mBeanServer;
	}

	/**
	 * Initialize MBean; can be overridden in order to initialize other types of MBeans.
	 */
	protected com.sun.management.OperatingSystemMXBean initializeSunMxBean() throws Exception
	{
		// Any exception thrown here reaches initializeMBeans, which logs it and leaves both beans
		// unset.
		com.sun.management.OperatingSystemMXBean mBean = ManagementFactory.newPlatformMXBeanProxy(getMBeanServer(), ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, com.sun.management.OperatingSystemMXBean.class);

		return mBean;
	}

	protected com.sun.management.OperatingSystemMXBean getSunMxBean()
	{
		// Does no lazy initialization, so it returns null unless getOsMxBean or initializeMBeans
		// has already run.
		return sunMXBean;
	}

	public void initializeMBeans()
	{
		try
		{
			this.sunMXBean = initializeSunMxBean();
			this.osMXBean = ManagementFactory.getOperatingSystemMXBean();
		}
		catch (Throwable ex)
		{
			// Catches Throwable, so even an Error during bean creation is only logged and never
			// reaches the caller.
			trace.log(TraceLevel.ERROR, this, "Failed to initialize OperatingSystem MXBean:" + ex.toString());
		}
	}

	protected double calculateCpuUtilizationPercentSun()
	{
		double percentNormalized = 0; /*
		   * this represents actual percentage normalized to range (0-100), meaning divided by the number of CPUs on the
		   * machine.
		   */
		try
		{
			// This call must come first: it may run initializeMBeans, which is what fills the bean
			// read on the next line.
			OperatingSystemMXBean osMxBean = getOsMxBean();
			com.sun.management.OperatingSystemMXBean sunMBean = getSunMxBean();
			// Returns 0 and leaves the baseline and the first-sample flag untouched, so the next
			// successful call is still treated as the first.
			if (osMxBean == null || sunMBean == null)
			{
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				{
					trace.log(TraceLevel.DEBUG, "MBeans are not accessible, answering 0.");
				}
			}
			else
			{
				int cpusNumber = osMxBean.getAvailableProcessors();
				double cpuTime = sunMBean.getProcessCpuTime();
				long wallTimeInNanos = System.nanoTime();

				// in the very first sample we will set CPU % to be 0.
				if (!isFirstCpuSample())
				{
					// calculate difference in readings, since last reading:
					double wallTimeDeltaInNanos = 0;
					double cpuTimeDelta = 0;

					// A wall clock that has not advanced would make the division below meaningless
					// or infinite, so that case yields 0 instead.
					if (wallTimeInNanos > getLastWallTimeInNanos())
					{
						wallTimeDeltaInNanos = (wallTimeInNanos - getLastWallTimeInNanos());
						cpuTimeDelta = (cpuTime - getLastCpuTime()); /*
						   * this value now shows how much CPU time (again in nanoseconds) was utilized across all CPUs
						   * since last time. So we first need to calculate the real percentage of a single CPU:
						   * normalizing it to be from interval (0-100) and then divide by number of CPUs.
						   */
						double percent = (cpuTimeDelta * 100) / wallTimeDeltaInNanos;

						// Example: with 4 CPUs, a wall delta of 1,000,000,000 ns and a CPU delta
						// of 2,000,000,000 ns give percent = 200, and 200 / 4 = 50.
						percentNormalized = percent / cpusNumber;
					}
					else
					{
						if (trace != null)
						{
							if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
							{
								trace.log(TraceLevel.DEBUG, "Current wall time in nanoseconds: " + wallTimeInNanos + " is not bigger than the last value:" + lastWallTimeInNanos + ". Will set CPU utilization percent to be 0%");
							}
						}
						// The baseline below is still replaced, so the next delta starts from this
						// reading.
						percentNormalized = 0;
					}

					if (percentNormalized > 100)
					{
						if (trace != null)
						{
							if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
							{
								trace.log(TraceLevel.DEBUG, "Got CPU utilization " + percentNormalized + "%, will set to be 100%");
							}
						}
						// The busy share across all CPUs cannot exceed 100%, so larger results
						// from timing skew are capped.
						percentNormalized = 100;
					}
				}
				else
				{
					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					{
						trace.log(TraceLevel.DEBUG, "Setting CPU utilization = 0% for the first data slice.");
					}

					percentNormalized = 0.0;

					// The baseline is saved below even on this first call, so the second call
					// already returns a real delta.
					setFirstCpuSample(false);
				}


				// save current readings as the "last" ones
				setLastWallTimeInNanos(wallTimeInNanos);
				// Both previous values are replaced on every call that reaches this point,
				// whichever branch ran above.
				setLastCpuTime(cpuTime);
			}
		}
		catch (Throwable t)
		{
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			{
				trace.log(TraceLevel.DEBUG, "Failed to get CPU data, will return 0 instead", t);
			}

			// A failure returns 0 without moving the baseline, so the next delta spans the failed
			// interval as well.
			return (double) 0;
		}


		return percentNormalized;
	}

	protected double getLastWallTimeInNanos()
	{
		return lastWallTimeInNanos;
	}

	protected void setLastWallTimeInNanos(double lastWallTimeInNanos)
	{
		this.lastWallTimeInNanos = lastWallTimeInNanos;
	}

	protected double getLastCpuTime()
	{
		return lastCpuTime;
	}

	protected void setLastCpuTime(double lastCpuTime)
	{
		this.lastCpuTime = lastCpuTime;
	}

	protected boolean isFirstCpuSample()
	{
		return isFirstCpuSample;
	}

	protected void setFirstCpuSample(boolean isFirstCpuSample)
	{
		this.isFirstCpuSample = isFirstCpuSample;
	}

	/**
	 * Method for displaying all accessible MBeans. For debugging purposes only.
	 */
	public void displayAllMBeans(MBeanServer server)
	{
		try
		{
			// The whole listing is gated on DIAGNOSTIC, so the server is not queried at all
			// otherwise.
			if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
			{
				trace.log(TraceLevel.DIAGNOSTIC, this, "Accessible MBeans:");
				// Passing null for both the name pattern and the query returns every registered
				// MBean name.
				Set<ObjectName> names = server.queryNames(null, null);

				for (ObjectName on : names)
				{
					trace.log(TraceLevel.DIAGNOSTIC, this, on.getKeyProperty("type"));
					MBeanInfo mBeanInfo = server.getMBeanInfo(on);

					trace.log(TraceLevel.DIAGNOSTIC, this, "\t" + mBeanInfo);
					trace.log(TraceLevel.DIAGNOSTIC, this, "\t\tAttributes:");
					MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();

					for (MBeanAttributeInfo attr : attributes)
					{
						trace.log(TraceLevel.DIAGNOSTIC, this, "\t" + attr);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			// Failures are logged at DIAGNOSTIC level and never thrown.
			trace.log(TraceLevel.DIAGNOSTIC, this, "Failed to display all MBeans:" + ex.toString());
		}
	}

	@Override
	public String toString()
	{

		// Reads the field directly without triggering lazy initialization, so it shows null before
		// the beans exist.
		return new StringBuilder(getClass().getName()).append("\tOperatingSystemMXBean:").append(osMXBean).toString();
	}
}
