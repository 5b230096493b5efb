package com.sydalia.pulse.pulsepoint.reporter;

/**
 * Told when the focal point that the reporter sends to becomes available or unavailable.
 */
public interface AvailabilityListener
{
	/**
	 * available is true when the focal point became available, false when it became unavailable.
	 */
	public void notifyUpdate(String productCode, boolean available);
}
