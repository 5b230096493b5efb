package com.sydalia.pulse.pulsepoint;

/**
 * Thrown when a resample by demand request fails; its error code and description go into the reply.
 */
public class RBDException extends Exception {

	private String m_errorCode;

	private String m_description;

	public RBDException(String errorCode, String description) {
		// The reply reads the code and description from the getters; the message joins them for
		// logs.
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
