package com.sydalia.pulse.pulsepoint.reporter;

/**
 * Thrown when an operation is not allowed in the current state of the reporter.
 */
public class IllegalReporterOperationException extends Exception {

	/**
	 * Only the message is kept; the reporter's state is not.
	 */
	public IllegalReporterOperationException(String message) {
		super(message);
	}
}
