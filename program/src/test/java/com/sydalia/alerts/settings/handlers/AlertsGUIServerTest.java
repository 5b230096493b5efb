package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * The alerts settings service as the platform's listener calls it: the request document in, the
 * marshalled rowsets out.
 */
class AlertsGUIServerTest {

	/** Does the listener's part: hands the request to the service and keeps what it writes. */
	private static class Call implements ServerClassDataInterface {
		final Document request;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();

		Call(Document request) {
			this.request = request;
		}

		public String getServiceId() {
			return AlertsGUIServer.SERVICE_ID;
		}

		public String getVersion() {
			return "1";
		}

		public Document getXml() {
			return request;
		}

		public void putXml(Document doc) {
		}

		public InputStream getInputStream() {
			return null;
		}

		public OutputStream getOutputStream() {
			return output;
		}
	}

	private static Document request(String requestor, String... requestIds) {
		Element root = new Element("root").setAttribute("name", requestor);
		root.addContent(new Element("login-user-id").setText("1"));
		for (String id : requestIds) {
			root.addContent(new Element("request").setAttribute("id", id).setAttribute("apptier_id", "0"));
		}
		return new Document(root);
	}

	@Test
	void answersTheGuiWithOneRowsetForEachRequest() throws Exception {
		Call call = new Call(request("GUI", "7032", "7032"));
		new AlertsGUIServer().serverClassFunction(call);

		Element answer = new SAXBuilder().build(new ByteArrayInputStream(call.output.toByteArray())).getRootElement();
		assertEquals("rowsets", answer.getName());
		assertEquals("0", answer.getChild("error").getChildText("code"));
		assertEquals(2, answer.getChildren("rowset").size());
		assertEquals("0", ((Element) answer.getChildren("rowset").get(0)).getChild("error").getChildText("code"));
	}

	@Test
	void leavesRequestsOfOtherRequestorsUnanswered() throws Exception {
		Call call = new Call(request("PROXY", "7032"));
		new AlertsGUIServer().serverClassFunction(call);
		assertEquals(0, call.output.size());
	}
}
