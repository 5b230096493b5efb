/*
 * Unchecked exception whose message is the affected class name.
 */
package com.sydalia.javaperf.instrument;

public class ByteCodeLimitExceededException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ByteCodeLimitExceededException(String className) {
		super(className);
	}
}
