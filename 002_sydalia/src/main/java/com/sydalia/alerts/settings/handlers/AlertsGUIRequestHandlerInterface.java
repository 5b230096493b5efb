package com.sydalia.alerts.settings.handlers;

import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles one request of the alerts settings GUI; AlertsGUIServer keeps one handler for each
 * request id.
 */
public interface AlertsGUIRequestHandlerInterface
{
	/**
	 * @param userId the logged in user (login-user-id of the request document)
	 * @param requestDocument the whole document that holds the request
	 * @param request the request element
	 * @return the rowset of the response, with its error code
	 */
	JaxbRowset handleRequest(String userId, Document requestDocument, Element request) throws PssInternalException;
}
