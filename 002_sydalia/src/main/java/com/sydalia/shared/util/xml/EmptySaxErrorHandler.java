package com.sydalia.shared.util.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that lets warnings and recoverable errors pass silently; fatal errors
 * still end the parse.
 */
public class EmptySaxErrorHandler implements ErrorHandler {

	public void warning(SAXParseException exception) {
	}

	public void error(SAXParseException exception) {
	}

	/**
	 * Rethrowing makes the parse fail with this exception instead of going on.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
}
