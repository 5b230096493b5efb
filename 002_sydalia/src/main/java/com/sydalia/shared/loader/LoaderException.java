package com.sydalia.shared.loader;


/**
 * Thrown when a rowset cannot be loaded into the database.
 */
public class LoaderException extends Exception {

	public LoaderException(String message) {
		super(message);
	}

	public LoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
