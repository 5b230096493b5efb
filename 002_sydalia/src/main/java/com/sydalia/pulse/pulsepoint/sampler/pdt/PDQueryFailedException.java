package com.sydalia.pulse.pulsepoint.sampler.pdt;

/**
 * Thrown when the planned downtime of an instance could not be queried.
 */
public class PDQueryFailedException extends Exception {

	/**
	 * Only a message is carried; no underlying cause is attached.
	 */
	public PDQueryFailedException(String message) {
		super(message);
	}
}
