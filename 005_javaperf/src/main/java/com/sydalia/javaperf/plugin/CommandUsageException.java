package com.sydalia.javaperf.plugin;

/**
 * Marks a failure caused by missing or wrong command input.
 */
class CommandUsageException extends CommandException {
	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so only code in this package signals usage failures.
	 */
	CommandUsageException(String message) {
		super(message);
	}

	CommandUsageException(String message, Object parameter) {
		super(message, parameter);
	}

	CommandUsageException(Throwable cause, String message, Object parameter) {
		super(cause, message, parameter);
	}
}
