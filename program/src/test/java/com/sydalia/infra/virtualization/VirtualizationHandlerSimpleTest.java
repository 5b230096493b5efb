package com.sydalia.infra.virtualization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The virtualization service's locate-server on the main focal point: each server name that a
 * virtual center reports is answered with the name under which the node's database holds that
 * server (matched dot by dot, any case), or with an empty name.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class VirtualizationHandlerSimpleTest {

	/**
	 * Builds one locate-server request and returns the first response element. With no names the
	 * servers element is left out entirely rather than sent empty.
	 */
	private static Element locate(String... names) throws Exception {
		Element servers = new Element("servers");
		for (String name : names) {
			servers.addContent(new Element("server").addContent(new Element("original-name").setText(name)));
		}
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "locate-server")
				.addContent(new Element("login-user-id").setText("1")).addContent(new Element("session-id").setText("vc"))
				.addContent(new Element("sending-proxy-id").setText("1"));
		// Zero names send no servers element at all, which is the case needsTheServersList expects
		// to end in an error.
		if (names.length > 0) {
			request.addContent(servers);
		}
		return HandlerRequests.call(new VirtualizationHandlerSimple(), VirtualizationHandlerSimple.SERVICE_ID,
				new Document(new Element("requests").addContent(request))).getRootElement().getChild("response");
	}

	@Test
	void answersTheNameThatTheNodeHoldsForEachReportedServer() throws Exception {
		// The TreeMap sorts by reported name, so the toString comparison does not depend on the
		// order of the response's servers.
		Map<String, String> found = new TreeMap<String, String>();
		for (Object server : locate("APP-HOST.example.com", "db-host", "vm9.invalid").getChildren("server")) {
			found.put(((Element) server).getChildText("original-name"), ((Element) server).getChildText("use-name"));
		}
		// The match ignores case, so APP-HOST.example.com gets app-host. vm9.invalid is unknown to
		// the node and gets an empty use-name.
		assertEquals("{APP-HOST.example.com=app-host, db-host=db-host, vm9.invalid=}", found.toString());
	}

	@Test
	void needsTheServersList() throws Exception {
		assertNotNull(locate().getChild("error"));
	}
}
