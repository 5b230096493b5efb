package com.sydalia.alerts.settings.handlers;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.requestors.PermissionCheckRequest;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request that reads: when the user has the permission, buildResponse fills the rows of the
 * response, else the response carries the permission denied error. One handler serves all the
 * requests of its id, so the request in hand is kept per thread.
 */
public abstract class AlertsGUIRequestGetHandler implements AlertsGUIRequestHandlerInterface
{
	private ThreadLocal<String> m_userId = new ThreadLocal<String>();
	private ThreadLocal<Document> m_requestDocument = new ThreadLocal<Document>();
	private ThreadLocal<Element> m_requestElement = new ThreadLocal<Element>();

	public abstract boolean userHasPermission() throws PssInternalException;

	public abstract void buildResponse(JaxbRowset responseRowset) throws PssInternalException;

	public JaxbRowset handleRequest(String userId, Document requestDocument, Element request) throws PssInternalException
	{
		m_userId.set(userId);
		m_requestDocument.set(requestDocument);
		m_requestElement.set(request);
		JaxbRowset responseRowset = new JaxbRowset();
		setResponseErrorCode(responseRowset, 0);
		if (!userHasPermission())
		{
			setResponseErrorCode(responseRowset, PermissionCheckRequest.PERMISSION_DENIED_ERROR_CODE);
			return responseRowset;
		}
		handle(responseRowset);
		return responseRowset;
	}

	/**
	 * Runs the request for a user that has the permission.
	 */
	protected void handle(JaxbRowset responseRowset) throws PssInternalException
	{
		buildResponse(responseRowset);
	}

	protected int getUserId()
	{
		return Integer.parseInt(m_userId.get());
	}

	protected Document getRequestDocument()
	{
		return m_requestDocument.get();
	}

	protected Element getRequestElement()
	{
		return m_requestElement.get();
	}

	protected void setResponseErrorCode(JaxbRowset responseRowset, int code)
	{
		JaxbError error = new JaxbError();
		error.setCode((short) code);
		responseRowset.setError(error);
	}
}
