package com.sydalia.shared.util.communication;

import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;

/**
 * The request and response of one message, as the listener hands them to a ServerClassInterface.
 */
public interface ServerClassDataInterface
{
	String getServiceId();

	String getVersion();

	/**
	 * Both the document and the stream accessors may fail with CommunicationException.
	 */
	Document getXml() throws CommunicationException;

	void putXml(Document doc) throws CommunicationException;

	InputStream getInputStream() throws CommunicationException;

	OutputStream getOutputStream() throws CommunicationException;
}
