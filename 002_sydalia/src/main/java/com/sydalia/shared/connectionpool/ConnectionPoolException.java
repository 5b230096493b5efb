package com.sydalia.shared.connectionpool;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Thrown when a connection cannot be taken from, or given back to, a connection pool.
 */
public class ConnectionPoolException extends PssInternalException {

	public ConnectionPoolException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
	 */
	public ConnectionPoolException(String message, Throwable cause) {
		super(message, cause);
	}
}
