package com.sydalia.shared.util.requests;

import com.sydalia.shared.util.communication.ServerClassDataInterface;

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
 * session and returns the response, streamed or answered as a document.
 */
public class HandlerRequests {

	/** children: name, text, name, text ... of the request's child elements. */
	public static Element ask(Handler handler, String type, String userId, String... children) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", type);
		request.addContent(new Element("login-user-id").setText(userId));
		request.addContent(new Element("session-id").setText("session-of-" + userId));
		for (int i = 0; i < children.length; i += 2) {
			request.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		final Document document = new Document(new Element("requests").addContent(request));
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		handler.serverClassFunction(new ServerClassDataInterface() {
			public String getServiceId() {
				return "test";
			}

			public String getVersion() {
				return "1";
			}

			public Document getXml() {
				return document;
			}

			public void putXml(Document doc) {
				try {
					new XMLOutputter().output(doc, output);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			public InputStream getInputStream() {
				return null;
			}

			public OutputStream getOutputStream() {
				return output;
			}
		});
		return new SAXBuilder().build(new ByteArrayInputStream(output.toByteArray())).getRootElement().getChild("response");
	}
}
