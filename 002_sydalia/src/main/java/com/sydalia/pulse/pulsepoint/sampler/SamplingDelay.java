package com.sydalia.pulse.pulsepoint.sampler;

import java.util.Date;

/**
 * 
 * This Class describes a sampling delay for a certain indicator. There are 2
 * info items that are kept for that purpose : m_plannedNextSampleTime -
 * contains the time at which the indicator was expected to be sampled.
 * m_actualSamplingTime - contains the actual time of the sampling.
 * m_usedSamplingRate - contains the sampling rate the indicator was sampled with.
 * 
 */
public class SamplingDelay {

	// Default sampling delay percentages thresholds (can be overridden)
	private static final int DEFAULT_SAMPLING_DELAY_WARNING_PERCENT = 80; // 80
																			// percents
	private static final int DEFAULT_SAMPLING_DELAY_CRITICAL_PERCENT = 100; // 100

	// Sampling delay percentages thresholds
	private static int samplingDelayWarningPercent = DEFAULT_SAMPLING_DELAY_WARNING_PERCENT;
	/**
	 * Both thresholds are static, so changing one through the setters affects every SamplingDelay
	 * built afterwards; objects already built keep the flags they computed.
	 */
	private static int samplingDelayCriticalPercent = DEFAULT_SAMPLING_DELAY_CRITICAL_PERCENT;

	private boolean m_initialized = false;

	/**
	 * -1 marks "never set"; only the four-argument constructor replaces these, so a placeholder
	 * keeps -1 for every time, rate and delay.
	 */
	private long m_plannedNextSampleTime = -1;
	private long m_actualSamplingTime = -1;
	private long m_delay = -1;
	private double m_delayPercent = -1;
	private long m_usedSamplingRate = -1;
	private Indicator m_indicator;

	private boolean m_warning = false;
	private boolean m_critical = false;

	/**
	 * Creates an uninitializied object. replaces the null object pattern.
	 * 
	 * @param ind
	 */
	public SamplingDelay(Indicator ind) {
		// Placeholder form: no delay is computed, so isWarning and isCritical stay false and
		// getDelay and getDelayPercent return -1.
		m_indicator = ind;
		m_initialized = false;
	}

	public SamplingDelay(Indicator ind, long plannedNextSamplingTime,
			long actualSamplingTime, long usedSamplingRate) {
		m_indicator = ind;
		m_plannedNextSampleTime = plannedNextSamplingTime;
		m_actualSamplingTime = actualSamplingTime;
		m_usedSamplingRate = usedSamplingRate;
		m_initialized = true;

		// This call also fills m_delay as a side effect, so getDelay is only meaningful after it
		// runs.
		m_delayPercent = this.calculateDelayPercent();
		// Critical is tested first and the comparisons are strict, so warning and critical never
		// both hold. With the defaults of 80 and 100, a delay of 9000 at a rate of 10000 is 90%
		// and gives a warning, and exactly 100% still gives only a warning.
		if (m_delayPercent > samplingDelayCriticalPercent) {
			m_critical = true;
		} else if (m_delayPercent > samplingDelayWarningPercent) {
			m_warning = true;
		}
	}

	/**
	 * Returns whether this object is properly initialized or whether it is used
	 * simply as a place holder.
	 * 
	 * @return true or false.
	 */
	public boolean isInitialized() {
		return m_initialized;
	}

	/**
	 * @return Returns the m_delay.
	 */
	public long getDelay() {
		return m_delay;
	}

	/**
	 * @return Returns the m_delayPercent.
	 */
	public double getDelayPercent() {
		return m_delayPercent;
	}

	/**
	 * @return Returns the samplingDelayWarningPercent.
	 */
	public static int getSamplingDelayWarningPercent() {
		return samplingDelayWarningPercent;
	}

	/**
	 * @return Returns the samplingDelayCriticalPercent.
	 */
	public static int getSamplingDelayCriticalgPercent() {
		return samplingDelayCriticalPercent;
	}

	/**
	 * @param The
	 *            new value to be used as the warning delay threshold.
	 */
	public static void setSamplingDelayWarningPercent(int percent) {
		samplingDelayWarningPercent = percent;
	}

	/**
	 * @param The
	 *            new value to be used as the critical delay threshold.
	 */
	public static void setSamplingDelayCriticalPercent(int percent) {
		samplingDelayCriticalPercent = percent;
	}

	/**
	 * Is this "delay" considered to be a warning
	 */
	public boolean isWarning() {
		return m_warning;
	}

	/**
	 * Is this "delay" considered to be critical
	 */
	public boolean isCritical() {
		return m_critical;
	}

	/**
	 * This method calculates the delay by finding the difference between real
	 * and planned sampling times, and the percentage by dividing the delay by
	 * the sampling rate.
	 * 
	 * @return the delay percentage.
	 */
	private double calculateDelayPercent() {

		// Find the delay
		m_delay = m_actualSamplingTime - m_plannedNextSampleTime;

		// Deal with possible division by zero
		if (m_usedSamplingRate == 0)
			return 0;

		// Find the percentage
		return (((double) m_delay / (double) m_usedSamplingRate) * 100);
	}

	/**
	 * This method returns a string representation of this object
	 */
	public String toIvpInfraString() {
		String rc = "";
		// A placeholder whose indicator is null yields only the delay level and the missed-period
		// line.
		rc += (m_indicator != null ? m_indicator.samplerName : "");
		rc += (m_indicator != null ? 
				" - Planned Sample Time   : " + new Date(
						m_plannedNextSampleTime).toString() + "\n"
				+ " - Actual Sample Time    : "
					+ new Date(m_actualSamplingTime).toString() + "\n"
				+ " - Sampling Rate         : " + (m_usedSamplingRate / 1000)
					+ " seconds" + "\n"
				+ " - Delay (seconds)       : " + (m_delay / 1000) + "\n"
				+ " - Delay (%)             : " + m_delayPercent + "\n" : "");
		if (isCritical()) {
			rc += " - Delay level           : Critical" + "\n";
		} else if (isWarning()) {
			rc += " - Delay level           : Warning" + "\n";
		} else {
			rc += " - Delay level           : Ok" + "\n";
		}
		// A period counts as missed only when the delay is strictly longer than one full sampling
		// rate, both in the same time unit. Only the "Yes" form ends with a blank line.
		rc += (m_delay > m_usedSamplingRate ? " - Sample period missed  : Yes"
				+ "\n\n" : " - Sample period missed  : No");
		return rc;
	}

	public String toString() {
		String rc = "";
		rc += (m_indicator != null ? m_indicator.samplerName : "");
		rc += (m_indicator != null ? 
				" - Planned Sample Time   : " + new Date(
						m_plannedNextSampleTime).toString() + "\n"
				+ " - Actual Sample Time    : "
					+ new Date(m_actualSamplingTime).toString() + "\n"
				+ " - Sampling Rate         : " + m_usedSamplingRate + "\n"
				+ " - Delay (seconds)       : " + (m_delay / 1000) + "\n"
				+ " - Delay (miliseconds)   : " + m_delay + "\n"
				+ " - Delay (%)             : " + m_delayPercent + "\n" : "");
		if (isCritical()) {
			rc += " - Delay level           : Critical" + "\n";
		} else if (isWarning()) {
			rc += " - Delay level           : Warning" + "\n";
		} else {
			rc += " - Delay level           : Ok" + "\n";
		}
		rc += (m_delay > m_usedSamplingRate ? " - Sample period missed  : Yes"
				+ "\n\n" : " - Sample period missed  : No");
		return rc;
	}

}
