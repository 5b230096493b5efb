package com.sydalia.shared.util.requests;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The requests of one document that a Handler received: either a single request element, or a
 * requests element with request children. Each is run in document order and its response is
 * added, in that order, to a responses document.
 */
public class Requests {
	public static final String REQUESTS = "requests";
	public static final String RESPONSES = "responses";

	private Document m_inDoc;
	private Handler m_handler;
	private InputStream m_inStream;
	private Document m_returnedXml;
	private InputStream m_returnedStream;

	public Requests(Document inDoc, Handler handler, InputStream in) {
		m_inDoc = inDoc;
		m_handler = handler;
		m_inStream = in;
	}

	public void invoke() {
		Element root = m_inDoc.getRootElement();
		List<Element> requests = new ArrayList<Element>();
		// A single request element, with any root name other than requests, runs as the only
		// request.
		if (root.getName().equals(REQUESTS)) {
			// Only request children are taken. Other children of requests are ignored.
			for (Object child : root.getChildren(Request.REQUEST)) {
				requests.add((Element) child);
			}
		} else {
			requests.add(root);
		}
		Element responses = new Element(RESPONSES);
		// printElement is called with true before the first request and with false after the last
		// one, so the two calls bracket every response.
		m_handler.printElement(RESPONSES, true, null);
		for (Element requestXml : requests) {
			// Every request is given the same input stream.
			Request request = new Request(requestXml, m_handler, m_inStream);
			responses.addContent(request.invoke());
			// Only one stream can follow the answer: the last request that returns one wins.
			if (request.getReturnedStream() != null) {
				m_returnedStream = request.getReturnedStream();
			}
		}
		m_handler.printElement(RESPONSES, false, null);
		m_returnedXml = new Document(responses);
	}

	public Document getReturnedXml() {
		return m_returnedXml;
	}

	public InputStream getReturnedStream() {
		return m_returnedStream;
	}
}
