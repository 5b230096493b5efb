package com.sydalia.shared.pres;


/**
 * Thrown when a presentation function name is not known.
 */
public class InvalidPresFunctionException extends PresException {

	public InvalidPresFunctionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public InvalidPresFunctionException(String message, Throwable cause) {
		super(message, cause);
	}
}
