package com.sydalia.shared.pres;

/**
 * Thrown when the arguments of a presentation function cannot be parsed.
 */
public class ParseException extends Exception {

	/**
	 * Carries only the message telling which bracket or quote failed.
	 */
	public ParseException(String message) {
		super(message);
	}
}
