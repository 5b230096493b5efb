package com.sydalia.shared.multiThreads.mts;


/**
 * Thrown when an operation is not allowed in the current state of the multi threads service.
 */
public class IllegalMTSOperationException extends Exception {

	/**
	 * Checked: callers of addTask, terminate, reschedule and resample must handle it.
	 */
	public IllegalMTSOperationException(String message) {
		super(message);
	}

	public IllegalMTSOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
