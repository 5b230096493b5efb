package com.sydalia.javaperf.integration.runtime;

/**
 * Unchecked i3 integration exception.
 *
 */
public class IntegrationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause for the exception.
	 */
	private final Throwable cause;

	/**
	 * Creates i3 integration exception for specified {@link Throwable}.
	 *
	 * @param cause the cause {@link Throwable}.
	 */
	public IntegrationException(Throwable cause) {
		// Stored here because the superclass is constructed without a cause.
		this.cause = cause;
	}

	/**
	 * Returns the root cause for this exception.
	 *
	 * @return the cause.
	 */
	public Throwable getCause() {
		return cause;
	}
}
