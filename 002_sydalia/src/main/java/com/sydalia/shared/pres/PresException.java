package com.sydalia.shared.pres;


/**
 * Thrown when a presentation function cannot be parsed or translated for a dbms.
 */
public class PresException extends Exception {

	public PresException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure that stopped the translation as the cause.
	 */
	public PresException(String message, Throwable cause) {
		super(message, cause);
	}
}
