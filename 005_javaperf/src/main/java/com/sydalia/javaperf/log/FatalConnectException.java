package com.sydalia.javaperf.log;

import java.net.ConnectException;

/**
 * Thrown when the collector refuses a connection for good (the JVM id is taken or invalid), as
 * opposed to a plain ConnectException, after which the connection is retried.
 */
public class FatalConnectException extends ConnectException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a ConnectException subclass, so a catch for it must come before one for
	 * ConnectException.
	 */
	public FatalConnectException(String msg) {
		super(msg);
	}

}
