package com.sydalia.javaperf.lib.cpu.bea;

import com.sydalia.javaperf.lib.cpu.AbstractCPUDataHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import javax.management.ObjectName;

public class CPUDataHandlerForBeaJVM extends AbstractCPUDataHandler {

	/*************************************************************************
	 * Fields
	 *************************************************************************/
	private static final Trace	trace						= Trace.getInstance(CPUDataHandlerForBeaJVM.class);
	/**
	 * Set only when the probe of ProcessCpuTime succeeds; when false, utilization comes from the
	 * inherited Sun calculation.
	 */
	private boolean				jRockitMXBeanSupported		= false;
	private ObjectName			jRockitBeanName				= null;

	/*************************************************************************
	 * Constructors
	 *************************************************************************/
	public CPUDataHandlerForBeaJVM() {
		super();
	}

	
	/*************************************************************************
	 * Methods defined in parent classes
	 *************************************************************************/	
	@Override
	public void initializeMBeans() {
		// Any failure here is logged and swallowed, leaving jRockitMXBeanSupported false so the
		// Sun path is used.
		try {
			
			//reset all instance variables
			super.initializeMBeans();
			
			// try JRockit MXBean
			this.initializeJRokitMxBean();

		} // end of try
		catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "Failed to initialize OperatingSystem MXBean:" + ex.toString());
		}

	}
	
	
	/**
	 * Initializes JRockit specific MBean and validates their access
	 * 
	 * @return true if the JRockit MBean is accessible
	 */
	private boolean initializeJRokitMxBean() {
		
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, "Trying to initilaize jrockit.management.OperatingSystemMXBean...");
		
		// Reading ProcessCpuTime is the probe: if the attribute is missing the call throws and the
		// flag stays false.
		try {
			// set the JRockit Bean name
			this.setJRockitBeanName(new ObjectName("java.lang:type=OperatingSystem"));
			// calling some JRockit MBean method to find if it is supported, it will throw exception if it is not supported
			getMBeanServer().getAttribute(jRockitBeanName, "ProcessCpuTime");
			// Reached only after the probe attribute was read without an exception.
			jRockitMXBeanSupported = true;
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "JRockit MBean found supported");
		} catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "Failed to access JRockit MBean" + ex.toString());
		}
		
		return jRockitMXBeanSupported;
	}

	
	
	/**
	 * @return the jRockitMXBeanSupported
	 */
	private boolean isJRockitMXBeanSupported() {
		return jRockitMXBeanSupported;
	}

	/**
	 * @return the jRockitBeanName
	 */
	private ObjectName getJRockitBeanName() {
		return jRockitBeanName;
	}

	/**
	 * @param on the jRockitBeanName to set
	 */
	private void setJRockitBeanName(ObjectName on) {
		jRockitBeanName = on;
	}
	
	
	@Override
	public double getJVMCpuUtilizationPercent() {

		// Chooses the JRockit calculation only when the probe in initializeMBeans succeeded.
		double percent = 0;

		// if no JRockit -
		if (!this.isJRockitMXBeanSupported()) {

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, "JRockit management MBean is not accessible:( Calculating CPU time with Sun API.");

			// calculate CPU utilization with Sun API
			percent = this.calculateCpuUtilizationPercentSun();

		} // end of calculation using Sun
		// if JRockit -
		else {

			// calculate CPU utilization with JRockit API
			percent = this.calculateCpuUtilizationPercentJRockit();

		} // end of JRockit specific calculations



		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, this, "Calculated CPU Utilization percent:" + percent);

		return percent;
	}

	/**
	 * Implementation relying on presence of JRockit MBean
	 * 
	 * @return the JVM CPU utilization percent normalized by the number of CPUs
	 */
	private double calculateCpuUtilizationPercentJRockit() {

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			trace.log(TraceLevel.DEBUG, "JRockit management MBean is accessible:) Calculating CPU time with BEA API.");

		// Any failure, including a null attribute value on the Long unboxing, returns 0 and leaves
		// the stored last samples unchanged.
		try {

			// get # of CPUs before anything else. we need it for normalization later.
			int cpusNumber = this.getOsMxBean().getAvailableProcessors();
			double percent = 0;
			double percentNormalized = 0;

			// check how long we spent on this CPU
			long cpuTime = (Long)getMBeanServer().getAttribute(getJRockitBeanName(), "ProcessCpuTime");

			//
			// will use nano time for better accuracy
			//
			long wallTimeInNanos = System.nanoTime();

			//
			// This is the flag that CPU data is being accessed for the
			// first time.
			// We need two samples to compute utilization!
			//
			if (!this.isFirstCpuSample()) {

				//
				// make sure current wall clock time is bigger than the last one
				//
				double wallTimeDeltaInNanos = 0;
				double cpuTimeDelta = 0;
				// A non-increasing nanoTime leaves percentNormalized at 0 rather than dividing by
				// zero or a negative interval.
				if (wallTimeInNanos > this.getLastWallTimeInNanos()) {

					// get times delta
					wallTimeDeltaInNanos = (wallTimeInNanos - this.getLastWallTimeInNanos());

					// Example: 200,000,000 ns CPU over 1,000,000,000 ns wall gives 20%; with 4
					// processors that normalizes to 5%.
					cpuTimeDelta = cpuTime - this.getLastCpuTime();

					// get percent
					percent = (cpuTimeDelta / wallTimeDeltaInNanos) * 100;

					// Dividing by available processors keeps a fully busy multi-CPU process at
					// about 100% rather than N times 100%.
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

				// Utilization needs two samples, so the first call only records a baseline and
				// reports 0.
				percentNormalized = 0;

				// reset the first CPU sample flag
				this.setFirstCpuSample(false);

			} // end of logics for the first sample

			// since this moment, the last times turn into current ones.
			this.setLastWallTimeInNanos(wallTimeInNanos);
			// The stored values must be updated on every successful call, including the first,
			// since the next delta is measured from them.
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

	
	
	@Override
	public String toString(){
		return new StringBuilder(this.getClass().getName())
		.append("\nOperatingSystemMXBean:")
		.append(this.getOsMxBean())
		.append("JRockit MBean support")
		.append(isJRockitMXBeanSupported()?"true":"false")
		.toString();
	}


}
