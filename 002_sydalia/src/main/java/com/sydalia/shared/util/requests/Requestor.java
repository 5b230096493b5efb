package com.sydalia.shared.util.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Sends requests to a service's Handler and hands back its responses. The requests are added
 * one by one, each with a type and data, and sent together in one requests document; each gets a
 * response, in order, in the returned responses element. Unless told otherwise, an error in a
 * response is thrown as an exception.
 */
public class Requestor {
	private ClientRequestor m_requestor;
	/**
	 * Every added request goes under this element, which becomes the root of the document that is
	 * sent.
	 */
	private Element m_requests = new Element(Requests.REQUESTS);
	/**
	 * Ids run 1, 2, 3 in the order requests are added, counting across every request of this
	 * Requestor.
	 */
	private int m_nextId = 1;
	private boolean m_checkForErrors = true;
	private Element m_responses;
	private InputStream m_responseStream;

	/**
	 * To the service on the main server, or, in a proxy, on the local listener.
	 */
	public Requestor(String serviceId) throws PssInternalException {
		m_requestor = new ClientRequestor(serviceId);
	}

	/**
	 * To the service reached through an alias such as "/main", "/proxy/ID" or "/server_id/ID".
	 */
	public Requestor(String serviceId, String alias) throws PssInternalException {
		m_requestor = new ClientRequestor(serviceId, alias);
	}

	public Requestor(String serviceId, String serverFullName, int port) throws PssInternalException {
		m_requestor = new ClientRequestor(serviceId, serverFullName, port);
	}

	public Requestor(String serviceId, DbServer server) throws PssInternalException {
		this(serviceId, "/server_id/" + server.getId());
	}

	public void addRequest(String type) {
		addRequest(type, null);
	}

	/**
	 * Adds a request of the type; the content and attributes of data, when given, become the
	 * request's own.
	 */
	public void addRequest(String type, Element data) {
		Element request = new Element(Request.REQUEST);
		if (data != null) {
			// A clone, renamed to request, so the caller's element is left as it was. The id and
			// type attributes set below replace any attributes of the same name in data.
			request = (Element) data.clone();
			request.detach();
			request.setName(Request.REQUEST);
		}
		// For example, the first request gets id "1" and the second gets "2".
		request.setAttribute("id", Integer.toString(m_nextId++));
		request.setAttribute("type", type);
		m_requests.addContent(request);
	}

	public Element getRequests() {
		return m_requests;
	}

	public void setTimeout(int timeoutMilliseconds) {
		m_requestor.setTimeout(timeoutMilliseconds);
	}

	public void setEncryption(boolean encrypt) {
		m_requestor.setEncrypt(encrypt);
	}

	public void setEncryptionFolder(String folder) {
		m_requestor.setEncryptionFolder(folder);
	}

	public void setCheckForErrors(boolean checkForErrors) {
		m_checkForErrors = checkForErrors;
	}

	public Element sendRequests() throws PssInternalException {
		// Detach frees the element from the document of an earlier send, since JDOM refuses to
		// give an element that has a parent to a new Document.
		return send(new ClientData(new Document((Element) m_requests.detach())));
	}

	/**
	 * Sends the requests followed by the stream.
	 */
	public Element sendRequests(InputStream in) throws PssInternalException {
		return send(new ClientData(new Document((Element) m_requests.detach()), in));
	}

	/**
	 * Sends the requests followed by dataLength bytes of the stream.
	 */
	public Element sendRequests(InputStream in, Integer dataLength) throws PssInternalException {
		// dataLength must not be null, as it is unboxed here.
		m_requestor.setDataLength(dataLength.intValue());
		return sendRequests(in);
	}

	private Element send(ClientData data) throws PssInternalException {
		ClientData returned = m_requestor.sendAndReceive(data);
		// Kept so that getFirstResponse and getResponseStream answer for the last send.
		m_responses = returned.getReturnedXml().getRootElement();
		m_responseStream = returned.getReturnedInputStream();
		// The root is checked first, then each response in order. The first error found is thrown,
		// so the responses after it are not checked.
		if (m_checkForErrors) {
			XmlAnswer.checkNoError(m_responses);
			for (Object response : m_responses.getChildren(Request.RESPONSE)) {
				XmlAnswer.checkNoError((Element) response);
			}
		}
		return m_responses;
	}

	/**
	 * @return the response to the first request, or null before sending
	 */
	public Element getFirstResponse() {
		return m_responses == null ? null : m_responses.getChild(Request.RESPONSE);
	}

	/**
	 * @return the stream that followed the responses, or null when there was none
	 */
	public InputStream getResponseStream() {
		return m_responseStream;
	}
}
