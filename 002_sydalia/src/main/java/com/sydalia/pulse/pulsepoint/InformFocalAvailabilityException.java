package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when the Inform/Alerts focal point rejects a request or cannot be reached.
 */
public class InformFocalAvailabilityException extends Exception {

	/**
	 * One type covers both a rejection and no reach; only the message tells which.
	 */
	public InformFocalAvailabilityException(String message) {
		super(message);
	}
}
