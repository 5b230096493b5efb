package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

/**
 * Thrown when an operation is not allowed in the current state of the multi threads queue.
 */
public class IllegalMTQOperationException extends Exception {

	/**
	 * A checked exception, so every caller of these queue operations must handle or declare it.
	 */
	public IllegalMTQOperationException(String message) {
		super(message);
	}
}
