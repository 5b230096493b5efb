package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when a request of the pulse point got no answer in its time.
 */
public class CommunicationTimeoutException extends Exception {

	/**
	 * Only a message is kept, so any wait length has to be in the text.
	 */
	public CommunicationTimeoutException(String message) {
		super(message);
	}
}
