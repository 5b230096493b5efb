package com.sydalia.pulse.pulsepoint.sampler.productsControl;

/**
 * Thrown when an operation is not allowed for a product in its current state.
 */
public class IllegalProductOperationException extends Exception {

	/**
	 * Only a message is carried; no underlying cause is attached.
	 */
	public IllegalProductOperationException(String message) {
		super(message);
	}
}
