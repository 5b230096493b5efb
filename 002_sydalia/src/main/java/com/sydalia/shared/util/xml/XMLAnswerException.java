package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An error that an xml answer reported: its error code becomes the error number, and the message
 * holds the description and any external code and description.
 */
public class XMLAnswerException extends PssInternalException {

	/**
	 * The message passed in must already hold any external code and description.
	 */
	public XMLAnswerException(int errorCode, int externalCode, String message) {
		super(errorCode, message);
	}
}
