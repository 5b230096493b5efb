package com.sydalia.shared.ddml.exceptions;


/**
 * Thrown when a column data type is not known.
 */
public class InvalidColumnTypeException extends Exception {

	public InvalidColumnTypeException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure behind the unknown type as the cause.
	 */
	public InvalidColumnTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
