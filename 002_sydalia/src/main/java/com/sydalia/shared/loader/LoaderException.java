package com.sydalia.shared.loader;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Thrown when a rowset cannot be loaded into the database.
 */
public class LoaderException extends PssInternalException {

	public LoaderException(String message) {
		super(message);
	}

	/**
	 * Passes the cause on, so the error behind the failed load is kept.
	 */
	public LoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
