package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when a reply of the Inform/Alerts focal point is not the XML that was expected.
 */
public class MalformedXmlException extends Exception {

	/**
	 * Only the message is kept; the reply that did not parse is not.
	 */
	public MalformedXmlException(String message) {
		super(message);
	}
}
