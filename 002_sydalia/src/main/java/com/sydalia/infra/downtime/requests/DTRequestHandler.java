package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Handles one request element: its type attribute picks the request, whose answer goes into a
 * response element of the same type.
 */
public class DTRequestHandler {
	private Element m_request;
	private int m_userId;
	
	public DTRequestHandler(Element request, int userId) {
		m_request = request;
		m_userId = userId;
	}
	
	public Element handle() throws PssInternalException {
		String type = m_request.getAttributeValue("type");
		// Checked before the response exists, so a request without a type yields no response.
		if(type == null)
			throw new InfraException(null,"type attribute missing");
		
		Element response = new Element("response");
		response.setAttribute("type",type);
		// The request reads m_request and writes its answer into response.
		new DTRequestFactory(m_request,response).getRequest(type,m_userId).doWork();
		return response;
	}
}
