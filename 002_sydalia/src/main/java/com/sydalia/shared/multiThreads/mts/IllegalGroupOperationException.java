package com.sydalia.shared.multiThreads.mts;


/**
 * Thrown when a task group operation is not allowed, for example adding a group that exists.
 */
public class IllegalGroupOperationException extends Exception {

	/**
	 * Checked: callers of addGroup, executeTask and returnTask must handle it.
	 */
	public IllegalGroupOperationException(String message) {
		super(message);
	}

	public IllegalGroupOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
