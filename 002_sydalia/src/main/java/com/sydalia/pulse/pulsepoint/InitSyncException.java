package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when the initial synchronization with the focal point cannot be done; its error code and description go into the reply.
 */
public class InitSyncException extends Exception {

	private String m_errorCode;

	private String m_description;

	public InitSyncException(String errorCode, String description) {
		// Code and description are kept apart for the reply; the message joins them as "code:
		// description".
		super(errorCode + ": " + description);
		m_errorCode = errorCode;
		m_description = description;
	}

	public String getErrorCode() {
		return m_errorCode;
	}

	public String getDescription() {
		return m_description;
	}
}
