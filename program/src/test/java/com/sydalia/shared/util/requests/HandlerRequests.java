package com.sydalia.shared.util.requests;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Does the platform listener's part for a request handler: hands it one request of a user's
 * session and returns the response, streamed or answered as a document; or for any service, one
 * request document.
 */
public class HandlerRequests {

	/** children: name, text, name, text ... of the request's child elements. */
	public static Element ask(Handler handler, String type, String userId, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText(userId));
		// The session id is derived from the user id, so each user has one session.
		request.addContent(new Element("session-id").setText("session-of-" + userId));
		// Children come in name and text pairs; an odd count leaves a name without text, and
		// children[i + 1] then throws.
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		// The request is wrapped in a requests root. Only the response child of the answer's root
		// is returned.
		return call(handler, "test", new Document(new Element("requests").addContent(request))).getRootElement().getChild("response");
	}

	/**
	 * Does the listener's part for any service: hands it the request document; returns the document
	 * that it put or wrote as its answer, or null where it answered nothing.
	 */
	public static Document call(ServerClassInterface service, final String serviceId, final Document request) throws Exception {
		// One buffer takes both the document that putXml writes and anything written to the output
		// stream, so either way of answering is read back the same way.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		service.serverClassFunction(new ServerClassDataInterface() {
			public String getServiceId() {
				return serviceId;
			}

			public String getVersion() {
				return "1";
			}

			public Document getXml() {
				return request;
			}

			public void putXml(Document doc) {
				try {
					new XMLOutputter().output(doc, output);
				} catch (IOException e) {
					// putXml cannot throw a checked exception, so the output error is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}

			public InputStream getInputStream() {
				// No input stream is offered; the request comes only as the document.
				return null;
			}

			public OutputStream getOutputStream() {
				return output;
			}
		});
		// Empty output means the service answered nothing.
		return output.size() == 0 ? null : new SAXBuilder().build(new ByteArrayInputStream(output.toByteArray()));
	}
}
