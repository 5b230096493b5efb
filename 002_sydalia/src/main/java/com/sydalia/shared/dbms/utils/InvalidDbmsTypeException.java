package com.sydalia.shared.dbms.utils;


/**
 * Thrown when a dbms type is not one of the supported ones.
 */
public class InvalidDbmsTypeException extends Exception {

	public InvalidDbmsTypeException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure that made the type invalid as the cause.
	 */
	public InvalidDbmsTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
