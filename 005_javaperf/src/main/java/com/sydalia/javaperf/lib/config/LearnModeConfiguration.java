/*
 * Mutable bean of learn-mode sampling and filtering settings, whose defaults come from the field
 * initializers. Because every field is a primitive, clone yields a copy that shares no state with
 * the original.
 */
package com.sydalia.javaperf.lib.config;

public class LearnModeConfiguration implements Cloneable
{
	private boolean isEnabled = false;
	/**
	 * Defaults: sample every 500 ms for a 300 s window, then rest 1800 s, after a 300 s start-up
	 * delay.
	 */
	private long samplingIntervalMS = 500;
	private long samplingDurationSec = 300;
	private long restDurationSec = 1800;
	private long startUpDelaySec = 300;
	private long methodMinSamplesCount = 5;
	/**
	 * The float literal .5f widens to exactly 0.5 as a double, so the default is precisely one
	 * half.
	 */
	private double methodMinPercent = .5f;
	private long topNMethods = 20;
	/**
	 * Maximum average service time below which OIPs are considered for filtering.
	 */
	private long oipFilterMaxAvgServiceTime = 5L;
	/**
	 * Minimum number of invocations under which OIPs are considered for filtering.
	 */
	private long oipFilterMinInvocationsCount = 10L;

	/**
	 * Leaves every field at its initializer value.
	 */
	public LearnModeConfiguration()
	{

	}
	
	public long getOipFilterMaxAvgServiceTime()
	{
		return oipFilterMaxAvgServiceTime;
	}

	public void setOipFilterMaxAvgServiceTime(long oipFilterMaxAvgServiceTime)
	{
		this.oipFilterMaxAvgServiceTime = oipFilterMaxAvgServiceTime;
	}

	public long getOipFilterMinInvocationsCount()
	{
		return oipFilterMinInvocationsCount;
	}

	public void setOipFilterMinInvocationsCount(long oipFilterMinInvocationsCount)
	{
		this.oipFilterMinInvocationsCount = oipFilterMinInvocationsCount;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	public long getSamplingIntervalMS()
	{
		return samplingIntervalMS;
	}

	public void setSamplingIntervalMS(long samplingInterval)
	{
		this.samplingIntervalMS = samplingInterval;
	}

	public long getSamplingDurationSec()
	{
		return samplingDurationSec;
	}

	public void setSamplingDurationSec(long samplingDuration)
	{
		this.samplingDurationSec = samplingDuration;
	}

	public long getRestDurationSec()
	{
		return restDurationSec;
	}

	public void setRestDurationSec(long restDuration)
	{
		this.restDurationSec = restDuration;
	}

	public long getStartUpDelaySec()
	{
		return startUpDelaySec;
	}

	public void setStartUpDelaySec(long startUpDelay)
	{
		this.startUpDelaySec = startUpDelay;
	}

	public long getMethodMinSamplesCount()
	{
		return methodMinSamplesCount;
	}

	public void setMethodMinSamplesCount(long methodMinSamplesCount)
	{
		this.methodMinSamplesCount = methodMinSamplesCount;
	}

	public double getMethodMinPercent()
	{
		return methodMinPercent;
	}

	public void setMethodMinPercent(double methodMinPercent)
	{
		this.methodMinPercent = methodMinPercent;
	}

	public long getTopNMethods()
	{
		return topNMethods;
	}

	public void setTopNMethods(long topNMethods)
	{
		this.topNMethods = topNMethods;
	}
	
	/**
	 * Object.clone copies each primitive field, so changing the clone never affects the original.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		// cannot happen, the class is Cloneable
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			// Fallback object carries the defaults, not the values of this instance.
			return new LearnModeConfiguration();
		}
	}	
}
