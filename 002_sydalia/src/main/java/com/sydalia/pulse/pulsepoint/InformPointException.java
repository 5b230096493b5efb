package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when the pulse point cannot do what a request asks.
 */
public class InformPointException extends Exception {

	/**
	 * Only the message is kept; the request that failed is not.
	 */
	public InformPointException(String message) {
		super(message);
	}
}
