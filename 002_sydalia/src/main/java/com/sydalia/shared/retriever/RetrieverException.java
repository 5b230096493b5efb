package com.sydalia.shared.retriever;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Base of the exceptions that the retriever throws while it builds or runs a query.
 */
public class RetrieverException extends PssInternalException {

	public RetrieverException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the IOException or SQLException it wraps.
	 */
	public RetrieverException(String message, Throwable cause) {
		super(message, cause);
	}
}
