package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when a request of the pulse point could not be sent or answered.
 */
public class CommunicationErrorException extends Exception {

	/**
	 * Only the message is kept; no cause is chained to it.
	 */
	public CommunicationErrorException(String message) {
		super(message);
	}
}
