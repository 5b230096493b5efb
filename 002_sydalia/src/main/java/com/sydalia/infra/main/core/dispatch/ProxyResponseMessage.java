package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.shared.util.exception.InfraException;

import org.jdom.Document;

/**
 * What a proxy answered to a dispatched request: a message object, a document, or the error that
 * kept the request from being answered.
 */
public class ProxyResponseMessage
{
	private MessageObjectInterface m_response;
	private Document m_responseDocument;
	/** The failure of the request; null when the proxy answered. */
	Throwable m_exception;

	public ProxyResponseMessage(MessageObjectInterface response)
	{
		m_response = response;
	}

	public ProxyResponseMessage(Document responseDocument)
	{
		m_responseDocument = responseDocument;
	}

	public ProxyResponseMessage(Throwable exception)
	{
		m_exception = exception;
	}

	/**
	 * True only for a response built from a non-null Throwable.
	 */
	public boolean hasError()
	{
		return m_exception != null;
	}

	/**
	 * Null for a response built from a document or an error; no error is raised here.
	 */
	public MessageObjectInterface getResponse()
	{
		return m_response;
	}

	/**
	 * @throws InfraException carrying the failure, when the request was not answered
	 */
	public Document getResponseDocument() throws InfraException
	{
		if (m_exception != null)
		{
			throw new InfraException(m_exception, "the proxy did not answer the request");
		}
		// Null when the response was built from a message object.
		return m_responseDocument;
	}
}
