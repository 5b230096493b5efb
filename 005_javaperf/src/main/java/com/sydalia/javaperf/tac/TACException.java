package com.sydalia.javaperf.tac;

/**
 * TAC related exception container.
 */
public class TACException extends Exception {

	/** Default serial version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Exception with no message.
	 */
	public TACException() {
		super();
	}

	public TACException(String message) {
		super(message);
	}

}
