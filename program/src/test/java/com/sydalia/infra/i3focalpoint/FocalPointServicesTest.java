package com.sydalia.infra.i3focalpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The focal point's small services as its listener calls them: the GMT time, as seconds or as a
 * date, and the listener ports of the installed root.
 */
class FocalPointServicesTest {

	private static Element call(ServerClassInterface service, String root) throws Exception {
		return HandlerRequests.call(service, "test", new Document(new Element(root))).getRootElement();
	}

	@Test
	void tellsTheTimeInTheAskedForm() throws Exception {
		long seconds = Long.parseLong(call(new TimeServer(), "get-gmt-time-long").getText());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
		Element date = call(new TimeServer(), "get-gmt-time");
		assertEquals("gmt-time", date.getName());
		assertTrue(date.getText().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*"), date.getText());
	}

	@Test
	void listsTheListenerPorts() throws Exception {
		InstalledRoot.use();
		Element answer = call(new GetListenerPorts(), "get-ports");
		assertEquals("47011", answer.getChild("listener-ports").getChild("ports").getChild("IN").getChildText("port"));
		assertEquals("0", answer.getChild("error").getChildText("code"));
	}
}
