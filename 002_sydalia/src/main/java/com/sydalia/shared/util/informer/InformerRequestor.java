package com.sydalia.shared.util.informer;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

/**
 * Sends informer requests to the informer service: each added request's parameters become one
 * in-informer request, and send sends them together.
 */
public class InformerRequestor {
	public static final String SERVICE_ID = "in-informer";

	private Requestor m_requestor;

	public InformerRequestor() throws PssInternalException {
		m_requestor = new Requestor(SERVICE_ID);
	}

	public void addRequest(InformerParameters parameters) throws PssInternalException {
		// The service id is also used as the request type. The body is the parameters' XML.
		m_requestor.addRequest(SERVICE_ID, parameters.toXml());
	}

	public void send() throws PssInternalException {
		// Nothing is sent until this call; all added requests then go out together.
		m_requestor.sendRequests();
	}
}
