package com.sydalia.shared.dbms.utils;


/**
 * Thrown when a version string cannot be parsed or is not supported.
 */
public class InvalidVersionException extends Exception {

	public InvalidVersionException(String message) {
		super(message);
	}

	/**
	 * Keeps the parse failure as the cause.
	 */
	public InvalidVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
