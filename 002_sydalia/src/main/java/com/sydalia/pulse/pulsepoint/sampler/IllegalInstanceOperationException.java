package com.sydalia.pulse.pulsepoint.sampler;

/**
 * Thrown when an operation is not allowed for a sampled instance in its current state.
 */
public class IllegalInstanceOperationException extends Exception {

	/**
	 * Only the message is kept; the instance id is not a field.
	 */
	public IllegalInstanceOperationException(String message) {
		super(message);
	}
}
