package com.sydalia.javaperf.lib.cpu.ibm;

import com.sydalia.javaperf.lib.cpu.AbstractCPUDataHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import javax.management.ObjectName;

public class CPUDataHandlerForIbmJVM extends AbstractCPUDataHandler {

	/*************************************************************************
	 * Fields
	 *************************************************************************/
	private static final Trace	trace			= Trace.getInstance(CPUDataHandlerForIbmJVM.class);
	/**
	 * Set only when the probe of ProcessCpuTime succeeds; when false, utilization comes from the
	 * inherited Sun calculation.
	 */
	private boolean				ibmMXBeanSupported	= false;
	private ObjectName			ibmBeanName			= null;

	
	/**
	 * @return the ibmMXBeanSupported
	 */
	private boolean isIbmMXBeanSupported() {
		return ibmMXBeanSupported;
	}
	
	@Override
	public void initializeMBeans() {
		// Failures are logged and swallowed, so the handler is still returned and falls back to
		// the Sun path.
		try {
			//reset all instance variables
			super.initializeMBeans();
			this.initializeIbmMxBean();
		} // end of try
		catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "Failed to initialize OperatingSystem MXBean:" + ex.toString());
		}
	}
	
	/**
	 * @param on the ibmBeanName to set
	 */
	private void setIbmBeanName(ObjectName on) {
		ibmBeanName = on;
	}

	
	
	/**
	 * @return the ibmBeanName
	 */
	private ObjectName getIbmBeanName() {
		return ibmBeanName;
	}
	

	private boolean initializeIbmMxBean() {
		
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, "Trying to initilaize IBM management OperatingSystemMXBean...");
		
		// Reading ProcessCpuTime is the probe; an exception leaves ibmMXBeanSupported false.
		try {
			// set the IBM Bean name
			this.setIbmBeanName(new ObjectName("java.lang:type=OperatingSystem"));
			// calling some IBM MBean method to find if it is supported, it will throw exception if it is not supported
			getMBeanServer().getAttribute(this.getIbmBeanName(), "ProcessCpuTime");
			ibmMXBeanSupported = true;
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "IBM MBean found supported");
		} catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "Failed to access IBM MBean" + ex.toString());
		}
		
		return ibmMXBeanSupported;
	}

	@Override
	public double getJVMCpuUtilizationPercent() {

		double percent = 0;

		if (!this.isIbmMXBeanSupported()) {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "IBM management MBean is not accessible:( Calculating CPU time with Sun API.");
			// calculate CPU utilization with Sun API
			percent = this.calculateCpuUtilizationPercentSun();

		} else {
			// calculate CPU utilization with IBM API
			percent = this.calculateCpuUtilizationPercentIbm();
		} // end of IBM specific calculations

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, this, "Calculated CPU Utilization percent:" + percent);

		return percent;
	}

	
	private double calculateCpuUtilizationPercentIbm() {

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, "IBM management MBean is accessible:) Calculating CPU time with IBM API.");

		// Any failure, including a null attribute value on the Long unboxing, returns 0 and keeps
		// the previous baseline.
		try {
			// get # of CPUs before anything else. we need it for normalization later.
			int cpusNumber = this.getOsMxBean().getAvailableProcessors();
			double percent = 0;
			double percentNormalized = 0;

			// check how long we spent on this CPU
			long cpuTime = (Long)this.getMBeanServer().getAttribute(this.getIbmBeanName(), "ProcessCpuTime");
			
			// will use nano time for better accuracy
			long wallTimeInNanos = System.nanoTime();

			// This is the flag that CPU data is being accessed for the
			// first time.
			// We need two samples to compute utilization!
			if (!this.isFirstCpuSample()) {
				
				//
				// make sure current wall clock time is bigger than the last one
				//
				double wallTimeDeltaInNanos = 0;
				double cpuTimeDelta = 0;
				// Guards against a zero or negative interval; in that case the result stays 0.
				if (wallTimeInNanos > this.getLastWallTimeInNanos()) {

					// get times delta
					wallTimeDeltaInNanos = (wallTimeInNanos - this.getLastWallTimeInNanos());

					// Example: 300,000,000 ns CPU over 1,500,000,000 ns wall is 20%; on 2
					// processors it normalizes to 10%.
					cpuTimeDelta = cpuTime - this.getLastCpuTime();

					// get percent
					percent = (cpuTimeDelta / wallTimeDeltaInNanos) * 100;
					
					percentNormalized = percent / cpusNumber;
				} // end of percent calculation
				else {
					// log a debug message
					if (trace != null && trace.isTraceLevelEnabled(TraceLevel.DEBUG))
						trace.log(TraceLevel.DEBUG, "Current wall time in nanoseconds: " + wallTimeInNanos
								+ " is not bigger than the last value:" + this.getLastWallTimeInNanos()
								+ ". Will set CPU utilization percent to be 0%");
					
				} // end of zerro percent

				// check if that was too much, which sometimes happens because
				// of time misalignment between CPU and system clock
				if (percentNormalized > 100) {
					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
						trace.log(TraceLevel.DEBUG, "Got CPU utilization " + percentNormalized + "%, will set to be 100%");
					// set percent to 100%
					percentNormalized = 100;
				} // end of normalization

			} // end of regular percent calculation
			else {
				// the first slice is zerro
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG, "Setting CPU utilization = 0% for the first data slice.");
				// The first call only records a baseline because two samples are needed for a
				// delta.
				percentNormalized = 0;

				// reset the first CPU sample flag
				this.setFirstCpuSample(false);

			} // end of logics for the first sample

			// since this moment, the last times turn into current ones.
			this.setLastWallTimeInNanos(wallTimeInNanos);
			// Updated on every successful call so the next interval starts from this sample.
			this.setLastCpuTime(cpuTime);

			return (percentNormalized);

		} // end of try
		catch (Throwable t) {
			// cannot trace to info due to repetitive nature of error
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "Failed to get CPU data, will return 0 instead", t);
			
			return 0;
		} // end of catch
	}

	

}
