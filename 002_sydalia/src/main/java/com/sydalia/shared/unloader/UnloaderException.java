package com.sydalia.shared.unloader;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Base of the exceptions that the unloader throws while it builds or runs a query.
 */
public class UnloaderException extends PssInternalException {

	public UnloaderException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the RetrieverException that PreciseOutputStreamWriter wraps.
	 */
	public UnloaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
